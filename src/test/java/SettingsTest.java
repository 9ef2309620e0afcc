/*
 * Changes language, lines, bet, credits, a bought picture and volume, exits through the confirm
 * page, then starts the MIDlet again on the same record stores and checks that these values came
 * back. The exit must finish, with App.instance null, before the restart reads the saved state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: exit saves the settings to RMS "parameters" and the next start reads them back. */
public class SettingsTest {
    @Test
    public void exitSavesAndTheNextStartReadsBack() throws Exception {
        GameDriver.startToMainMenu(true, 3, true);
        GameDriver.pickMainMenuItem(1);
        GameDriver.waitForScreen(4);
        // nine lines, bet x2
        GameDriver.press(GameDriver.LEFT, GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN, GameDriver.LEFT, GameDriver.LEFT, GameDriver.FIRE);
        // a picture bought
        GameDriver.set("SlotMachineCanvas", "credits", 5000);
        GameDriver.press(GameDriver.STAR);
        GameDriver.waitForScreen(21);
        GameDriver.press(GameDriver.FIRE);
        // Each FIRE waits for its state, 3 and then 0, before the next key.
        GameDriver.waitUntil(() -> GameDriver.getInt("GameScreen", "state") == 3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil(() -> GameDriver.getInt("GameScreen", "state") == 0);
        // the soft key leaves the gallery
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForScreen(4);
        // volume 40
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(2);
        GameDriver.pickMainMenuItem(3);
        GameDriver.waitForMenu(3);
        // Two steps down reach the slider, one step left sets volume 40, and the soft key leaves.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.LEFT, GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(2);

        GameDriver.pickMainMenuItem(7);
        // Exit asks first, and LEFT moves to the confirming choice.
        GameDriver.waitForMenu(6);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.selectInMenu();
        GameDriver.waitUntil(() -> GameDriver.get("App", "instance") == null);

        // false keeps the record stores of the first run.
        GameDriver.start(false);
        GameDriver.waitForMenu(0);
        assertEquals(3, GameDriver.getInt("Menu", "selectedId"));
        assertEquals(4000, GameDriver.credits());
        assertEquals(2, GameDriver.gameInt("betIndex"));
        assertEquals(4, GameDriver.gameInt("lineIndex"));
        // Nine lines at bet 2 make a current bet of 18.
        assertEquals(18, GameDriver.gameInt("currentBet"));
        assertEquals(40, GameDriver.getInt("MidiPlayer", "volume"));
        assertEquals(1, GameDriver.getInt("GameScreen", "unlocked"));
        assertEquals(0, GameDriver.getInt("GameScreen", "selected"));
        assertTrue(GameDriver.getBoolean("Screens", "started"));

        // a started game offers continue, chosen first
        GameDriver.selectInMenu();
        GameDriver.waitForMenu(1);
        GameDriver.selectInMenu();
        GameDriver.waitForMenu(2);
        assertEquals(0, GameDriver.getInt("Menu", "selectedId"));
        GameDriver.selectInMenu();
        GameDriver.waitForScreen(4);
        assertEquals(4000, GameDriver.credits());
        // This class has no @After, so the test quits itself.
        GameDriver.quit();
    }
}
