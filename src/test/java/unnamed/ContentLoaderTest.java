/*
 * Drives the loader end to end against an HttpServer on a free loopback port. The server's one
 * context looks each request path up in the static pages map, so each test first registers
 * handlers for its own paths and then loads them through LoaderConfig. Most tests assert right
 * after start returns, so they rely on those loads being finished by then. Listened requests run
 * on their own, and those tests wait on a counter or a lock instead. The last tests check URL
 * resolution, setting lookup and the properties parser without the server.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The loader's jobs through LoaderConfig and ContentLoader, against an HTTP server on localhost.
 */
public class ContentLoaderTest {
	/**
	 * Answers one request path; it may throw any exception, and the context rethrows it wrapped in
	 * an IOException.
	 */
	interface Page {
		void serve(HttpExchange ex) throws Exception;
	}

	/**
	 * Handlers keyed by the request path without its query. The map is shared by every test and
	 * never cleared, so each test uses paths of its own.
	 */
	static final Map<String, Page> pages = new HashMap<String, Page>();
	static HttpServer server;
	static String base;
	/**
	 * Counts requests to /flaky.txt across the whole run; the server thread changes it and the
	 * test thread reads it.
	 */
	static int flakyCalls;

	@BeforeClass
	public static void setUp() throws Exception {
		RmsFixture.install(0);
		AppConfig2.getInstance().midlet = new MIDlet() {
			protected void startApp() {}
			protected void pauseApp() {}
			protected void destroyApp(boolean unconditional) {}
		};
		CacheManager.getInstance().configure();
		// Port 0 lets the system pick a free port, which is read back below to build base; backlog
		// 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			try {
				Page page = pages.get(ex.getRequestURI().getPath());
				// Any path without a handler gets a 404 with an empty body, which
				// notFoundIsAnError relies on.
				if (page == null) send(ex, 404, null, "");
				else page.serve(ex);
			} catch (Exception e) {
				// HttpHandler.handle may only throw IOException, so checked exceptions from a page
				// are wrapped.
				throw new IOException(e);
			} finally {
				// Closing in finally ends the exchange even when a page sends no headers, as the
				// first /flaky.txt calls do, so the client sees its connection end without an
				// answer.
				ex.close();
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	/**
	 * A body is either raw bytes or a String sent as UTF-8. An empty body is announced as length
	 * -1, which HttpExchange takes as no body; 0 would mean chunked output of unknown length.
	 */
	static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
		byte[] b = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes("UTF-8");
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
	}

	static ContentLoader load(String url) {
		ContentLoader loader = LoaderConfig.newRequest(url);
		loader.start();
		return loader;
	}

	@Test
	public void loadsPageFromJar() throws IOException {
		// Reads config.properties from the classpath; it must contain the player.backgroundColor
		// key that settingsComeFromConfigFileAndJad also uses.
		ContentLoader loader = load("resource:///config.properties");
		assertEquals(ContentLoader.STATE_COMPLETED, loader.getState());
		assertTrue(new String((byte[]) loader.getResult()).indexOf("player.backgroundColor") >= 0);
		assertEquals(100, loader.getPercent());
		// At the end of its content the buffered stream has nothing left to give or skip.
		BufferedInput in = new BufferedInput(new ContentLoader("resource:///x"), new ByteArrayInputStream("ab".getBytes()));
		// readAll drains both bytes of "ab", so available and skip must then report 0.
		assertEquals(2, UrlResolver.readAll(in).length);
		assertEquals(0, in.available());
		assertEquals(0, in.skip(1));
	}

	@Test
	public void getFollowsRedirectWithHeadersAndCookie() {
		// The 302 carries the cookie, so the loader must store it before following Location.
		pages.put("/login", ex -> {
			ex.getResponseHeaders().set("Set-Cookie", "sid=42");
			ex.getResponseHeaders().set("Location", base + "home.txt");
			send(ex, 302, null, "");
		});
		pages.put("/home.txt", ex -> {
			ex.getResponseHeaders().set("x-talvirix-tag", "home!1^2");
			// The body echoes two request headers, so the result shows what was sent after the
			// redirect: "es sid=42" means the header set before start and the stored cookie both
			// went out.
			send(ex, 200, "text/plain", ex.getRequestHeaders().getFirst("X-Lang") + " "
					+ ex.getRequestHeaders().getFirst("Cookie"));
		});
		// newRequest does not start the load, which leaves room to set headers before start.
		ContentLoader loader = LoaderConfig.newRequest(base + "login");
		loader.setRequestHeader("X-Lang", "es");
		loader.start();
		// getUrl reports where the redirect ended, not the requested URL.
		assertEquals(base + "home.txt", loader.getUrl());
		assertEquals("home!1^2", loader.etag);
		// The cookie was set by the redirect's response and is sent to the same origin.
		assertEquals("es sid=42", loader.getResult());
		// Another host does not get it.
		assertEquals("null null", load(base.replace("localhost", "127.0.0.1") + "home.txt").getResult());
		// A redirection loop ends after httpMaxReconnections redirections.
		final int[] loops = new int[1];
		// Each request counts and redirects back to itself, so only the loader's limit ends it.
		pages.put("/loop", ex -> {
			loops[0]++;
			ex.getResponseHeaders().set("Location", base + "loop");
			send(ex, 302, null, "");
		});
		assertEquals(ContentLoader.STATE_ERROR, load(base + "loop").getState());
		// The first request plus httpMaxReconnections redirections make httpMaxReconnections + 1
		// requests in all; with a limit of 3 that is 4.
		assertEquals(LoaderConfig.httpMaxReconnections + 1, loops[0]);
	}

