import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Job 11: music on the menus, effects on the machine, nothing when turned off. */
public class MusicTest {
    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    private static int playing() throws Exception {
        return GameDriver.getInt("MidiPlayer", "currentIndex");
    }

    private static int state(int track) throws Exception {
        return ((Player[]) GameDriver.get("MidiPlayer", "players"))[track].getState();
    }

    @Test
    public void theMenusLoopTheMusicAndTheMachinePlaysEffects() throws Exception {
        GameDriver.startToMainMenu(true, 0, true);
        GameDriver.waitUntil(() -> playing() == 0);
        // the track is half a second long: it loops
        Thread.sleep(2000);
        assertEquals(Player.STARTED, state(0));

        GameDriver.pickMainMenuItem(1);
        GameDriver.waitForScreen(4);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, playing());
        // an effect plays once; the emulator closes its player at the end
        GameDriver.waitUntil(() -> state(4) == Player.CLOSED);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(4, playing());
        assertEquals(Player.STARTED, state(4));

        GameDriver.press(GameDriver.KEY0);
        assertEquals(-1, playing());
        GameDriver.press(GameDriver.LEFT);
        assertEquals(-1, playing());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(2);
        assertEquals(-1, playing());
    }

    @Test
    public void turnedOffInTheOptionsTheMenusStaySilent() throws Exception {
        GameDriver.startToMainMenu(true, 0, true);
        GameDriver.pickMainMenuItem(3);
        GameDriver.waitForMenu(3);
        assertEquals(-1, playing());
        GameDriver.selectInMenu();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(2);
        Thread.sleep(500);
        assertEquals(-1, playing());
    }
}
