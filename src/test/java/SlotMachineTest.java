import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Job 3: paylines and bet, the spin, the score of the active lines and the payout. */
public class SlotMachineTest {
    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    @Test
    public void chosenLinesAndBetAreChargedAndTheReelsStop() throws Exception {
        GameDriver.startNewGame();
        GameDriver.press(GameDriver.LEFT, GameDriver.FIRE);
        assertEquals(4, GameDriver.gameInt("lineIndex"));
        assertEquals(9, GameDriver.gameInt("currentBet"));
        GameDriver.press(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(4, GameDriver.gameInt("betIndex"));
        assertEquals(45, GameDriver.gameInt("currentBet"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(4, GameDriver.gameInt("cursor"));

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScreen(5);
        assertEquals(55, GameDriver.credits());
        GameDriver.waitForScreen(9, 10, 11);
        assertArrayEquals((int[]) GameDriver.game("reelTarget"), (int[]) GameDriver.game("reelPos"));
    }

    @Test
    public void aWinOnTheLineIsMultipliedByTheBetAndPaidOnCollect() throws Exception {
        GameDriver.startNewGame();
        // bet x2: down to the bet row, left to its second button
        GameDriver.press(GameDriver.LEFT, GameDriver.DOWN, GameDriver.LEFT, GameDriver.LEFT, GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(2, GameDriver.gameInt("currentBet"));
        GameDriver.menuAndContinue();

        // stops 49, 51, 49, 8, 20: the middle line reads 6 6 6 2 6, three of a kind on the left
        assertEquals(9, GameDriver.spin(4));
        assertEquals(98, GameDriver.credits());
        assertEquals(5, ((int[]) GameDriver.game("lineWins"))[0]);
        GameDriver.collect();
        GameDriver.waitForCredits(108);
    }

    @Test
    public void onlyTheActiveLinesAreScored() throws Exception {
        GameDriver.startNewGame();
        // stops 60, 18, 47, 24, 13 pay on six of the nine lines, but not on the middle one
        assertEquals(10, GameDriver.spin(1));
        GameDriver.waitForScreen(4);
        assertEquals(99, GameDriver.credits());

        GameDriver.press(GameDriver.LEFT, GameDriver.FIRE, GameDriver.RIGHT);
        GameDriver.menuAndContinue();
        assertEquals(9, GameDriver.spin(1));
        assertArrayEquals(new int[] {0, 0, 3, 3, 0, 3, 3, 3, 3}, (int[]) GameDriver.game("lineWins"));
        GameDriver.collect();
        GameDriver.waitForCredits(99 - 9 + 18);
    }

    @Test
    public void theLampsRunAfterFiveSecondsWithoutAKey() throws Exception {
        GameDriver.startNewGame();
        GameDriver.waitUntil(() -> ((int[]) GameDriver.game("elapsedMs"))[2] > 5500);
        // one lamp at a time is lit, and the light moves along the row
        Set<Integer> lit = new HashSet<Integer>();
        for (int sample = 0; sample < 15; sample++) {
            int[] lamps = GameDriver.betweenFrames(() -> ((int[]) GameDriver.game("lampStates")).clone());
            int on = 0;
            for (int i = 0; i < lamps.length; i++)
                if (lamps[i] == 1) {
                    on++;
                    lit.add(i);
                }
            assertEquals(1, on);
            Thread.sleep(150);
        }
        assertTrue(lit.size() >= 3);
    }
}
