/*
 * Runs a slot-machine MIDlet. On first start it loads a scrambled URL from the "/pku" resource,
 * shows the canvas and starts a thread that repaints it until quit is set. exit stops the player,
 * saves settings and may open the URL before the MIDlet is destroyed.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet implements Runnable {
    
    private static App instance;
    private SlotMachineCanvas screen;
    private boolean quit = false;
	
    private static String url;
    // true when the stored URL passed its checksum
    public static boolean urlValid;
    // open the stored URL when the application exits
    public static boolean openUrlOnExit = false;
	
    public final void startApp() throws MIDletStateChangeException {
        // startApp runs again when a paused MIDlet resumes, so this check stops a second canvas
        // and repaint thread from being created.
        if (instance == null) {
            (instance = this).loadUrl();
            screen = new SlotMachineCanvas();
            Display.getDisplay(instance).setCurrent(screen);
            (new Thread(instance)).start();
        }
    }

    public final void pauseApp() {
        SlotMachineCanvas.instance.hideNotify();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        quit = true;
    }

    public static final void exit() {
        if (instance != null) {
            MidiPlayer.stop();
            try {
                SlotMachineCanvas.instance.saveSettings();
                instance.destroyApp(true);
                if (openUrlOnExit && urlValid)
                    instance.platformRequest(url);
            } catch (Exception ignore) {
            } finally {
                // Runs even when saving or the platform request throws, so the MIDlet is always
                // reported destroyed.
                instance.notifyDestroyed();
            }
            instance = null;
        }
    }

    public final synchronized void run() {
        while (!quit) {
            // Repaints the full 176 by 220 area. quit is checked only between passes, so the loop
            // ends within one cycle after destroyApp.
            screen.repaint(0, 0, 176, 220);
            try {
                // A notify from wakeUp ends this wait early, but the short wait below still runs.
                wait(500L);
                wait(10L);
            } catch (InterruptedException ignored) {}
        }
    }

    public static final void wakeUp() {
        if (instance != null)
            synchronized (instance) {
                instance.notify();
            }
    }

    // The URL is stored scrambled, followed by a checksum byte
    private void loadUrl() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/pku"));
            int seed    = stream.readInt(),
                key     = seed * -seed,
                mult    = stream.readInt() ^ key,
                state   = key * -key,
                modulus = stream.readInt() ^ state;
            int length = stream.readUnsignedShort();
            byte[] data = new byte[length & 1023];
            stream.readFully(data);
            byte checksum = 0;
            // Bytes are decoded from last to first. The byte-sized checksum wraps on overflow.
            while (--length >= 0)
                checksum += (data[length] ^= (state = (state * mult) % modulus));
            if (urlValid = stream.readByte() == checksum)
                url = new String(data, "UTF-8");
        } catch (Exception e) {
            // Any read or decoding failure, including a truncated resource, leaves the URL unused.
            urlValid = false;
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (Exception ignore) {}
        }
    }

}
