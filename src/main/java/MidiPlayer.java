import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * MIDI music and sound effects. Tracks 0 and 14 loop, all others play once.
 */
public final class MidiPlayer {
	public static boolean soundOff;

	private static byte[][] midiData;
	private static ByteArrayInputStream[] streams;
	private static Player[] players;
	private static VolumeControl[] volumeControls;

	/**
	 * -1 means nothing is playing.
	 */
	private static int currentIndex = -1;

	/**
	 * VolumeControl levels run from 0 to 100.
	 */
	public static int volume = 50;
	public static boolean musicEnabled = true;
	public static boolean effectsEnabled = true;

	public static final void load(DataInputStream midiResource) throws IOException {
		midiData = new byte[17][];
		streams = new ByteArrayInputStream[17];
		players = new Player[17];
		volumeControls = new VolumeControl[17];
		for (int i = 0; i < 17; i++) {
			// Each of the 17 tracks is an unsigned 16-bit length followed by that many bytes, so
			// one track holds at most 65535 bytes.
			midiData[i] = new byte[midiResource.readUnsignedShort()];
			midiResource.readFully(midiData[i]);
			try {
				streams[i] = new ByteArrayInputStream(midiData[i]);
				players[i] = Manager.createPlayer(streams[i], "audio/midi");
				players[i].realize();
				volumeControls[i] = (VolumeControl) players[i].getControl("VolumeControl");
			} catch (MediaException exception) {
			}
		}
	}

	/*
	 * Recreate and prepare a player.
	 */
	private static final void preparePlayer(int midiIndex) {
		try {
			// The player it replaces is closed first, so that its resources are released.
			if (players[midiIndex] != null) players[midiIndex].close();
			players[midiIndex] = Manager.createPlayer(new ByteArrayInputStream(midiData[midiIndex]), "audio/midi");
			players[midiIndex].realize();
			volumeControls[midiIndex] = (VolumeControl) players[midiIndex].getControl("VolumeControl");
		} catch (Exception exception) {
		}
	}

	public static final void play(int midiIndex) {
		// The MIDI data for creating the Player is required.
		if (midiData == null) {
			return;
		}

		// Asking for the music while it already plays keeps it going instead of restarting it.
		if (midiIndex == currentIndex && midiIndex == 0) {
			return;
		}

		// Don't play music / effects, depending on the settings.
		if ((midiIndex == 0 && !musicEnabled) || (midiIndex != 0 && !effectsEnabled)) {
			return;
		}

		try {
			// Stop the playback.
			stop();

			if (midiIndex == 0 || players[midiIndex].getState() != Player.REALIZED) {
				// The music player is rebuilt from its bytes before each start, so it begins from
				// the top; so is an effect that played before, whether another sound stopped it on
				// the way or it closed at the end of its media, as MicroEmulator's players do.
				preparePlayer(midiIndex);
			}

			// Play the new MIDI.
			currentIndex = midiIndex;
			volumeControls[currentIndex].setLevel(volume);
			// A loop count of -1 repeats until stopped.
			players[currentIndex].setLoopCount((midiIndex == 0 || midiIndex == 14) ? -1 : 1);
			players[currentIndex].prefetch();
			players[currentIndex].start();
		} catch (Exception exception) {
			// A track whose player could not be made at load stays silent; MicroEmulator may also
			// close the player at the end of its media while it is restarted.
		}
	}

	public static final void stop() {
		// The MIDI data for creating the Player is required.
		if (midiData == null) {
			return;
		}

		// Stop and reset the current MIDI.
		if (currentIndex != -1) {
			try {
				// A failed stop is ignored and the index is still cleared.
				players[currentIndex].stop();
			} catch (Exception exception) {
			}

			// No MIDI is playing at this time.
			currentIndex = -1;
		}
	}
}
