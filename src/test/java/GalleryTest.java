/*
 * Exercises the gallery through GameDriver by reading GameScreen fields: the selected slot, the
 * state, the unlocked bit mask and the scroll offset. The long test sets credits by hand and buys
 * pictures one by one. It checks each price, the paging keys and the locked sixth slot, then opens
 * that slot and leaves by the exit entry. The short test opens the gallery from the slot game and
 * goes back to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 6: the gallery, bought with credits. */
public class GalleryTest {
    /**
     * Values of GameScreen.state that the waits compare against.
     */
    private static final int NORMAL = 0, SWAP_CARDS = 1, SCROLL = 3;

    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    private static int state() throws Exception {
        return GameDriver.getInt("GameScreen", "state");
    }

    private static void waitForState(final int state) throws Exception {
        GameDriver.waitUntil(() -> state() == state);
    }

    /** Buys the selected picture, sees it drop and its page open, and goes back to the slots. */
    private static void buy(int slot, int price) throws Exception {
        // RIGHT is pressed until the wanted slot is selected; fire must then take exactly the
        // price and set bit slot of unlocked before the scrolling page opens.
        while (GameDriver.getInt("GameScreen", "selected") != slot)
            GameDriver.press(GameDriver.RIGHT);
        int credits = GameDriver.credits();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(credits - price, GameDriver.credits());
        assertTrue((GameDriver.getInt("GameScreen", "unlocked") & 1 << slot) != 0);
        waitForState(SCROLL);
        assertTrue(GameDriver.get("GameScreen", "scrollImage") != null);
    }

    private static void back() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        waitForState(NORMAL);
    }

    @Test
    public void buyingAllFivePicturesUnlocksTheFireworks() throws Exception {
        GameDriver.startToMainMenu(true, 0, true);
        GameDriver.pickMainMenuItem(2);
        GameDriver.waitForScreen(21);
        assertEquals(0, GameDriver.getInt("GameScreen", "selected"));

        // too few credits buy nothing
        GameDriver.press(GameDriver.FIRE);
        assertEquals(NORMAL, state());
        assertEquals(0, GameDriver.getInt("GameScreen", "unlocked"));
        assertEquals(100, GameDriver.credits());

        // 30000 covers all five prices: 1000 + 3000 + 5000 + 7000 + 9000 = 25000.
        GameDriver.set("SlotMachineCanvas", "credits", 30000);
        buy(0, 1000);
        // the page scrolls with the arrows; 3 stays on the only page bought
        int scrollX = GameDriver.getInt("GameScreen", "scrollX");
        GameDriver.press(GameDriver.RIGHT);
        assertTrue(GameDriver.getInt("GameScreen", "scrollX") > scrollX);
        GameDriver.press(GameDriver.KEY3);
        assertEquals(0, GameDriver.getInt("GameScreen", "selected"));
        back();

        // the sixth slot cannot be bought
        while (GameDriver.getInt("GameScreen", "selected") != 5)
            GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(NORMAL, state());
        // Only the first price has been taken, 30000 - 1000; the sixth slot charged nothing.
        assertEquals(29000, GameDriver.credits());

        buy(1, 3000);
        back();
        buy(2, 5000);
        back();
        buy(3, 7000);
        back();
        buy(4, 9000);
        // 0x3f has bits 0 to 5, so the fifth purchase also unlocks slot 5.
        assertEquals(0x3f, GameDriver.getInt("GameScreen", "unlocked"));
        // 1 and 3 go to the previous and next pages bought
        GameDriver.press(GameDriver.KEY1);
        waitForState(SCROLL);
        assertEquals(3, GameDriver.getInt("GameScreen", "selected"));
        GameDriver.press(GameDriver.KEY3);
        waitForState(SCROLL);
        GameDriver.press(GameDriver.KEY3);
        waitForState(SCROLL);
        assertEquals(0, GameDriver.getInt("GameScreen", "selected"));
        back();

        while (GameDriver.getInt("GameScreen", "selected") != 5)
            GameDriver.press(GameDriver.RIGHT);
        // The unlocked slot 5 opens screen 24, and fire after a pause leads back to the gallery.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScreen(24);
        Thread.sleep(500);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScreen(21);

        // the exit entry goes back to the menu it came from
        while (GameDriver.getInt("GameScreen", "selected") != -1)
            GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu(2);
        // Screen 23 is the one Menu.show sets, so the exit lands on a menu page.
        assertEquals(23, GameDriver.gameInt("screen"));
    }

    @Test
    public void starOpensTheGalleryFromTheGameAndBackLeadsToTheGame() throws Exception {
        GameDriver.startNewGame();
        GameDriver.press(GameDriver.STAR);
        GameDriver.waitForScreen(21);
        GameDriver.press(GameDriver.UP);
        // From slot 0, UP selects the exit entry, -1, and fire there returns to game screen 4.
        assertEquals(-1, GameDriver.getInt("GameScreen", "selected"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScreen(4);
    }
}
