/*
 * Stand-in for the phone's video player, which MicroEmulator lacks (its MMAPI plays only wav, au,
 * mp3 and MIDI), and for its sampled-audio player (MicroEmulator's reports no state, duration or
 * volume and closes itself at its end): it keeps the JSR-135 player states, the media time (a clock
 * that runs while started, with END_OF_MEDIA at the end), the volume and the video window, and
 * paints nothing. The duration and the picture size are read from the clip's MP4/3GP header (mvhd
 * and tkhd boxes); audio without one that Java Sound reads (wav, au) has the duration of its samples
 * and sounds on the machine's default line while the clock runs, where there is one; any other clip
 * has an unknown duration. Made by the Manager stand-in for the types MicroEmulator cannot play.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public final class VideoDevice implements Player, VideoControl, VolumeControl, Runnable {
	private final String type;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private long duration = TIME_UNKNOWN;
	private int width, height;
	/** Media time in microseconds when the clock last started or was set, and the wall time then. */
	private long mediaTime, since;
	private int level = 100;
	private boolean muted;
	private int x, y, displayWidth, displayHeight;
	/** The sound of an audio clip, null for video and where the machine has no line for it. */
	private Clip clip;

	public VideoDevice(InputStream in, String type) throws IOException {
		this.type = type;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		byte[] data = bytes.toByteArray();
		readBoxes(data, 0, data.length);
		if (duration == TIME_UNKNOWN && type.startsWith("audio/"))
			readSound(data);
		displayWidth = width;
		displayHeight = height;
	}

	/** Walks the MP4 boxes, into moov and trak, for the movie duration and the first picture size. */
	private void readBoxes(byte[] d, int at, int end) {
		while (at + 8 <= end) {
			int size = (int) read(d, at, 4);
			String box = new String(d, at + 4, 4);
			if (size < 8 || at + size > end)
				return;
			int v1 = d[at + 8] == 1 ? 1 : 0;
			if (box.equals("moov") || box.equals("trak"))
				readBoxes(d, at + 8, at + size);
			else if (box.equals("mvhd")) {
				long scale = read(d, at + 20 + 8 * v1, 4);
				long units = read(d, at + 24 + 8 * v1, 4 + 4 * v1);
				if (scale > 0)
					duration = units * 1000000L / scale;
			} else if (box.equals("tkhd") && width == 0) {
				width = (int) (read(d, at + 84 + 12 * v1, 4) >> 16);
				height = (int) (read(d, at + 88 + 12 * v1, 4) >> 16);
			}
			at += size;
		}
	}

	/** The duration of an audio clip's samples (wav, au), and a clip of them on the default line. */
	private void readSound(byte[] data) {
		try {
			AudioInputStream sound = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
			duration = (long) (sound.getFrameLength() * 1000000L / sound.getFormat().getFrameRate());
			clip = AudioSystem.getClip();
			clip.open(sound);
		} catch (Exception e) {
			clip = null;
		}
	}

	/** Starts the sound at the media time, or stops it. */
	private void sound(boolean on) {
		if (clip == null)
			return;
		clip.stop();
		if (on) {
			clip.setMicrosecondPosition(mediaTime);
			clip.start();
		}
	}

	private static long read(byte[] d, int at, int length) {
		long value = 0;
		for (int i = 0; i < length; i++)
			value = value << 8 | d[at + i] & 0xff;
		return value;
	}

	private void post(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++)
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
	}

	private void check(boolean ok) {
		if (!ok)
			throw new IllegalStateException("Player is " + (state == CLOSED ? "closed" : "in state " + state));
	}

	public synchronized void realize() {
		check(state != CLOSED);
		if (state == UNREALIZED)
			state = REALIZED;
	}

	public synchronized void prefetch() {
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	public void start() {
		synchronized (this) {
			prefetch();
			if (state == STARTED)
				return;
			if (duration != TIME_UNKNOWN && mediaTime >= duration)
				mediaTime = 0;
			since = System.currentTimeMillis();
			state = STARTED;
			sound(true);
			new Thread(this).start();
		}
		post(PlayerListener.STARTED, new Long(mediaTime));
	}

	public void stop() {
		synchronized (this) {
			check(state != CLOSED);
			if (state != STARTED)
				return;
			mediaTime = getMediaTime();
			state = PREFETCHED;
			sound(false);
			notifyAll();
		}
		post(PlayerListener.STOPPED, new Long(mediaTime));
	}

	/** The clock: waits for the end of the clip while started, then stops at the end. */
	public void run() {
		synchronized (this) {
			while (state == STARTED && (duration == TIME_UNKNOWN || getMediaTime() < duration)) {
				try {
					wait(duration == TIME_UNKNOWN ? 0 : Math.max(1, (duration - getMediaTime()) / 1000));
				} catch (InterruptedException e) {
					return;
				}
			}
			if (state != STARTED)
				return;
			mediaTime = duration;
			state = PREFETCHED;
			sound(false);
		}
		post(PlayerListener.END_OF_MEDIA, new Long(duration));
	}

	public synchronized void deallocate() {
		check(state != CLOSED);
		// A started player is left without a STOPPED event; JSR-135 stops it first.
		if (state == STARTED)
			mediaTime = getMediaTime();
		if (state != UNREALIZED)
			state = REALIZED;
		sound(false);
		notifyAll();
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED)
				return;
			state = CLOSED;
			if (clip != null)
				clip.close();
			notifyAll();
		}
		post(PlayerListener.CLOSED, null);
		listeners.removeAllElements();
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		check(state != CLOSED && state != UNREALIZED);
		mediaTime = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
		since = System.currentTimeMillis();
		sound(state == STARTED);
		notifyAll();
		return mediaTime;
	}

	public synchronized long getMediaTime() {
		long now = state == STARTED ? mediaTime + (System.currentTimeMillis() - since) * 1000 : mediaTime;
		return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	/**
	 * Ignored, so a clip plays once; in JSR-135 the count repeats playback, and -1 repeats it
	 * without end.
	 */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String name) {
		// Only the short names match, though JSR-135 also accepts the fully qualified ones.
		return name.equals("VolumeControl") || name.equals("VideoControl") && type.startsWith("video/") ? this : null;
	}

	public void setMute(boolean mute) {
		if (mute != muted) {
			muted = mute;
			// JSR-135 passes the VolumeControl as this event's data; here it is null, and neither
			// mute nor level changes the sound.
			post(PlayerListener.VOLUME_CHANGED, null);
		}
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int value) {
		value = Math.max(0, Math.min(100, value));
		if (value != level) {
			level = value;
			post(PlayerListener.VOLUME_CHANGED, null);
		}
		return level;
	}

	public int getLevel() {
		return level;
	}

	public Object initDisplayMode(int mode, Object canvas) {
		// Null in every mode; JSR-135 returns a GUI object for USE_GUI_PRIMITIVE.
		return null;
	}

	public void setVisible(boolean visible) {
	}

	public int getSourceWidth() {
		return width;
	}

	public int getSourceHeight() {
		return height;
	}

	public void setDisplaySize(int width, int height) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException(width + "x" + height);
		displayWidth = width;
		displayHeight = height;
		post("sizeChanged", this);
	}

	public void setDisplayLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getDisplayX() {
		return x;
	}

	public int getDisplayY() {
		return y;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayFullScreen(boolean fullScreen) {
	}
}
