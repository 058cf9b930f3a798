/*
 * Wraps an MMAPI Player for a URL locator or an input stream and keeps its own state code, whose
 * names are listed in stateName. It notifies Callback listeners on state and display changes.
 * Native player events arrive in playerUpdate, which maps them to states. updateState polls the
 * native player and feeds the same handler events that were missed, or that the player does not
 * send, such as the configured early end. Setup goes through the static load or restart, then
 * setUp, then markInitialized or fail, on a PlayerThread started by initialize. Display geometry
 * can be set before a VideoControl exists; applyDisplay pushes it to the control later.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class VideoPlayer implements PlayerListener {

	/**
	 * Read from "media.endThreshold" in seconds and stored in microseconds; MIN_VALUE (as a long)
	 * means no threshold is configured.
	 */
	private static long endThreshold;

	private Player player;
	private boolean video =false;
	InputStream inputStream;
	String locator;
	private Canvas canvas;
	private DisplayManager displayManager;


	private boolean fullScreen =false;
	private boolean audioOnly =false;

	/**
	 * MIN_VALUE means unset; applyDisplay then keeps whatever the control already has.
	 */
	private int displayX =Integer.MIN_VALUE;
	private int displayY =Integer.MIN_VALUE;
	private int displayWidth =Integer.MIN_VALUE;
	private int displayHeight =Integer.MIN_VALUE;

	private boolean visible =true;

	private String contentType;

	private int state;

	private VolumeControl volumeControl;
	private VideoControl videoControl;
	private FramePositioningControl framePositioningControl;

	private Vector listeners;

	/**
	 * MIN_VALUE means no early stop. setUp sets it to the duration minus endThreshold, and
	 * updateState compares the media time against it.
	 */
	private long stopTime =Integer.MIN_VALUE;

	/**
	 * release sets this before closing, so the CLOSED event calls release again to finish the
	 * teardown.
	 */
	private boolean closing =false;

	/**
	 * When true, end of media releases the player instead of entering the ended state.
	 */
	private boolean closeOnEnd;

	private static boolean preventScreensaver;
	private static String preventScreensaverKey;

	static {
		preventScreensaverKey = "media.preventScreensaverWhenVideo";
		// The sentinel is widened to long, so the later comparisons against Integer.MIN_VALUE
		// still match. A configured value of 2 seconds becomes 2000000 microseconds.
		endThreshold = Integer.MIN_VALUE;
		preventScreensaver = false;

		AppConfig2 settings;
		if((settings =AppConfig2.getInstance()).containsKey(preventScreensaverKey))
			preventScreensaver =settings.getBoolean(preventScreensaverKey);

		if(settings.containsKey("media.endThreshold"))
			endThreshold =settings.getLongValue("media.endThreshold")*1000000L;
	}

	private VideoPlayer(String locator, String contentType, boolean closeOnEnd) {
		this.locator =locator;
		this.contentType =contentType;
		this.closeOnEnd =closeOnEnd;

		// Listeners are still null here, so this state change notifies nobody.
		setState(-1);
	}

	private VideoPlayer(InputStream inputStream, String contentType, boolean closeOnEnd) {
		this.inputStream =inputStream;
		this.contentType =contentType;
		this.closeOnEnd =closeOnEnd;

		setState(-1);
	}

	VideoPlayer(String locator, String contentType, Canvas canvas, Display display, boolean closeOnEnd) {
		this(locator, contentType, closeOnEnd);

		this.canvas =canvas;
		this.displayManager =DisplayManager.forDisplay(display);
	}

	VideoPlayer(InputStream inputStream, String mimeType, Canvas canvas, Display display, boolean closeOnEnd) {
		this(inputStream, mimeType, closeOnEnd);

		this.canvas =canvas;
		this.displayManager =DisplayManager.forDisplay(display);
	}


	/**
	 * Initializing is allowed only from uninitialized, closed or error; any other state throws
	 * code 3. The work runs on a new thread, so this returns before the player is ready.
	 */
	public final void initialize(boolean startPlaying) {
		int currentState;
		if((currentState =state) == -1 || currentState == 6 || currentState == -10)
			(new PlayerThread(this, startPlaying)).start();
		else
			throw new CodedException("Cannot initialize at \"" +stateName(state) +"\" " +"(" +state +") state", 3);
	}

	/**
	 * An uninitialized or closed player is set up and starts itself. An audio-only player that is
	 * playing or ended is rewound first; from ended, the rewind sets the state to paused, and the
	 * re-read state then allows start.
	 */
	public final void play() {
		int currentState;
		if((currentState =state) == -1 || currentState == 6)
			initialize(true);
		else {
			if(currentState == 1 || currentState == 0) {
				if(audioOnly) {
					setMediaTime(0L);
					currentState =this.state;
				}
			}

			if(currentState == 5 || currentState == 2)
				try {
					player.start();
				} catch(MediaException e) {
					throw new CodedException("Player cannot be started", 1, e);
				} catch(SecurityException e) {
					throw new CodedException("Platform has no permission to start the player", 5, e);
				} catch(Throwable t) {
					// Unexpected failures move the player to the error state and notify listeners
					// instead of propagating.
					handleError(new CodedException("Unknown error when starting the player", -1, t));
				}
			else
				throw new CodedException("Cannot play at \"" +stateName(state) +"\" " +"(" +state +") state", 3);
		}
	}

	/**
	 * Only a playing player can pause. The STOPPED event that follows then sets state 2 through
	 * playerUpdate.
	 */
	public final void pause() {
		if(state == 1)
			try {
				player.stop();
			} catch(MediaException e) {
				throw new CodedException("Player cannot be paused", 1, e);
			}
		else
			throw new CodedException("Cannot pause at \"" +stateName(state) +"\" " +"(" +state +") state", 3);
	}

	/**
	 * Closing does nothing if the player is already closed or was never initialized.
	 */
	public final void close() {
		if(state == 6 || state == -1)
			return;

		if(videoControl != null)
			videoControl.setVisible(false);

		// A failure to deallocate is ignored so that the close still goes ahead.
		try {
			player.deallocate();
		} catch(Exception e) {
			
		}

		// With a native player, state 6 is set when its CLOSED event arrives. It is set here only
		// when no player was ever created.
		if(player != null) {
			player.close();
			if(video && preventScreensaver)
				displayManager.setActive(false);
		} else
			setState(6);

		System.gc();
	}

	private void createPlayer() {
		try {
			// On reopen after a close, the stream is rewound so the new player reads it from its
			// mark. Checked exceptions are rethrown unchecked.
			if(state == 6)
				try {
					inputStream.reset();
				} catch(IOException e) {
					throw e;
				}

			setState(3);
			player =Manager.createPlayer(inputStream, contentType);
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}


	/**
	 * The listener vector is created lazily and dropped again once empty, which is why
	 * notifyListeners checks for null.
	 */
	public final void addListener(Callback l) {
		if(listeners == null)
			listeners =new Vector();

		listeners.addElement(l);
	}

	public final void removeListener(Callback l) {
		if(listeners != null) {
			listeners.removeElement(l);
			if(listeners.size() == 0)
				listeners =null;
		}
	}

	/**
	 * Only the event type reaches the callbacks. Types used here: 1 state, 2 volume or mute, 3
	 * size, 4 location, 5 visibility, -1 error.
	 */
	private void notifyListeners(int eventType, Object args) {
		if(listeners != null) {
			for(int i = 0; i < listeners.size(); i++) {
				((Callback)listeners.elementAt(i)).handle(this, eventType);
			}
		}
	}

	private void handleError(CodedException e) {
		setState(-10);
		notifyListeners(-1, e.toString());
	}

	public final boolean isVideo() {
		return video;
	}

	public final int getState() {
		return state;
	}

	private void setState(int state) {
		this.state =state;
		notifyListeners(1, new Integer(state));
	}

	/**
	 * Synthesizes events the native player may not deliver. The ended state is left alone. While
	 * playing, this checks end of media, then the early stop time, then whether the player has
	 * dropped back to PREFETCHED. In any other state, a native STARTED reports playing.
	 */
	final void updateState() {
		if(player != null) {
			int playerState =player.getState();

			if(state == 0)
				return;

			if(state == 1) {
				try {
					long mediaTime, duration;
					// For example, with duration 10000000 us and mediaTime 10000000 us this is
					// treated as end of media; an unknown duration (-1) has no end to reach.
					if(((mediaTime =player.getMediaTime()) >= (duration =player.getDuration()) && duration != -1L && state != 0)) {
						playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
						return;
					} else if(stopTime != Integer.MIN_VALUE && mediaTime >= stopTime && state != 0) {
						playerUpdate(player, "stoppedAtTime", new Long(mediaTime));
						return;
					}
				} catch (IllegalStateException e) {
				
				}

				if(playerState == Player.PREFETCHED)
					playerUpdate(player, PlayerListener.STOPPED, null);
			} else if(playerState == Player.STARTED && state != 1)
				playerUpdate(player, PlayerListener.STARTED, null);
		}

	}

	private static String stateName(int state) {
		switch(state) {
			case -10:
				return "error";
			case -1:
				return "unitialized";
			case 0:
				return "ended";
			case 1:
				return "playing";
			case 2:
				return "paused";
			case 3:
				return "initializing";
			case 5:
				return "initialized";
			case 6:
				return "closed";
		}

		return "unknown";
	}

	/**
	 * These are the states in which the player and its controls exist.
	 */
	public final boolean isReady() {
		return (state == 5 || state == 2 || state == 1 || state == 0);
	}

	private void requireReady() {
		if(!isReady())
			throw new CodedException("Cannot perform action at this state", 3);
	}

	private void applyStopTime() {
		StopTimeControl control;
		if((control =(StopTimeControl)((Controllable)player).getControl("StopTimeControl")) != null)
			control.setStopTime(stopTime);
	}

	public final long getDuration() {
		requireReady();

		return player.getDuration();
	}

	public final long getMediaTime() {
		requireReady();

		return player.getMediaTime();
	}

	/**
	 * If the player refuses the seek, the time is mapped to a frame and seeked by frame, and the
	 * time of the frame reached is returned. A -1 at either step counts as failure. A seek before
	 * the end moves an ended player back to paused.
	 */
	public final long setMediaTime(long time) {
		requireReady();

		long result =0L;
		boolean done =false;

		try {
			result =player.setMediaTime(time);
			done =true;
		} catch(MediaException e) {
			if(framePositioningControl != null) {
				int frameNumber;
				if((frameNumber =framePositioningControl.mapTimeToFrame(time)) != -1 && (frameNumber =framePositioningControl.seek(frameNumber)) != -1) {
					done =true;
					result =framePositioningControl.mapFrameToTime(frameNumber);
				}
			}
		}

		if(done) {
			if(state == 0 && result < player.getDuration())
				setState(2);

			return result;
		} else
			throw new CodedException("Could not set " +time +" as mediaTime", 1);
	}

	/**
	 * Percentage of the duration played, using integer arithmetic; for example 2500000 of 10000000
	 * us gives 25. An unknown or zero duration gives -1.
	 */
	public final long getProgress() {
		long mediaTime, duration;
		if((mediaTime =getMediaTime()) == -1L || (duration =getDuration()) <= 0L)
			return -1L;

		return mediaTime *100L /duration;
	}

	/**
	 * The target is a percentage of the duration.
	 */
	public final double seekPercent(double percent) {
		// For example, a duration of 10000000 microseconds and 25 percent seek to 2500000.
		return setMediaTime((long)(getDuration() *percent /100D));
	}

	public final boolean isMuted() {
		requireReady();

		return volumeControl.isMuted();
	}

	/**
	 * isMuted checks readiness first. Listeners hear only about actual changes.
	 */
	public final void setMuted(boolean mute) {
		boolean oldMute =isMuted();

		volumeControl.setMute(mute);
		if(oldMute != mute)
			notifyListeners(2, null);
	}

	public final int getVolume() {
		requireReady();

		return volumeControl.getLevel();
	}

	public final int setVolume(int level) {
		requireReady();

		return volumeControl.setLevel(level);
	}

	public final int getVideoWidth() {
		return videoControl.getSourceWidth();
	}

	public final int getVideoHeight() {
		return videoControl.getSourceHeight();
	}

	public final int getDisplayWidth() {
		return displayWidth;
	}

	public final int getDisplayHeight() {
		return displayHeight;
	}

	/**
	 * With a control, the size goes straight to it, and the fields update later from its
	 * sizeChanged event. Without one, the size is stored for applyDisplay.
	 */
	public final void setDisplaySize(int width, int height) {
		if(videoControl != null)
			try {
				videoControl.setDisplaySize(width, height);
			} catch(MediaException e) {
				throw new CodedException("Device had problems when setting display size (" +width +"x" +height +") ", 1, e);
			} catch(IllegalArgumentException e) {
				throw new CodedException("Illegal dimensions when setting display size (" +width +"x" +height +") ", 4, e);
			}
		else {
			displayWidth =width;
			displayHeight =height;
		}
	}

	public final int getDisplayX() {
		return displayX;
	}

	public final int getDisplayY() {
		return displayY;
	}

	/**
	 * The location is stored either way, but only a live control gets it and the notification.
	 */
	public final void setDisplayLocation(int x, int y) {
		displayX =x;
		displayY =y;
		if(videoControl != null) {
			videoControl.setDisplayLocation(x, y);
			notifyListeners(4, null);
		}

	}

	public final boolean isVisible() {
		return visible;
	}

	/**
	 * The flag is stored either way. A notification fires only when a control exists and the value
	 * changed.
	 */
	public final void setVisible(boolean visible) {
		boolean oldVisible =this.visible;
		this.visible =visible;
		if(videoControl != null) {
			videoControl.setVisible(visible);
			if(this.visible != oldVisible)
				notifyListeners(5, null);
		}
	}

	/**
	 * Unset fields fall back to the control's current values, and the control is updated only
	 * where a value differs. Errors are printed, not thrown.
	 */
	public final void applyDisplay() {
		try {
			int newDisplayX =displayX != Integer.MIN_VALUE? displayX: videoControl.getDisplayX();
			int newDisplayY =displayY != Integer.MIN_VALUE? displayY: videoControl.getDisplayY();
			if(videoControl.getDisplayX() != newDisplayX || videoControl.getDisplayY() != newDisplayY)
				videoControl.setDisplayLocation(newDisplayX, newDisplayY);

			int newDisplayWidth =displayWidth != Integer.MIN_VALUE? displayWidth: videoControl.getDisplayWidth();
			int newDisplayHeight =displayHeight != Integer.MIN_VALUE? displayHeight: videoControl.getDisplayHeight();
			if(videoControl.getDisplayWidth() != newDisplayWidth || videoControl.getDisplayHeight() != newDisplayHeight)
				videoControl.setDisplaySize(newDisplayWidth, newDisplayHeight);

			videoControl.setVisible(visible);
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	public final boolean isFullScreen() {
		return fullScreen;
	}

	/**
	 * Only a ready video player can go full screen; an audio player throws code 4.
	 */
	public final boolean setFullScreen(boolean b) {
		requireReady();

		if(!video)
			throw new CodedException("Could not perform action over this non video player", 4);

		try {
			fullScreen =b;
			videoControl.setDisplayFullScreen(b);
			return true;
		} catch(MediaException e) {
			throw new CodedException("Device does not support fullscreen", 1, e);
		}
	}


	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			// Each branch checks the current state, so repeated events do not fire repeated
			// notifications.
			if(PlayerListener.STARTED.equals(event) && state != 1) {
				setState(1);
			} else if(PlayerListener.STOPPED.equals(event) && state != 2) {
				setState(2);
			} else if("stoppedAtTime".equals(event) && state != 0) {
				setState(0);
				if(stopTime != Integer.MIN_VALUE)
					applyStopTime();
			} else if(PlayerListener.END_OF_MEDIA.equals(event) && state != 0) {
				if(!closeOnEnd) {
					setState(0);
				} else
					release();
			} else if(PlayerListener.ERROR.equals(event) && state != -10) {
				handleError(new CodedException(event != null? (String)eventData: null));
			} else if(PlayerListener.CLOSED.equals(event) && state != 6) {
				// In a close started by release, the rest of release runs here; it clears the
				// listeners before state 6 is set.
				if(closing)
					release();

				setState(6);
			} else if(PlayerListener.VOLUME_CHANGED.equals(event))
				notifyListeners(2, null);
			else if("sizeChanged".equals(event)) {
				// The display size is copied from the control, and listeners get event 3.
				try {
					
					synchronized(this) {
						displayWidth =videoControl.getDisplayWidth();
						displayHeight =videoControl.getDisplayHeight();
					}

					notifyListeners(3, null);
				} catch(IllegalStateException e) {
					
				}
			} else if(PlayerListener.DURATION_UPDATED.equals(event))
				;
		} catch(Throwable e) {
			handleError(new CodedException("Error when handling native media player event '" +event +"'", -1, e));
		}
	}

	/**
	 * Calling this after the locator and stream are cleared does nothing. If the player is still
	 * open, the first call only closes it and returns. The CLOSED event then calls release again
	 * to close the stream and clear the references. If close throws a CodedException, the teardown
	 * goes on at once.
	 */
	public final synchronized void release() {
		if(locator == null && inputStream == null)
			return;

		if(listeners != null) {
			listeners.removeAllElements();
			listeners =null;
		}

		MediaManager.getInstance().unregister(this);
		if(player != null && player.getState() != Player.CLOSED) {
			try {
				// the rest of the release runs again once the player reports it is closed
				closing =true;
				close();
				return;
			} catch(CodedException e) {
				
			}
		}

		if(inputStream != null) {
			try {
				inputStream.close();
			} catch(IOException e) {
				e.printStackTrace();
			}

		}

		player =null;
		videoControl =null;
		volumeControl =null;
		listeners =null;
		contentType =null;
		inputStream =null;
		locator =null;
	}

	static void load(VideoPlayer thiz) throws IOException, MediaException {
		try {
			thiz.setState(3);

			if(!thiz.locator.startsWith("resource://")) {
				thiz.player =Manager.createPlayer(AccessPointBase.getInstance().resolveUrl(thiz.locator));
			} else {
				String resourceName =thiz.locator.substring("resource://".length(), thiz.locator.length());
				thiz.inputStream =ResourceLoader.getInstance().openResource(thiz.getClass(), resourceName);
				if(thiz.inputStream == null)
					throw new IOException("Not found: " +thiz.locator);

				thiz.createPlayer();
			}
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}

	}

	static void restart(VideoPlayer thiz) throws IOException, MediaException {
        // Rebuilds the player from the existing stream; createPlayer rewinds it first when the
        // state is closed.
        thiz.createPlayer();
	}

	static void setUp(VideoPlayer thiz) throws IOException, MediaException {
		try {
			thiz.player.addPlayerListener(thiz);
			// The player must be realized before getControl returns controls, so this order
			// matters.
			thiz.player.realize();
			thiz.player.prefetch();
	        thiz.volumeControl =(VolumeControl)((Controllable)thiz.player).getControl("VolumeControl");
	        thiz.video =MediaManager.typeOf(thiz.player.getContentType()) == 1;

	        if(thiz.video) {
	        	thiz.videoControl =(VideoControl)((Controllable)thiz.player).getControl("VideoControl");
		        if(thiz.videoControl != null) {
		        	// Mode 1 is VideoControl.USE_DIRECT_VIDEO, which draws the video on the given
		        	// canvas.
		        	thiz.videoControl.initDisplayMode(1, thiz.canvas);
		        	if(preventScreensaver)
		        		thiz.displayManager.setActive(true);
		        	thiz.applyDisplay();
		        }
	        } else
	        	thiz.audioOnly =true;

	        thiz.framePositioningControl =(FramePositioningControl)((Controllable)thiz.player).getControl("FramePositioningControl");

	        long duration;
	        // With a 60000000-microsecond duration and a 2-second threshold, playback stops at
	        // 58000000. An unknown duration (-1) sets no stop time.
	        if(endThreshold != Integer.MIN_VALUE && (duration =thiz.player.getDuration()) != -1L) {
	        	thiz.stopTime =duration -endThreshold;
	        	thiz.applyStopTime();
	        }
		} catch(Throwable t) {
			throw sneakyThrow(t);
		}
	}

	static void fail(VideoPlayer thiz, CodedException e) {
		thiz.handleError(e);
	}

	static void markInitialized(VideoPlayer thiz, int oldState) {
		thiz.setState(5);
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

}
