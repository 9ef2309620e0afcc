/*
 * Starts a new game, changes its credits through reflection, then goes to the main menu and back,
 * so the credits show whether Continue kept the game or New game restarted it; once a game has
 * started, New game opens a confirm page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 2: new game, the confirm panel once a game has started, and continue. */
public class NewGameTest {
    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    @Test
    public void newGameOpensTheMachineWithHundredCreditsAndContinueComesBack() throws Exception {
        GameDriver.startNewGame();
        assertEquals(100, GameDriver.credits());
        assertTrue(GameDriver.getBoolean("Screens", "started"));

        // 250 differs from the 100 a new game gives, so reading it back proves the game went on.
        GameDriver.set("SlotMachineCanvas", "credits", 250);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(2);
        assertTrue((GameDriver.mainMenuItemsShown() & 1) != 0);
        GameDriver.pickMainMenuItem(0);
        GameDriver.waitForScreen(4);
        assertEquals(250, GameDriver.credits());
    }

    @Test
    public void newGameDuringAGameAsksFirst() throws Exception {
        GameDriver.startNewGame();
        GameDriver.set("SlotMachineCanvas", "credits", 250);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(2);

        GameDriver.pickMainMenuItem(1);
        GameDriver.waitForMenu(4);
        // "no" is chosen first and leads back to the menu
        GameDriver.selectInMenu();
        GameDriver.waitForMenu(2);
        assertEquals(250, GameDriver.credits());

        GameDriver.pickMainMenuItem(1);
        GameDriver.waitForMenu(4);
        // LEFT moves from no to yes, which resets the credits to 100.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.selectInMenu();
        GameDriver.waitForScreen(4);
        assertEquals(100, GameDriver.credits());
    }
}
