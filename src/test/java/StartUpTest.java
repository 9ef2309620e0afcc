import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Job 1: title, language list, sound choice, loading bar, main menu. */
public class StartUpTest {
    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    @Test
    public void startUpKeepsTheLanguageAndSoundChoiceAndEndsOnTheMainMenu() throws Exception {
        GameDriver.start(true);
        // the title page comes first, then the language list with its seven choices
        GameDriver.waitUntil(() -> {
            Object[] menus = (Object[]) GameDriver.get("Screens", "menus");
            return menus != null && menus[8] != null && GameDriver.get("Menu", "currentPage") == menus[8];
        });
        GameDriver.waitForMenu(0);
        Vector<?> languages = (Vector<?>) ((Vector<?>) ((Object[]) GameDriver.get("Screens", "menus"))[0]).elementAt(1);
        assertEquals(2 + 7, languages.size());

        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN);
        GameDriver.selectInMenu();
        GameDriver.waitForMenu(1);
        GameDriver.selectInMenu();
        GameDriver.waitForMenu(2);

        assertEquals(2, GameDriver.getInt("Screens", "selectedLevel"));
        assertFalse(GameDriver.getBoolean("MidiPlayer", "soundOff"));
        assertTrue(GameDriver.getBoolean("MidiPlayer", "musicEnabled"));
        assertTrue(GameDriver.getBoolean("SlotMachineCanvas", "ready"));
        // the loading bar is scaled to the 103 reads of the slot machine's pack
        assertTrue(GameDriver.getInt("SlotMachineCanvas", "loadStep") >= 103);
        assertEquals(23, GameDriver.gameInt("screen"));
        assertEquals(1, GameDriver.getInt("Menu", "selectedId"));
    }

    @Test
    public void soundOffAtStartTurnsMusicAndEffectsOff() throws Exception {
        GameDriver.startToMainMenu(true, 6, false);

        assertEquals(6, GameDriver.getInt("Screens", "selectedLevel"));
        assertTrue(GameDriver.getBoolean("MidiPlayer", "soundOff"));
        assertFalse(GameDriver.getBoolean("MidiPlayer", "musicEnabled"));
        assertFalse(GameDriver.getBoolean("MidiPlayer", "effectsEnabled"));
    }

    @Test
    public void mainMenuHidesContinueBeforeAGameAndTheLinkItemWithoutTheStoredLink() throws Exception {
        GameDriver.startToMainMenu(true, 0, true);

        // items 0 (continue) and 5 (the stored link) are hidden
        assertEquals(0xff & ~1 & ~(1 << 5), GameDriver.mainMenuItemsShown());
        // the cursor passes over the hidden item on its way to exit, which asks first
        GameDriver.pickMainMenuItem(7);
        GameDriver.waitForMenu(6);
    }
}
