package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.talvirix.mda.TalvirixAction;

/**
 * Starts the MIDlet as MicroEmulator does, on a headless device with an empty RMS (RmsFixture): the
 * constructor, then startApp (splash, player thread, home page). The JAD properties are the ones
 * given; platformRequest and notifyDestroyed are RmsFixture's. {@link #stop()} ends the player
 * thread and destroys the MIDlet.
 */
public final class PlayerFixture {
	public final TalvirixAction midlet;
	public final PlayerCanvas player;
	/** The splash that startApp showed. */
	public final SplashCanvas splash;
	private final MIDletAccess access;

	public static PlayerFixture start(Hashtable jad) throws Exception {
		installDevice();
		// the cache's index in memory belongs to the RMS of an earlier run
		CacheManager.getInstance().reset();
		RmsFixture.install(0);
		// Properties are cleared before putAll, so JAD keys of an earlier test do not remain.
		RmsFixture.appProperties.clear();
		RmsFixture.appProperties.putAll(jad);
		return new PlayerFixture();
	}

	private PlayerFixture() throws Exception {
		midlet = new TalvirixAction();
		// The player canvas already exists after the constructor, before startApp.
		player = (PlayerCanvas) field(midlet, "host");
		access = MIDletBridge.getMIDletAccess(midlet);
		access().startApp();
		// The splash is read after startApp, which sets it.
		splash = (SplashCanvas) field(midlet, "canvas");
		// The constructor returns once the player is on screen, or after 5 s.
		waitFor(player);
	}

	/** The MIDlet's startApp/pauseApp/destroyApp, as MicroEmulator calls them. */
	public MIDletAccess access() {
		return access;
	}

	public Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until MicroEmulator shows the given screen (it sets it on its event thread). */
	public void waitFor(Displayable screen) throws InterruptedException {
		// This waits 200 × 25 ms, 5 s, and returns on timeout without failing; callers assert.
		for (int i = 0; i < 200 && current() != screen; i++) Thread.sleep(25);
	}

	/** Waits until the player shows the page of that name; returns it, or null. */
	public Document waitForPage(String name) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Document page = player.getCurrentDocument();
			if (page != null && name.equals(page.name)) return page;
			Thread.sleep(25);
		}
		return null;
	}

	public boolean waitForDestroyed() throws InterruptedException {
		// This waits up to 5 s for notifyDestroyed, as recorded by RmsFixture.
		for (int i = 0; i < 200 && !RmsFixture.destroyed; i++) Thread.sleep(25);
		return RmsFixture.destroyed;
	}

	/** Runs a script in the current page, as its handlers run. */
	public ScriptValue run(String script) throws Exception {
		// The monitors are taken in the main loop's order, so a script never runs in the middle of
		// an input dispatch.
		synchronized (player) {
			synchronized (Document.LOCK) {
				return ScriptEngine.getInstance().evaluateWithBlock(script, player.getCurrentDocument());
			}
		}
	}

	public void stop() throws Exception {
		player.stopRunning();
		// setActive(true) wakes a main loop that waits while inactive, so it sees the stop.
		player.setActive(true);
		Thread main = (Thread) field(player, "mainThread");
		// The join is bounded at 5 s, and destroyApp runs even if the thread is still alive.
		if (main != null) main.join(5000);
		access().destroyApp(true);
	}

	static Object field(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static java.lang.reflect.Field field(Class c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		// The fields read are private.
		f.setAccessible(true);
		return f;
	}

	/**
	 * The PlayerCanvas of a new MIDlet whose main loop does not run, set up as PlayerCanvas.run sets
	 * it up before the first page, with the home page loaded.
	 */
	static PlayerCanvas withoutMainLoop(String home) throws Exception {
		installDevice();
		RmsFixture.install(0);
		RmsFixture.appProperties.clear();
		RmsFixture.appProperties.put("homeURL", home);
		// A fresh MIDlet run: an earlier test's exit shut the media registry down.
		field(MediaManager.class, "instance").set(null, null);
		TalvirixAction action = new TalvirixAction();
		PlayerCanvas player = (PlayerCanvas) field(action, "host");
		// PlayerCanvas.instance is set as run() would set it, for code that reaches the player
		// through it.
		field(PlayerCanvas.class, "instance").set(null, player);
		player.media = MediaPlayerFactory.getInstance();
		player.media.setDisplay(Display.getDisplay(action));
		player.history = new History(player);
		player.navigate(home, null, 1);
		return player;
	}

	/** Waits until the script condition, run with that "this" (the global object when null), holds. */
	static void await(ScriptValue thisObj, String condition) throws Exception {
		// This polls 100 × 50 ms, 5 s, then fails naming the condition.
		for (int i = 0; i < 100; i++) {
			if (ScriptEngine.getInstance().evaluateWithBlock(condition, thisObj).toBoolean()) return;
			Thread.sleep(50);
		}
		org.junit.Assert.fail("never true: " + condition);
	}

	/** MicroEmulator's J2SE device, with a screen that drops repaint requests. */
	static void installDevice() throws Exception {
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		// The display is held in an array because J2SEDeviceDisplay needs the context, which must
		// return the display built after it.
		final DeviceDisplay[] display = new DeviceDisplay[1];
		// There is no window: repaint requests are dropped and there is no display image.
		final DisplayComponent screen = new DisplayComponent() {
			public void addDisplayRepaintListener(DisplayRepaintListener l) { }
			public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
			public MutableImage getDisplayImage() { return null; }
			public void repaintRequest(int x, int y, int w, int h) { }
		};
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return screen; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return PlayerFixture.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		DeviceFactory.setDevice(DeviceImpl.create(context, PlayerFixture.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}
}
