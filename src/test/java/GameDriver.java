import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator headless, presses its keys and reads its state through the
 * MIDlet's own class loader.
 */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7,
            STAR = 42, POUND = 35, KEY0 = 48, KEY1 = 49, KEY3 = 51;

    private static MIDlet midlet;
    private static File home;

    private GameDriver() {
    }

    /**
     * Starts the MIDlet, with file RMS under a home folder of this JVM; a fresh phone has its
     * record stores deleted first.
     */
    public static void start(boolean fresh) throws Exception {
        if (home == null) {
            home = File.createTempFile("phone", "");
            home.delete();
            System.setProperty("java.awt.headless", "true");
            System.setProperty("user.home", home.getPath());
        }
        File[] suites = new File(home, ".microemulator").listFiles();
        for (int i = 0; fresh && suites != null && i < suites.length; i++)
            for (File store : suites[i].listFiles())
                store.delete();
        final MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "App"});
        waitUntil(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != previous && m.getClass().getName().equals("App");
        });
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Goes through title, language list and sound choice to the main menu. */
    public static void startToMainMenu(boolean fresh, int language, boolean soundOn) throws Exception {
        start(fresh);
        waitForMenu(0);
        while (getInt("Menu", "selectedId") != language)
            press(getInt("Menu", "selectedId") < language ? DOWN : UP);
        selectInMenu();
        waitForMenu(1);
        if (!soundOn)
            press(DOWN);
        selectInMenu();
        waitForMenu(2);
    }

    /** Starts a new game from a fresh phone: main menu item 1, the slot machine with 100 credits. */
    public static void startNewGame() throws Exception {
        startToMainMenu(true, 0, true);
        pickMainMenuItem(1);
        waitForMachine();
    }

    /** Waits for the main screen past its first 500 ms, in which the spin button takes no collect. */
    public static void waitForMachine() throws Exception {
        waitUntil(() -> gameInt("screen") == 4 && ((int[]) game("elapsedMs"))[0] > 600);
    }

    public static void quit() throws Exception {
        if (midlet != null && get("App", "instance") != null)
            press(POUND);
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    public static int getInt(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    public static boolean getBoolean(String type, String name) throws Exception {
        return ((Boolean) get(type, name)).booleanValue();
    }

    public static void set(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    /** A field of the running SlotMachineCanvas. */
    public static Object game(String name) throws Exception {
        return field(type("SlotMachineCanvas"), name).get(get("SlotMachineCanvas", "instance"));
    }

    public static int gameInt(String name) throws Exception {
        return ((Number) game(name)).intValue();
    }

    public static int credits() throws Exception {
        return getInt("SlotMachineCanvas", "credits");
    }

    /** The game's own random, seeded from the test. */
    public static void seed(long seed) throws Exception {
        ((Random) get("SlotMachineCanvas", "random")).setSeed(seed);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases each key, and waits for the frame that takes the release, or the quit. */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            DisplayAccess display = display();
            display.keyPressed(key);
            Thread.sleep(60);
            display.keyReleased(key);
            // the events run in order on the emulator's event thread: once this runs, the release is in
            final boolean[] released = new boolean[1];
            display.getDisplay().callSerially(() -> released[0] = true);
            waitUntil(() -> released[0] && !getBoolean("SlotMachineCanvas", "keyPending") || get("App", "instance") == null);
        }
    }

    /** Opens the main menu with the right soft key and comes back with Continue. */
    public static void menuAndContinue() throws Exception {
        press(SOFT_RIGHT);
        waitForMenu(2);
        pickMainMenuItem(0);
        waitForScreen(4);
    }

    /** Waits for the double-up choice, then collects: a direction picks collect, fire takes it. */
    public static void collect() throws Exception {
        waitForScreen(12);
        Thread.sleep(200);
        press(RIGHT);
        press(FIRE);
        waitForScreen(4);
    }

    /** Waits on the main screen until the coin animation has paid all winnings into credits. */
    public static void waitForCredits(final int credits) throws Exception {
        waitUntil(() -> credits() == credits && gameInt("winnings") == 0);
    }

    /**
     * Holds the game between two frames: its loop waits on the MIDlet, so holding the MIDlet's
     * monitor stops it at the end of the frame in flight. A key pressed then is taken by the next
     * frame.
     */
    public static <T> T betweenFrames(Callable<T> action) throws Exception {
        synchronized (midlet) {
            Thread.sleep(100);
            return action.call();
        }
    }

    /** Presses a key between two frames where the condition holds. */
    public static void pressBetweenFrames(Callable<Boolean> when, int key) throws Exception {
        while (!betweenFrames(() -> {
            if (!when.call())
                return false;
            display().keyPressed(key);
            display().keyReleased(key);
            return true;
        }))
            Thread.sleep(20);
        Thread.sleep(200);
    }

    /** What the game shows, for the message of a timed out wait. */
    private static String state() {
        try {
            Object[] menus = (Object[]) get("Screens", "menus");
            int page = -1;
            for (int i = 0; menus != null && i < menus.length; i++)
                if (menus[i] != null && menus[i] == get("Menu", "currentPage"))
                    page = i;
            return "screen " + gameInt("screen") + ", menu page " + page + ", transition " + getInt("Menu", "transitionFrames") + ", cursor "
                    + getInt("Menu", "selectedId") + ", credits " + credits();
        } catch (Exception e) {
            return e.toString();
        }
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; " + state());
            Thread.sleep(5);
        }
    }

    /** Waits until the game shows one of the screens, and returns it. */
    public static int waitForScreen(final int... screens) throws Exception {
        final int[] shown = new int[1];
        waitUntil(() -> {
            shown[0] = gameInt("screen");
            for (int s : screens)
                if (s == shown[0])
                    return true;
            return false;
        });
        return shown[0];
    }

    /** Waits until the page Screens.menus[index] is shown and takes keys. */
    public static void waitForMenu(final int index) throws Exception {
        waitUntil(() -> {
            Object[] menus = (Object[]) get("Screens", "menus");
            return menus != null && menus[index] != null && get("Menu", "currentPage") == menus[index] && menuIdle();
        });
    }

    /** The main-menu items shown, a bit for each item id. */
    public static int mainMenuItemsShown() throws Exception {
        Vector<?> items = (Vector<?>) ((Vector<?>) ((Object[]) get("Screens", "menus"))[2]).elementAt(1);
        int shown = 0;
        for (int i = 0; i < items.size(); i++) {
            int[] info = (int[]) ((Vector<?>) items.elementAt(i)).elementAt(0);
            if (info[0] == 2 && (info[2] & 1) != 0)
                shown |= 1 << info[1];
        }
        return shown;
    }

    /** No transition runs and the cursor has stopped moving. */
    public static boolean menuIdle() throws Exception {
        return getInt("Menu", "transitionFrames") == 0 && get("Menu", "nextPage") == null && (getInt("Menu", "pageType") != 0 || getBoolean("Menu", "cursorArrived"));
    }

    public static void selectInMenu() throws Exception {
        waitUntil(GameDriver::menuIdle);
        press(FIRE);
    }

    /** Moves the cursor of the shown menu to the item with the given id and picks it. */
    public static void pickMainMenuItem(int id) throws Exception {
        for (int i = 0; i < 10 && getInt("Menu", "selectedId") != id; i++) {
            waitUntil(GameDriver::menuIdle);
            press(DOWN);
        }
        selectInMenu();
    }

    /**
     * Spins from the main screen with the cursor on the spin button. The seed is set while the
     * line count blinks, before the reels' stops are drawn; a seed below 0 leaves the random as it
     * is. Returns the result screen: 9 win, 10 no win, 11 bonus.
     */
    public static int spin(long seed) throws Exception {
        waitForMachine();
        press(FIRE);
        waitForScreen(6, 5);
        if (seed >= 0)
            seed(seed);
        return waitForScreen(9, 10, 11);
    }
}
