import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 5: a bonus symbol on the middle reel opens a bonus game, whose winnings are paid. */
public class BonusGamesTest {
    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    /** Spins with a seed that stops the bonus symbol on the middle reel, up to the bonus game. */
    private static void spinToBonus(long seed, int bonusMask, int game) throws Exception {
        GameDriver.startNewGame();
        assertEquals(11, GameDriver.spin(seed));
        assertEquals(bonusMask, GameDriver.gameInt("bonusMask"));
        assertEquals(99, GameDriver.credits());
        GameDriver.waitForScreen(game);
    }

    /** The result screen goes back to the machine, which pays the winnings. */
    private static int paid(int resultScreen, int unit) throws Exception {
        GameDriver.waitForScreen(resultScreen);
        int winnings = GameDriver.gameInt("winnings");
        assertEquals(0, winnings % unit);
        GameDriver.waitForScreen(4);
        GameDriver.waitForCredits(99 + winnings);
        return winnings;
    }

    @Test
    public void cardPick() throws Exception {
        spinToBonus(5, 256, 14);
        Thread.sleep(600);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, GameDriver.gameInt("selectedCol"));
        GameDriver.press(GameDriver.FIRE);
        int winnings = paid(15, 5);
        assertTrue(winnings >= 5 && winnings <= 20);
    }

    @Test
    public void pendulumTargetPick() throws Exception {
        spinToBonus(32, 512, 16);
        // after the swing-in, fire sends the ball off the pendulum
        Thread.sleep(500);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.gameInt("phase") > 0);
        while (GameDriver.gameInt("screen") == 16 && GameDriver.gameInt("winnings") == 0) {
            GameDriver.press(GameDriver.FIRE);
            Thread.sleep(300);
        }
        paid(17, 10);
    }

    @Test
    public void catchingFallingItems() throws Exception {
        spinToBonus(65, 1024, 18);
        paid(19, 5);
    }
}
