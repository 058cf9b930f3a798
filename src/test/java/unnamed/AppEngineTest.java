/*
 * Tests the app engine end to end. Before each test, site/ is copied to a new temporary directory,
 * so edits a test makes to the served files stay with that test. The copy is served by the content
 * server on a free port, and the player is started with the apps page as its home URL. Each test
 * drives the engine through script calls in phone.run. It then polls the engine's state and
 * substate until they reach the expected pair. The tests cover installing, updating, removing and
 * reordering apps, and a failed open seen by the page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The app engine's jobs, run from the example site's apps page (the JAD's home here) in the
 * player, against the content server stand-in serving a copy of site/.
 */
public class AppEngineTest {
	private File site;
	private HttpServer server;
	private String base;
	private PlayerFixture phone;
	private final AppEngine engine = AppEngine.getInstance();
	private final CacheManager cache = CacheManager.getInstance();

	@Before
	public void serveSiteAndStart() throws Exception {
		site = Files.createTempDirectory("site").toFile();
		Path from = new File("site").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = site.toPath().resolve(from.relativize(p).toString());
				// Files.walk gives a directory before its contents, so Files.copy creates each
				// subdirectory, empty, before its files arrive. The root maps onto the existing
				// temporary directory and is skipped.
				if (!Files.isDirectory(to)) Files.copy(p, to);
			}
		}
		// Port 0 lets the server take any free port, which the next line reads back.
		server = stubs.ContentServer.start(site, 0);
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		Hashtable jad = new Hashtable();
		jad.put("homeURL", base + "apps.mcd");
		phone = PlayerFixture.start(jad);
		assertNotNull(phone.waitForPage("apps"));
	}

	@After
	public void stop() throws Exception {
		phone.stop();
		server.stop(0);
	}

	private void await(int state, int substate) throws InterruptedException {
		// At most 200 tries 25 ms apart, about five seconds in all.
		for (int i = 0; i < 200 && !(engine.get("state").toInt() == state && engine.get("substate").toInt() == substate); i++) {
			Thread.sleep(25);
		}
		// The pair is compared as "state/substate" text, so a timeout reports both values.
		assertEquals(state + "/" + substate, engine.get("state").toInt() + "/" + engine.get("substate").toInt());
	}

	/** The apps page's Install, Continue, Continue: the app runs and the player shows its page. */
	private void install(String path) throws Exception {
		phone.run("appEngine.openURL(base + '" + path + "')");
		// Install runs in three steps, each waiting for doContinue: ready to install, ready to
		// start, then running.
		await(AppEngine.STATE_INSTALL_NEW_APP, AppEngine.SUBSTATE_READY_TO_INSTALL);
		phone.run("appEngine.doContinue()");
		await(AppEngine.STATE_INSTALL_NEW_APP, AppEngine.SUBSTATE_READY_TO_START);
		phone.run("appEngine.doContinue()");
		await(AppEngine.STATE_RUNNING_APP, AppEngine.SUBSTATE_NONE);
	}

	/** Close app, back on the apps page. */
	private void close() throws Exception {
		phone.run("appEngine.closeApp()");
		await(AppEngine.STATE_READY, AppEngine.SUBSTATE_NONE);
		assertNotNull(phone.waitForPage("apps"));
	}

	@Test
	public void installsAndOpensAppFromItsDescriptor() throws Exception {
		install("apps/demo/app.mad");
		assertEquals(base + "apps/demo/", ((AppConfig) engine.get("app")).getBaseUrl());
		assertNotNull("main block item cached", cache.getResource(base + "apps/demo/index.mcd"));
		assertNotNull("the block's next page shown", phone.waitForPage("demo"));
		assertEquals(base + "apps/demo/index.mcd", phone.player.getCurrentUri());
		close();
		assertEquals("demo", phone.run("appEngine.apps[0].id").toStringValue());
		// After closing, the descriptor stays registered in the cache under the app's id.
		assertNotNull("registered", cache.getResource("apps/demo.mad"));
	}

	@Test
	public void updatesWhenTheServersCopyChanges() throws Exception {
		File mad = new File(site, "apps/demo/app.mad");
		File page = new File(site, "apps/demo/index.mcd");
		// Absolute update and home URLs are taken as they are.
		String text = new String(Files.readAllBytes(mad.toPath()), "ISO-8859-1") + "\nmad-update-url: " + base
				+ "apps/demo/app.mad\nmad-home-url: " + base + "apps/demo/index.mcd\n";
		Files.write(mad.toPath(), text.getBytes("ISO-8859-1"));
		install("apps/demo/app.mad");
		close();
		// The version is raised in the descriptor, and the main page is replaced by one named
		// demo2.
		Files.write(mad.toPath(), text.replace("mad-version: 1.0", "mad-version: 2.0").getBytes("ISO-8859-1"));
		Files.write(page.toPath(), "<clip-doc name=\"demo2\"><text>version 2.0</text></clip-doc>".getBytes("ISO-8859-1"));
		// Both files are dated five seconds ahead, so they are newer than the copies cached at
		// install.
		mad.setLastModified(System.currentTimeMillis() + 5000);
		page.setLastModified(System.currentTimeMillis() + 5000);

		phone.run("appEngine.openApp(appEngine.apps[0])");
		// Opening an app whose descriptor has changed stops for confirmation before the update is
		// applied.
		await(AppEngine.STATE_OPENING_APP, AppEngine.SUBSTATE_READY_TO_UPDATE);
		phone.run("appEngine.doContinue()");
		await(AppEngine.STATE_RUNNING_APP, AppEngine.SUBSTATE_NONE);
		assertEquals("2.0", engine.get("app").get("version").toStringValue());
		assertNotNull("main block downloaded again", phone.waitForPage("demo2"));
	}

	@Test
	public void removesAndReordersApps() throws Exception {
		File other = new File(site, "apps/other");
		other.mkdirs();
		Files.copy(new File(site, "apps/demo/index.mcd").toPath(), new File(other, "index.mcd").toPath());
		Files.write(new File(other, "app.mad").toPath(),
				"mad-id: other\nmad-name: Other\nmad-vendor: Example\nmad-version: 1\nmad-main-block: main.blk\n".getBytes("ISO-8859-1"));
		install("apps/demo/app.mad");
		close();
		install("apps/other/app.mad");
		close();
		assertEquals("demo other", phone.run("appEngine.apps[0].id + ' ' + appEngine.apps[1].id").toStringValue());
		// Runs with lengths 3 and 9; the next step, 15, ends the loop.
		for (int length = 3; length < 10; length += 6) {
			Object[] sized = new Object[length];
			String sorted = "";
			for (int i = 0; i < length; i++) {
				// 5 shares no factor with 3 or 9, so the sizes are a shuffled 0..length-1. For
				// length 3, i = 0, 1, 2 gives 1, 0, 2.
				final int size = (i * 5 + 1) % length;
				sized[i] = (Sizable) () -> size;
			}
			ArrayUtils.sort(sized, null);
			for (int i = 0; i < length; i++) sorted += ((Sizable) sized[i]).size();
			assertEquals("sorted by size", "012345678".substring(0, length), sorted);
		}
		// Gives the last app the first app's menuOrder, which puts it first.
		phone.run("appEngine.reorderApp(appEngine.apps[appEngine.apps.length - 1], null, appEngine.apps[0].menuOrder)");
		AppConfig cleared = (AppConfig) phone.run("appEngine.apps[0]");
		// The engine is shut down and started again to check that the new order was saved, not
		// just held in memory.
		engine.shutdown();
		assertNull("a cleared app answers an unknown name", cleared.get("nothing"));
		engine.start(phone.player);
		assertEquals("order kept in the registry", "other demo", phone.run("appEngine.apps[0].id + ' ' + appEngine.apps[1].id").toStringValue());

		phone.run("appEngine.removeApp(appEngine.apps[0])");
		// substring(1) drops the one-digit count, so "1demo" is compared as "demo".
		assertEquals("demo", phone.run("appEngine.apps.length + '' + appEngine.apps[0].id").toStringValue().substring(1));
		assertNull(cache.getResource("apps/other.mad"));
	}

	@Test
	public void eventsReachThePage() throws Exception {
		phone.run("appEngine.openURL(base + 'apps/missing.mad')");
		// A descriptor the server does not have returns the engine to READY instead of leaving it
		// mid-install.
		await(AppEngine.STATE_READY, AppEngine.SUBSTATE_NONE);
		// The page's out and err elements show what the engine's events reported, including the
		// URL that was not found.
		assertEquals("state 2/0 0% 0 apps", phone.run("out.text").toStringValue());
		assertEquals("error 2: Not found: " + base + "apps/missing.mad", phone.run("err.text").toStringValue());
	}
}
