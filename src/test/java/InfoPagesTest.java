/*
 * Opens main menu items 4 and 6, each a page of type 1, checks which custom part each page holds,
 * and checks that a key leads back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Job 8: help and about pages. */
public class InfoPagesTest {
    @After
    public void quit() throws Exception {
        GameDriver.quit();
    }

    /** The page shown, a group of one entry of parts: its part tags, 8 being the version text. */
    private static int customPart() throws Exception {
        // Reads the first entry of the page's entry list, whose parts sit at the odd indices, and
        // returns the tag of the last part whose fourth value is 3, or -1 if no part has it.
        Vector<?> page = (Vector<?>) GameDriver.get("Menu", "currentPage");
        assertEquals(1, GameDriver.getInt("Menu", "pageType"));
        Vector<?> entry = (Vector<?>) ((Vector<?>) page.elementAt(1)).elementAt(0);
        entry = (Vector<?>) entry.elementAt(1);
        int tag = -1;
        for (int i = 1; i < entry.size(); i += 2) {
            int[] part = (int[]) entry.elementAt(i);
            if (part[3] == 3)
                tag = part[0];
        }
        return tag;
    }

    @Test
    public void helpAndAboutOpenAndAKeyGoesBack() throws Exception {
        GameDriver.startToMainMenu(true, 0, true);
        GameDriver.pickMainMenuItem(4);
        GameDriver.waitUntil(() -> GameDriver.getInt("Menu", "pageType") == 1 && GameDriver.menuIdle());
        assertEquals(-1, customPart());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu(2);
        // Leaving the page puts the cursor back on the item that opened it.
        assertEquals(4, GameDriver.getInt("Menu", "selectedId"));

        GameDriver.pickMainMenuItem(6);
        GameDriver.waitUntil(() -> GameDriver.getInt("Menu", "pageType") == 1 && GameDriver.menuIdle());
        assertEquals(8, customPart());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitForMenu(2);
    }
}
