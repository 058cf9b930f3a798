/*
 * Loads the pages under doc through a PlayerCanvas whose main loop never runs, then drives them
 * from the test thread. run evaluates script with the current document as its scope, and timeline
 * tests call tick themselves under Document.LOCK. Links, player.open, reload and history load on
 * another thread. waitForPage and waitForFrame therefore poll every 50 ms, at most 100 times
 * (about 5 s), reading under Document.LOCK, and fail naming what is shown instead. setUp runs
 * before each test, so each one starts from a fresh home page with empty history.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The pages of src/test/resources/doc, loaded by a PlayerCanvas of MicroEmulator as the player
 * loads them; the main loop does not run, so the tests tick the page themselves.
 */
public class DocumentTest {
	private static final String HOME = "resource:///doc/home.mcd";
	private PlayerCanvas player;

	@Before
	public void setUp() throws Exception {
		// A new player for each test, so frames, history and timeline positions never carry over.
		player = PlayerFixture.withoutMainLoop(HOME);
	}

	private Document page() {
		return player.getCurrentDocument();
	}

	/**
	 * Evaluates with the page itself as the block, so names like frm, anim and player resolve from
	 * the page's scope.
	 */
	private ScriptValue run(String script) throws Exception {
		return ScriptEngine.getInstance().evaluateWithBlock(script, page());
	}

	/** Waits for a load that runs on the loader's thread. */
	private Document waitForPage(String name) throws Exception {
		for (int i = 0; i < 100; i++) {
			// The lock is held only while reading and released during the sleep, so the loading
			// thread can take it to swap the page in.
			synchronized (Document.LOCK) {
				if (page() != null && name.equals(page().name)) return page();
			}
			Thread.sleep(50);
		}
		fail("page " + name + " not shown, current: " + (page() == null ? null : page().name));
		// fail throws, so this return is never reached; it only completes the method.
		return null;
	}

	private Document waitForFrame(Frame frame, String name) throws Exception {
		for (int i = 0; i < 100; i++) {
			synchronized (Document.LOCK) {
				// innerDocument stays null until a load into the frame has finished.
				Document d = frame.innerDocument;
				if (d != null && name.equals(d.name)) return d;
			}
			Thread.sleep(50);
		}
		fail("frame does not show " + name);
		return null;
	}

	@Test
	public void pageIsParsedWithLibraryScriptsAndHandlers() throws Exception {
		Document doc = page();
		assertEquals("home", doc.name);
		assertEquals(HOME, doc.baseUrl);
		// The entry comes from the page's library; the four variables are set by a library script,
		// the library's document, an inline script and the load handler.
		assertNotNull(doc.library.findEntry("lib", false));
		assertEquals("yes", doc.get("fromLibrary").toStringValue());
		assertEquals("yes", doc.get("libDocument").toStringValue());
		assertEquals("yes", doc.get("inline").toStringValue());
		assertEquals("yes", doc.get("loaded").toStringValue());
		assertTrue(doc.findById("frm") instanceof Frame);
		// The frame has loaded nothing yet, so its library is undefined.
		assertEquals("an empty frame has no library", ScriptValue.undefinedValue, run("frm.library"));
		assertTrue(doc.get("next") instanceof ClipElement);
	}

	@Test
	public void badMarkupIsAParseError() throws Exception {
		try {
			// An unclosed clip element inside clip-doc must fail with DocumentError.
			new ClipParser().parseDocument(new ByteArrayInputStream("<clip-doc><clip></clip-doc>".getBytes()), "x");
			fail();
		} catch (DocumentError expected) {
		}
		try {
			// A well-formed document with a page root must fail as well.
			new ClipParser().parseDocument(new ByteArrayInputStream("<page/>".getBytes()), "x");
			fail();
		} catch (DocumentError expected) {
		}
	}

	@Test
	public void linkLoadsAPageOrAPageIntoItsTargetFrame() throws Exception {
		// intoFrame's action loads inner.mcd into frm, while next's action replaces the whole
		// page.
		Frame frame = (Frame) page().findById("frm");
		((ClipElement) page().findById("intoFrame")).fireAction();
		Document inner = waitForFrame(frame, "inner");
		assertEquals(page(), inner.parentDocument);
		// Element t's parent's parent is the frame, so the inner page hangs under the frame
		// element.
		assertEquals(frame, inner.findById("t").getParentElement().getParentElement());
		((ClipElement) page().findById("next")).fireAction();
		waitForPage("page2");
	}