	@Test
	public void postSendsBodyAndLength() {
		// Echoes the method, the Content-Length header and the body; "a=1" is 3 bytes, so "POST 3
		// a=1" is expected.
		pages.put("/post", ex -> send(ex, 200, "text/plain", ex.getRequestMethod() + " "
				+ ex.getRequestHeaders().getFirst("Content-Length") + " "
				+ new String(UrlResolver.readAll(ex.getRequestBody()), "UTF-8")));
		ContentLoader loader = LoaderConfig.newRequest(base + "post");
		// Passing data makes the request a POST with that body.
		loader.startWithData("a=1".getBytes());
		assertEquals("POST 3 a=1", loader.getResult());
	}

	@Test
	public void retriesFailedConnections() throws Exception {
		pages.put("/flaky.txt", ex -> {
			// The first two requests are dropped without an answer.
			if (++flakyCalls > 2) send(ex, 200, "text/plain", "ok");
		});
		ContentLoader loader = load(base + "flaky.txt");
		assertEquals("ok", loader.getResult());
		// The third request is the first one answered, so at least 3 were made; more are allowed.
		assertTrue(flakyCalls >= 3);
		// A cancel while the loader waits to retry ends the retries, and the load stays canceled.
		final int[] drops = new int[1];
		// This page never answers, so every attempt is dropped and counted.
		pages.put("/dropped.txt", ex -> drops[0]++);
		// A listened request, whose load the test sees start by polling drops from its own thread;
		// the listener does nothing.
		ContentLoader canceled = LoaderConfig.newListenedRequest(base + "dropped.txt", l -> { });
		canceled.start();
		while (drops[0] == 0) Thread.sleep(10);
		// Gives the loader time to see the drop and begin waiting before its retry, so that the
		// cancel lands during the wait.
		Thread.sleep(100);
		canceled.cancel();
		// Long enough for a retry that was not stopped to have been sent; at most 2 drops allows
		// one retry that began before the cancel.
		Thread.sleep(1500);
		assertEquals(ContentLoader.STATE_CANCELED, canceled.getState());
		assertTrue(drops[0] <= 2);
	}

	@Test(timeout = 10000)
	public void timesOutSlowServer() throws Exception {
		pages.put("/slow", ex -> {
			// Sleeps 1500 ms, far past the 200 ms time-outs set below.
			Thread.sleep(1500);
			send(ex, 200, "text/plain", "late");
		});
		final Object lock = new Object();
		// Notifies only once the state is error, waking the wait below.
		ContentLoader loader = LoaderConfig.newListenedRequest(base + "slow", l -> {
			if (l.getState() == ContentLoader.STATE_ERROR) synchronized (lock) { lock.notify(); }
		});
		loader.setTimeout(200);
		// start runs inside the monitor, and the listener must take the same monitor to notify, so
		// the notify cannot come before wait releases it.
		synchronized (lock) {
			loader.start();
			// Bounded at 5000 ms so that a missing notify fails the assertions instead of hanging;
			// the test as a whole has 10000 ms.
			lock.wait(5000);
		}
		assertEquals(ContentLoader.STATE_ERROR, loader.getState());
		assertEquals(ContentLoader.ERROR_TIME_OUT, ((ScriptIOException) loader.getError()).errorCode);
		// A synchronous load holds its monitor, so the time-out cannot stop it, but must not hang it.
		ContentLoader sync = LoaderConfig.newRequest(base + "slow");
		sync.setTimeout(200);
		sync.start();
		assertEquals("late", sync.getResult());
	}

	@Test
	public void notFoundIsAnError() {
		ContentLoader loader = load(base + "missing.txt");
		assertEquals(ContentLoader.STATE_ERROR, loader.getState());
		// The 404 must surface as a ScriptIOException whose errorCode is 2.
		assertEquals(2, ((ScriptIOException) loader.getError()).errorCode);
	}

