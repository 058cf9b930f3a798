package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import stubs.VideoDevice;

/**
 * Stand-in for the phone's MMAPI Manager, ahead of MicroEmulator's on the class path (MicroEmulator's
 * has no video player and opens no locator). MIDI goes to MicroEmulator's player and tones to its
 * tone generator; every other type, sampled audio too, gets stubs.VideoDevice. A locator is opened
 * through Connector and played by the type it reports.
 */
public final class Manager {
	private static PCTone tone;

	public static Player createPlayer(String locator) throws IOException, MediaException {
		ContentConnection connection = (ContentConnection) Connector.open(locator);
		try {
			String type = connection.getType();
			return createPlayer(connection.openInputStream(), type == null ? null : type.split(";")[0].trim());
		} finally {
			connection.close();
		}
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		// A null type fails here; JSR-135 instead tries to work the type out from the data.
		if (type == null)
			throw new MediaException("No content type");
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			Player player = new VideoDevice(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return new VideoDevice(stream, type);
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		if (tone == null)
			tone = new PCTone();
		tone.play(note, duration, volume);
	}
}