	@Test
	public void playerOpensClosesReloadsAndGoesHome() throws Exception {
		Frame frame = (Frame) page().findById("frm");
		// A page the server answers slowly: cancel() drops it, and a new load in the frame drops its earlier one.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			try { Thread.sleep(300); } catch (InterruptedException e) { }
			ex.getResponseHeaders().set("Content-Type", "application/vnd.talvirix.mcd");
			byte[] body = "<clip-doc name=\"slow\"/>".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String slow = "http://localhost:" + server.getAddress().getPort() + "/slow.mcd";
		// cancel right after open drops the slow page, so home stays shown.
		run("player.open('" + slow + "'); player.cancel()");
		// The later load of inner.mcd into frm must win over the slow one started just before.
		run("player.open('" + slow + "', 'frm'); player.open('inner.mcd', 'frm')");
		waitForFrame(frame, "inner");
		// Waits well past the 300 ms answers, so a slow page that still got through would show up
		// in the assertions below.
		Thread.sleep(1500);
		server.stop(0);
		assertEquals("home", page().name);
		assertEquals("inner", frame.innerDocument.name);
		run("player.close('frm')");
		assertNull(frame.innerDocument);
		Document home = page();
		// reload builds a new Document with the same name, so the loop waits for the object to
		// change, not the name.
		run("player.reload()");
		for (int i = 0; i < 100 && page() == home; i++) Thread.sleep(50);
		assertTrue(page() != home);
		assertEquals("home", waitForPage("home").name);
		run("player.open('page2.mcd')");
		waitForPage("page2");
		run("player.goHome()");
		waitForPage("home");
		// goHome leaves the history empty.
		assertEquals(0, run("history.length").toInt());
	}

	@Test
	public void historyGoesBackAndClears() throws Exception {
		run("player.open('page2.mcd')");
		waitForPage("page2");
		// Opening a page records one history entry, and back removes it again.
		assertEquals(1, run("history.length").toInt());
		run("history.back()");
		waitForPage("home");
		assertEquals(0, run("history.length").toInt());
		run("player.open('page2.mcd')");
		waitForPage("page2");
		run("history.clear()");
		assertEquals(0, run("history.length").toInt());
	}

	@Test
	public void timelinesTweenAndClipsPlayStopAndGo() throws Exception {
		UiElement box = page().findById("box");
		assertEquals(0, box.explicitX);
		synchronized (Document.LOCK) {
			for (int i = 0; i < 5; i++) page().tick();
		}
		// Five ticks move the box from 0 to 50, 10 per tick; after stop a further tick leaves it
		// there.
		assertEquals(50, box.explicitX);
		run("anim.stop()");
		synchronized (Document.LOCK) {
			page().tick();
		}
		assertEquals(50, box.explicitX);
		run("anim.goto(10)");
		// goto(10) sets frame 10 at once, without a tick, putting the box at 100.
		assertEquals(100, box.explicitX);
		run("anim.play()");
		synchronized (Document.LOCK) {
			page().tick();
		}
		// After goto(10) and play, a single tick brings the box back to 0.
		assertEquals(0, box.explicitX);
		// Adds clip s with keyframes at 0 and +2, a shorter timeline, then detaches it; goto(10)
		// still gives 100.
		run("anim.write('<clip id=\"s\"><keyFrame index=\"0\"/><keyFrame index=\"+2\"/></clip>')");
		synchronized (Document.LOCK) {
			page().findById("s").detach();
		}
		run("anim.goto(10)");
		assertEquals("the longer timeline is kept", 100, box.explicitX);
		run("anim.write('<text id=\"w1\"/>')");
		assertNotNull("write appends", page().findById("box"));
		// Without the flag write appends, so box survives; with true, w1 from the first write is
		// removed while w2 is present.
		run("anim.write('<text id=\"w2\"/>', true)");
		assertNull("write(code, true) replaces", page().findById("w1"));
		assertNotNull(page().findById("w2"));
	}
}
