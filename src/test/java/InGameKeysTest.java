/*
 * Checks keys on the slot machine screen of a new game: the right soft key pays pending winnings
 * into credits as it opens the main menu, 0 switches music and effects off and back on together,
 * and # ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 9: in the game the soft key opens the main menu, 0 toggles sound, # quits. */
public class InGameKeysTest {
    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    @Test
    public void theSoftKeyBanksTheWinningsAndOpensTheMainMenu() throws Exception {
        GameDriver.startNewGame();
        // Seed 4 wins 5 with the default bet of 1, so banking it gives 100 - 1 + 5 = 104 credits.
        assertEquals(9, GameDriver.spin(4));
        GameDriver.waitForScreen(12);
        GameDriver.waitUntil(() -> GameDriver.gameInt("winnings") == 5);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(2);
        assertEquals(23, GameDriver.gameInt("screen"));
        assertEquals(104, GameDriver.credits());
        assertEquals(0, GameDriver.gameInt("winnings"));
    }

    @Test
    public void zeroTogglesSoundAndPoundQuits() throws Exception {
        GameDriver.startNewGame();
        GameDriver.press(GameDriver.KEY0);
        assertFalse(GameDriver.getBoolean("MidiPlayer", "musicEnabled"));
        assertFalse(GameDriver.getBoolean("MidiPlayer", "effectsEnabled"));
        GameDriver.press(GameDriver.KEY0);
        assertTrue(GameDriver.getBoolean("MidiPlayer", "musicEnabled"));
        assertTrue(GameDriver.getBoolean("MidiPlayer", "effectsEnabled"));

        GameDriver.press(GameDriver.POUND);
        // The press waits until App.instance is null, so this check needs no further wait.
        assertTrue(GameDriver.get("App", "instance") == null);
    }
}
