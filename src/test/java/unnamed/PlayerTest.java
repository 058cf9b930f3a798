/*
 * Starts the real MIDlet through PlayerFixture and drives it through scripts, key and pointer
 * events and the MIDlet lifecycle, checking pages, globals, push messages, quitting, platform
 * requests and inactivity. Tests that need HTTP start a content server on a free port. tearDown
 * stops the app and server, then undoes the config keys, system property and access-point state
 * that individual tests set, so each test starts from the same defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;
import com.sun.net.httpserver.HttpServer;

/**
 * The MIDlet started as MicroEmulator starts it (PlayerFixture): its player thread runs, keys go
 * through the main loop.
 */
public class PlayerTest {
	private static final String HOME = "resource:///player/home.mcd";
	private static final int DOWN = -2, FIRE = -5;
	private PlayerFixture app;
	private HttpServer server;

	@After
	public void tearDown() throws Exception {
		// Stops the player thread and destroys the MIDlet before the server goes away.
		if (app != null) app.stop();
		if (server != null) server.stop(0);
		AppConfig2.getInstance().remove("player.maxInactivityTime");
		AppConfig2.getInstance().remove("player.minInactivityTime");
		AppConfig2.getInstance().remove("player.avoidDuplicateKeyEvents");
		// Undoes the access-point setup of pagesLoadThroughThePreferredAccessPoint, including the
		// cached instance.
		System.clearProperty("iapinfo.names");
		AccessPointBase.preferredNames = null;
		resetAccessPoint();
	}

	private static void resetAccessPoint() throws Exception {
		// Sets the private static field "instance" to null by reflection, dropping any access
		// point an earlier test made.
		PlayerFixture.field(AccessPointBase.class, "instance").set(null, null);
	}

	private static Hashtable jad(String home) {
		Hashtable jad = new Hashtable();
		jad.put("MIDlet-Name", "Talvirix");
		jad.put("homeURL", home);
		// requestAndUpdateGoToThePlatform expects player.update() to request exactly this URL.
		jad.put("updateURL", "http://localhost/update.jad");
		return jad;
	}

	private String var(String name) {
		// Reads a global of the page now shown; null when the page never set it.
		ScriptValue v = app.player.getCurrentDocument().get(name);
		return v == null ? null : v.toStringValue();
	}

	private void press(int key) {
		app.player.keyPressed(key);
		app.player.keyReleased(key);
	}

	/** The example site's home page, and every global of the pages' scripts. */
	@Test
	public void startShowsTheHomePageOfTheJad() throws Exception {
		// Serves the "site" directory on a system-chosen port.
		server = stubs.ContentServer.start(new File("site"), 0);
		String home = "http://localhost:" + server.getAddress().getPort() + "/index.mcd";
		Hashtable jad = jad(home);
		jad.put("MIDlet-Push-1", "sms://:16501,com.talvirix.mda.TalvirixAction,*");
		new stubs.Phone().registerImplementation(null);
		app = PlayerFixture.start(jad);
		assertSame(app.player, app.current());
		// the splash painted the MIDlet's name on black, and its thread was stopped once the player was ready
		Image shot = Image.createImage(176, 208);
		app.splash.paint(shot.getGraphics());
		int[] px = new int[176 * 208];
		shot.getRGB(px, 0, 176, 0, 0, 176, 208);
		int white = 0;
		for (int i = 0; i < px.length; i++) if ((px[i] & 0xffffff) == 0xffffff) white++;
		assertTrue(white > 20);
		assertEquals(0, px[0] & 0xffffff);
		assertFalse(app.splash.running);
		assertNotNull(app.waitForPage("home"));
		assertEquals(home, app.player.getCurrentUri());
		// Each listed global must have typeof "object" in the home page's script.
		String[] globals = {"player", "application", "document", "KeyEvent", "appEngine", "history", "config", "cache", "activator", "media"};
		for (int i = 0; i < globals.length; i++) {
			assertEquals(globals[i], "object", app.run("typeof " + globals[i]).toStringValue());
		}
	}