	@Test
	public void gzipContentIsInflated() throws Exception {
		// Gzips "plain text" once; both pages below send these bytes with Content-Encoding gzip.
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(zipped);
		gz.write("plain text".getBytes());
		gz.close();
		pages.put("/zipped", ex -> {
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			send(ex, 200, "text/plain", zipped.toByteArray());
		});
		assertEquals("plain text", load(base + "zipped").getResult());
		pages.put("/zipped.bin", ex -> {
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			send(ex, 200, "application/octet-stream", zipped.toByteArray());
		});
		// For an octet-stream type the result is a byte array, still inflated.
		assertArrayEquals("plain text".getBytes(), (byte[]) load(base + "zipped.bin").getResult());
		// A redirection's own type is not the content's.
		pages.put("/moved", ex -> {
			ex.getResponseHeaders().set("Location", base + "zipped");
			send(ex, 302, "application/octet-stream", "Moved");
		});
		ContentLoader moved = load(base + "moved");
		assertEquals("text/plain", moved.getContentType());
		assertEquals("plain text", moved.getResult());
		// A failed write of the deflated data reaches the caller of close.
		OutputStream full = new OutputStream() {
			public void write(int b) throws IOException { throw new IOException("full"); }
		};
		try {
			new DeflateOutputStream(full, -1).close();
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void multipartMediaStreamsItsParts() throws Exception {
		// The document lists three parts with a part size of 3, the middle one with an empty src;
		// parts resolve against clip.mpr's URL. Reading the stream gives "abc" then "de", so
		// "abcde" shows the empty part adds no bytes.
		pages.put("/clip.mpr", ex -> send(ex, 200, null, "<mpr content-type=\"audio/amr\" partSize=\"3\">"
				+ "<part src=\"parts/1.bin\"/><part src=\"\"/><part src=\"parts/2.bin\"/></mpr>"));
		pages.put("/parts/1.bin", ex -> send(ex, 200, "application/octet-stream", "abc"));
		pages.put("/parts/2.bin", ex -> send(ex, 200, "application/octet-stream", "de"));
		PartStream parts = (PartStream) load(base + "clip.mpr").getResult();
		assertEquals("audio/amr", parts.contentType);
		assertEquals("abcde", new String(UrlResolver.readAll(parts)));
	}

	@Test
	public void handlerIsChosenByTypeThenExtension() {
		// /doc.txt has no Content-Type, so its .txt extension picks the text handler. /doc has no
		// extension but a text/html type with a charset parameter, and /doc.bin's octet-stream
		// gives raw bytes.
		pages.put("/doc.txt", ex -> send(ex, 200, null, "by extension"));
		pages.put("/doc", ex -> send(ex, 200, "text/html; charset=UTF-8", "by type"));
		pages.put("/doc.bin", ex -> send(ex, 200, "application/octet-stream", "raw"));
		assertEquals("by extension", load(base + "doc.txt").getResult());
		assertEquals("by type", load(base + "doc").getResult());
		assertArrayEquals("raw".getBytes(), (byte[]) load(base + "doc.bin").getResult());
	}

	@Test
	public void settingsComeFromConfigFileAndJad() {
		AppConfig2 config = AppConfig2.getInstance();
		// getString prefers the JAD over the file.
		RmsFixture.appProperties.put("player.backgroundColor", "#000000");
		try {
			assertEquals("#000000", config.getString("player.backgroundColor"));
			assertEquals("#ffffff", config.getProperty("player.backgroundColor"));
		} finally {
			RmsFixture.appProperties.remove("player.backgroundColor");
		}
		// A key in neither source gives null, not an empty string.
		assertNull(config.getString("no.such.key"));
	}

	@Test
	public void urlsResolveAgainstTheirBase() {
		assertEquals("resource:///end.mcd", UrlResolver.resolve("end.mcd", "resource:///intro.mcd"));
		// Against /a/b/d.mcd the directory is /a/b/; ".." climbs to /a/, "x/" adds x, "./" is
		// dropped, and the query is kept, giving /a/x/c.mcd?x=1.
		assertEquals("http://h/a/x/c.mcd?x=1", UrlResolver.resolve("../x/./c.mcd?x=1", "http://h/a/b/d.mcd"));
		assertEquals("http://h/top", UrlResolver.resolve("/top", "http://h/a/b"));
		// A URL with its own scheme is returned unchanged; with a null base the relative URL is
		// returned as given.
		assertEquals("sms:123", UrlResolver.resolve("sms:123", "http://h/"));
		assertEquals("page.mcd", UrlResolver.resolve("page.mcd", null));
		// normalize keeps everything up to and including the last slash.
		assertEquals("http://h/a/", UrlResolver.normalize("http://h/a/main.blk"));
		assertEquals("gzip", UrlResolver.extractCharset("text/plain; charset=utf-8;encoding=gzip"));
		// The space becomes %20 and é its two UTF-8 bytes %C3%A9, while '/', '?' and '=' are kept.
		assertEquals("a%20b/%C3%A9?q=1", UrlResolver.encodeUri("a b/\u00e9?q=1"));
	}

	@Test
	public void propertiesFormatIsParsed() throws IOException {
		PropertyTable t = new PropertyTable();
		t.load(new ByteArrayInputStream(("# comment\n! other\n a = 1 \nb:two\\\n   lines\nc\\=d  x\\u0041\\ty\n"
				+ "e\n").getBytes("ISO-8859-1")));
		assertEquals("1 ", t.getProperty("a"));
		assertEquals("twolines", t.getProperty("b"));
		assertEquals("xA\ty", t.getProperty("c=d"));
		assertEquals("", t.getProperty("e"));
		assertEquals(4, t.size());
	}
}
