/*
 * Plays double-up rounds through GameDriver after a spin with seed 4 that wins 5. Each gamble
 * presses fire on screen 12, then presses fire again on screen 13 when the pointer faces the
 * chosen side. The tests check the doubled or lost winnings and the credits paid back.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** Job 4: the double-up gamble after a win. */
public class DoubleUpTest {
    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    /** On the gamble screen, presses fire on a frame that starts with the pointer on the side asked for. */
    private static void gamble(final boolean onPlus) throws Exception {
        GameDriver.waitForScreen(12);
        Thread.sleep(200);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScreen(13);
        Thread.sleep(200);
        // Read afresh on each check, so fire lands only when arrowDir has the wanted sign.
        Callable<Boolean> side = () -> onPlus ? GameDriver.gameInt("arrowDir") > 0 : GameDriver.gameInt("arrowDir") < 0;
        GameDriver.pressBetweenFrames(side, GameDriver.FIRE);
    }

    @Test
    public void thePointerDoublesTheWinningsOnMinusAndLosesThemOnPlus() throws Exception {
        GameDriver.startNewGame();
        assertEquals(9, GameDriver.spin(4));
        gamble(false);
        // The two-screen wait returns the screen reached: 11 comes with doubled winnings, 10 with
        // a loss.
        assertEquals(11, GameDriver.waitForScreen(11, 10));
        assertEquals(10, GameDriver.gameInt("winnings"));

        gamble(true);
        assertEquals(10, GameDriver.waitForScreen(11, 10));
        assertEquals(0, GameDriver.gameInt("winnings"));
        GameDriver.waitForScreen(4);
        GameDriver.waitForCredits(99);
    }

    @Test
    public void moreThanFourDoublesEndOnTheLimitScreen() throws Exception {
        GameDriver.startNewGame();
        assertEquals(9, GameDriver.spin(4));
        for (int step = 1; step <= 5; step++) {
            gamble(false);
            GameDriver.waitForScreen(11);
            // Winnings double each round: 10, 20, 40, 80, 160. After the fifth, screen 20 appears
            // and 160 is paid on top of 99 credits.
            assertEquals(5 << step, GameDriver.gameInt("winnings"));
        }
        GameDriver.waitForScreen(20);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScreen(4);
        GameDriver.waitForCredits(99 + 160);
    }
}