	/** The phone's access points (iapinfo.names): pages load through the first of network.preferredAccessPoints found. */
	@Test
	public void pagesLoadThroughThePreferredAccessPoint() throws Exception {
		server = stubs.ContentServer.start(new File("site"), 0);
		String home = "http://localhost:" + server.getAddress().getPort() + "/index.mcd";
		System.setProperty("iapinfo.names", "Internet_GPRS,Home_WLAN");
		AccessPointBase.preferredNames = new String[] {"wlan", "internet"};
		// Reset after the properties are set, so the access point is built from them.
		resetAccessPoint();
		app = PlayerFixture.start(jad(home));
		assertNotNull(app.waitForPage("home"));
		// The expected id 2 is the second phone name, Home_WLAN. "wlan" comes first in the
		// preferred list, so it wins even though the phone lists Internet_GPRS first.
		assertEquals(home + ";nokia_apnid=2", AccessPointBase.getInstance().resolveUrl(home));
	}

	/** A page's script globals are that page's, also while it replaces the page on screen. */
	@Test
	public void pageScriptGlobalsStayInTheirPage() throws Exception {
		app = PlayerFixture.start(jad(HOME));
		app.waitForPage("home");
		app.player.navigate("resource:///player/globals.mcd");
		Document page = app.waitForPage("globals");
		// The page's script sets y after the page shows, so the test polls up to 100 times at 20
		// ms.
		for (int i = 0; i < 100 && page.get("y") == null; i++) Thread.sleep(20);
		assertEquals(2, page.get("y").toInt());
	}

	/** A message to the port of MIDlet-Push-1 reaches the activator that the player joins to that port. */
	@Test
	public void messageToThePushPortReachesTheActivator() throws Exception {
		Hashtable jad = jad(HOME);
		jad.put("MIDlet-Push-1", "sms://:16602,com.talvirix.mda.TalvirixAction,*");
		new stubs.Phone().registerImplementation(null);
		app = PlayerFixture.start(jad);
		app.waitForPage("home");
		// The activator holds the port of MIDlet-Push-1 and reports it was not started by a push.
		assertEquals("false 16602", app.run("activator.pushActivated + ' ' + activator.port").toStringValue());
		app.run("got = ''; activator.onmessage = function(text, from) { got = text + ' from ' + from; };"
				+ " Message.send('5550123', 16602, 'wake up');");
		// The message arrives on another thread, so the test polls up to 5 s for the handler's
		// result.
		for (int i = 0; i < 100 && !"wake up from sms://5550123".equals(var("got")); i++) Thread.sleep(50);
		assertEquals("wake up from sms://5550123", var("got"));
	}

	@Test
	public void pauseAndResumeKeepThePage() throws Exception {
		app = PlayerFixture.start(jad(HOME));
		Document page = app.waitForPage("home");
		Form other = new Form("other");
		Display.getDisplay(app.midlet).setCurrent(other);
		app.waitFor(other);
		// While the Form covers the player, the home page's "shown" reads "no". After pauseApp and
		// startApp it must turn "yes" on the same Document.
		assertEquals("no", var("shown"));
		app.access().pauseApp();
		app.access().startApp();
		app.waitFor(app.player);
		assertSame(app.player, app.current());
		for (int i = 0; i < 100 && !"yes".equals(var("shown")); i++) Thread.sleep(20);
		assertEquals("yes", var("shown"));
		assertSame(page, app.player.getCurrentDocument());
		// a resume between the main loop's check and its wait() still wakes it
		Thread main = (Thread) PlayerFixture.field(app.player, "mainThread");
		while (main.getState() != Thread.State.TIMED_WAITING) Thread.yield();
		// Holding the player's monitor, setActive(false) lets the main thread wake and block on
		// that monitor, and setActive(true) runs before it can proceed. Draining the DOWN press
		// afterwards proves the loop did not stay asleep.
		synchronized (app.player) {
			app.player.setActive(false);
			for (int i = 0; i < 500 && main.getState() != Thread.State.BLOCKED; i++) Thread.sleep(1);
			app.player.setActive(true);
		}
		press(DOWN);
		java.util.Vector queue = (java.util.Vector) PlayerFixture.field(app.player, "pendingInputs");
		for (int i = 0; i < 100 && queue.size() > 0; i++) Thread.sleep(10);
		assertEquals("input handled", 0, queue.size());
	}

