import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    private static Player player(int track) throws Exception {
        return ((Player[]) GameDriver.get("MidiPlayer", "players"))[track];
    }

    private static int state(int track) throws Exception {
        return player(track).getState();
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

        // cut short by another sound, the effect plays from its beginning the next time; this
        // starts just after the sound the machine plays on its own every 3.9 s
        GameDriver.waitUntil(() -> ((int[]) GameDriver.game("elapsedMs"))[0] % 3900 < 300);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitUntil(() -> player(4).getMediaTime() >= 200000);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, playing());
        long replayed = System.currentTimeMillis();
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitUntil(() -> state(4) == Player.CLOSED);
        assertTrue(System.currentTimeMillis() - replayed >= 480);

        GameDriver.press(GameDriver.KEY0);
        assertEquals(-1, playing());
        GameDriver.press(GameDriver.LEFT);
        assertEquals(-1, playing());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(2);
        assertEquals(-1, playing());
    }

    @Test
    public void theOptionsStopTheMusicAndTurnedOffThereTheMenusStaySilent() throws Exception {
        GameDriver.startToMainMenu(true, 0, true);
        GameDriver.waitUntil(() -> playing() == 0);
        Player first = player(0);
        GameDriver.pickMainMenuItem(3);
        GameDriver.waitForMenu(3);
        assertEquals(-1, playing());
        // back on the menus the music starts again on a new player, and the old one is closed
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(2);
        GameDriver.waitUntil(() -> playing() == 0);
        assertEquals(Player.CLOSED, first.getState());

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
