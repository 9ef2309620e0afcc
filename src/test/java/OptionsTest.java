/*
 * Changes music, effects and volume on the options page, menu page 3, and checks that they are
 * kept when leaving by the back item or by the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 7: music and effects on / off and the volume slider, kept on the way back. */
public class OptionsTest {
    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    @Test
    public void theBackItemKeepsMusicEffectsAndVolume() throws Exception {
        GameDriver.startToMainMenu(true, 0, true);
        GameDriver.pickMainMenuItem(3);
        GameDriver.waitForMenu(3);
        // The cursor opens on item 0, music.
        assertEquals(0, GameDriver.getInt("Menu", "selectedId"));

        // Item 0 toggles music and item 1 toggles effects; sound was chosen on at start, so one
        // select turns each off.
        GameDriver.selectInMenu();
        assertFalse(GameDriver.getBoolean("MidiPlayer", "musicEnabled"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.selectInMenu();
        assertFalse(GameDriver.getBoolean("MidiPlayer", "effectsEnabled"));
        // Two steps right set volume 70, and down then reaches the back item.
        GameDriver.press(GameDriver.DOWN, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.DOWN);
        GameDriver.selectInMenu();
        GameDriver.waitForMenu(2);

        assertFalse(GameDriver.getBoolean("MidiPlayer", "musicEnabled"));
        assertFalse(GameDriver.getBoolean("MidiPlayer", "effectsEnabled"));
        assertEquals(70, GameDriver.getInt("MidiPlayer", "volume"));

        // the options open with the values kept, and turn back on
        GameDriver.pickMainMenuItem(3);
        GameDriver.waitForMenu(3);
        // Selecting item 0 again turns music back on while effects stay off.
        GameDriver.selectInMenu();
        assertTrue(GameDriver.getBoolean("MidiPlayer", "musicEnabled"));
        assertFalse(GameDriver.getBoolean("MidiPlayer", "effectsEnabled"));
    }

    @Test
    public void theSoftKeyGoesBackAndKeepsTheSlider() throws Exception {
        GameDriver.startToMainMenu(true, 0, true);
        GameDriver.pickMainMenuItem(3);
        GameDriver.waitForMenu(3);
        // Two steps down reach the slider.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN);
        // the slider stops at its ends, 0 and 9
        for (int i = 0; i < 7; i++)
            GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(2);
        // The soft key keeps the slider value and leaves music as it was.
        assertEquals(0, GameDriver.getInt("MidiPlayer", "volume"));
        assertTrue(GameDriver.getBoolean("MidiPlayer", "musicEnabled"));
    }
}