	@Test
	public void endConfirmsThenQuitsThroughTheEndPageAndFlushesTheCache() throws Exception {
		app = PlayerFixture.start(jad(HOME));
		app.waitForPage("home");
		// A cached resource gives the cache something to flush, so its index record store
		// "ctx0.idx" must exist after quitting.
		CacheManager.getInstance().storeResource("http://h/page.mcd", "text/plain", "Mon, 01 Jan 2024 00:00:00 GMT", null, new byte[10], true);
		app.run("player.end()");
		assertNotNull(app.waitForPage("exit_confirm"));
		// DOWN then FIRE on the confirmation returns to the home page. FIRE alone later goes on to
		// the end page, and only after it is the MIDlet destroyed.
		press(DOWN);
		press(FIRE);
		assertNotNull(app.waitForPage("home"));
		app.run("player.goEnd()");
		assertNotNull(app.waitForPage("exit_confirm"));
		assertFalse(RmsFixture.destroyed);
		press(FIRE);
		assertNotNull(app.waitForPage("end"));
		assertFalse(RmsFixture.destroyed);
		assertTrue(app.waitForDestroyed());
		assertEquals("resource:///end.mcd", app.player.getCurrentUri());
		assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("ctx0.idx"));
	}

	@Test
	public void exitQuits() throws Exception {
		app = PlayerFixture.start(jad(HOME));
		app.waitForPage("home");
		app.run("player.exit()");
		assertTrue(app.waitForDestroyed());
		assertFalse(app.player.isRunning());
	}

	@Test
	public void requestAndUpdateGoToThePlatform() throws Exception {
		app = PlayerFixture.start(jad(HOME));
		app.waitForPage("home");
		// The URL reaches the platform trimmed, and a request alone does not destroy the MIDlet,
		// unlike update.
		app.run("player.request(' http://localhost/page ')");
		assertEquals("http://localhost/page", RmsFixture.requests.lastElement());
		assertFalse(RmsFixture.destroyed);
		app.run("player.update()");
		assertEquals("http://localhost/update.jad", RmsFixture.requests.lastElement());
		assertTrue(RmsFixture.destroyed);
	}

	@Test
	public void screensaverPreventionFlashesTheLights() throws Exception {
		app = PlayerFixture.start(jad(HOME));
		app.waitForPage("home");
		assertTrue(app.midlet.displayManager instanceof DeviceLights);
		// -1 marks "not yet set" so the loop can wait for the lights call; 0x41 is the level the
		// test expects.
		DeviceControl.level = -1;
		app.run("player.preventScreensaver(true)");
		assertTrue(app.run("player.isScreensaverPrevented()").toBoolean());
		for (int i = 0; i < 100 && DeviceControl.level == -1; i++) Thread.sleep(20);
		assertEquals(0x41, DeviceControl.level);
		app.run("player.preventScreensaver(false)");
		assertFalse(app.run("player.isScreensaverPrevented()").toBoolean());
	}

	@Test
	public void inactivityEndsThePlayer() throws Exception {
		// With these limits the player reaches the end page and quits with no input at all.
		AppConfig2.getInstance().put("player.maxInactivityTime", "400");
		AppConfig2.getInstance().put("player.minInactivityTime", "100");
		app = PlayerFixture.start(jad(HOME));
		app.waitForPage("home");
		assertFalse(RmsFixture.destroyed);
		assertTrue(app.waitForDestroyed());
		assertEquals("resource:///end.mcd", app.player.getCurrentUri());
	}

	/** player.avoidDuplicateKeyEvents: a second press of a key in one frame is dropped, another key's press and a touch are not. */
	@Test
	public void duplicateKeyPressIsDroppedBesideATouch() throws Exception {
		AppConfig2.getInstance().put("player.avoidDuplicateKeyEvents", "true");
		app = PlayerFixture.start(jad(HOME));
		java.util.Vector queue = (java.util.Vector) PlayerFixture.field(app.player, "pendingInputs");
		// the main loop hands the queue to the page under the player's monitor
		synchronized (app.player) {
			app.player.pointerPressed(5, 5);
			app.player.keyPressed(FIRE);
			app.player.keyPressed(FIRE);
			assertEquals(2, queue.size());
			app.player.keyPressed('2');
			assertEquals(3, queue.size());
		}
	}
}
