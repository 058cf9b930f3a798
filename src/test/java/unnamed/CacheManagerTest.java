package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.ContentServer;

public class CacheManagerTest {
	private final CacheManager cache = CacheManager.getInstance();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private PlayerFixture phone;

	@Before
	public void freshPhone() {
		start(0, null);
	}

	@After
	public void stop() throws Exception {
		// The setting lives on a shared singleton, so it is removed after each test; otherwise it
		// would cap the cache of later tests.
		AppConfig2.getInstance().remove("cache.maxStorageSize");
		if (phone != null) {
			phone.stop();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/** A new RMS with an overall quota, a cache.maxStorageSize if given, and the cache started on it. */
	private void start(int quota, String maxStorageSize) {
		// configure runs last so it reads the new RMS and the maxStorageSize just set.
		cache.reset();
		RmsFixture.install(quota);
		if (maxStorageSize != null) {
			AppConfig2.getInstance().put("cache.maxStorageSize", maxStorageSize);
		}
		cache.configure();
	}

	private void store(String uri, String tag, int size) {
		cache.storeResource(uri, "text/plain", "Mon, 01 Jan 2024 00:00:00 GMT", tag, data(uri, size), true);
	}

	private static byte[] data(String uri, int size) {
		byte[] b = new byte[size];
		// Every byte is the URI's hash, so data served under the wrong URI will usually fail
		// assertServed.
		Arrays.fill(b, (byte) uri.hashCode());
		return b;
	}

	private void assertServed(String uri, int size) {
		assertArrayEquals(uri, data(uri, size), cache.getResource(uri).data);
	}

	private static boolean storeExists(String name) {
		return Arrays.asList(RecordStore.listRecordStores()).contains(name);
	}

	private static ContentLoader load(String url) {
		ContentLoader loader = LoaderConfig.newRequest(url);
		loader.start();
		return loader;
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void pageOverHttpIsStoredServedOfflineAndRevalidated() throws Exception {
		File site = folder.newFolder("site");
		File dir = new File(site, "s");
		dir.mkdir();
		File page = new File(dir, "page.txt");
		write(page, "hello");
		// The time is cut to whole seconds and set an hour back, since HTTP dates carry whole
		// seconds. The revision is compared with time / 1000.
		long time = (System.currentTimeMillis() / 1000 - 3600) * 1000;
		page.setLastModified(time);
		// The page, its directory and the site share one time, so the revision is time / 1000
		// whichever of them it comes from.
		dir.setLastModified(time);
		site.setLastModified(time);
		server = ContentServer.start(site, 0);
		String base = "http://localhost:" + server.getAddress().getPort() + "/s/";
		assertEquals(200, load(base + "page.txt").getResponseCode());
		assertArrayEquals("hello".getBytes("UTF-8"), cache.getResource(base + "page.txt").data);

		// The page's block gives it the site's revision.
		BlockResource block = cache.createQuery(base + "s.blk", null);
		block.start();
		while (block.isAlive()) {
			Thread.sleep(10);
		}
		assertEquals(time / 1000, cache.getResource(base + "page.txt").getRevision());

		// Next start: the copy is revalidated (If-Modified-Since, x-talvirix-revision) ...
		cache.flush();
		cache.configure();
		ContentLoader revalidated = load(base + "page.txt");
		assertEquals(304, revalidated.getResponseCode());
		assertEquals("hello", revalidated.getResult());

		server.stop(0);
		// ... and, now that it is known to be the head revision, served from RMS with no server.
		ContentLoader offline = load(base + "page.txt");
		// Response code 0: the page was answered from RMS with no HTTP exchange.
		assertEquals(0, offline.getResponseCode());
		assertEquals("hello", offline.getResult());

		// Next start, the page changed: the fresh 200 replaces the cached copy.
		write(page, "changed");
		cache.flush();
		cache.configure();
		// The server restarts on the same port so the cached URLs, which contain the port, still
		// match.
		server = ContentServer.start(site, server.getAddress().getPort());
		assertEquals(200, load(base + "page.txt").getResponseCode());
		assertArrayEquals("changed".getBytes("UTF-8"), cache.getResource(base + "page.txt").data);
	}

	/** The MIDlet started on a one-page site of the content server; returns the page, which it caches. */
	private String startPlayer() throws Exception {
		File site = folder.newFolder("site");
		write(new File(site, "p.mcd"), "<clip-doc name=\"p\"/>");
		server = ContentServer.start(site, 0);
		Hashtable jad = new Hashtable();
		jad.put("homeURL", "http://localhost:" + server.getAddress().getPort() + "/p.mcd");
		cache.reset();
		phone = PlayerFixture.start(jad);
		assertNotNull(phone.waitForPage("p"));
		return (String) jad.get("homeURL");
	}

	@Test
	public void reloadDropsCachedCopy() throws Exception {
		String url = startPlayer();
		// With the server stopped, exists can only be answered from the cache.
		server.stop(0);
		assertTrue(cache.exists(url));
		phone.run("player.reload()");
		assertFalse(cache.exists(url));
	}

	@Test
	public void scriptCacheClearsRemovesAndLists() throws Exception {
		String url = startPlayer();
		String dir = url.substring(0, url.lastIndexOf('/') + 1);
		store(dir + "x.txt", null, 10);
		// Two entries: the player's page and x.txt.
		assertEquals("2", phone.run("cache.list('" + dir + "').length").toStringValue());
		assertEquals("false:x.txt", phone.run("cache.remove('" + url + "');"
				+ " cache.exists('" + url + "') + ':' + cache.list('" + dir + "')").toStringValue());
		assertServed(dir + "x.txt", 10);
		assertEquals("false", phone.run("cache.clear(); cache.exists('" + dir + "x.txt')").toStringValue());
	}

	@Test
	public void flushKeepsIndexAndNextStartReadsIt() throws Exception {
		cache.saveBlock(new FeedEntry("b1", "http://h/site.blk", "Mon, 01 Jan 2024 00:00:00 GMT", "b1!1^7", "next.blk", true));
		store("http://h/page.mcd", "b1!1^7", 600);
		store("http://h/other.txt", null, 20);
		cache.flush();
		assertTrue(storeExists("ctx0.idx"));

		cache.configure();
		assertServed("http://h/page.mcd", 600);
		assertServed("http://h/other.txt", 20);
		FeedEntry block = cache.findBlock("b1");
		assertEquals(7, block.getTagValue());
		// The tag text is the block's etag on revalidation and when it is saved again.
		assertEquals(7, new ModuleSpec(block.getTagText()).size);
		assertEquals("next.blk", block.nextUrl);
		assertTrue(block.completed);

		// A change on disk makes the saved index stale: it is dropped at once.
		cache.removeResource("http://h/other.txt");
		// Any change to the entries deletes the saved index at once, so a stale index is never
		// read.
		assertFalse(storeExists("ctx0.idx"));

		// With no index the next start finds the entries by reading the record stores.
		cache.flush();
		// Without the index, configure rebuilds the entries from the record stores.
		RecordStore.deleteRecordStore("ctx0.idx");
		cache.configure();
		assertServed("http://h/page.mcd", 600);
		assertFalse(cache.exists("http://h/other.txt"));
		assertEquals("next.blk", cache.findBlock("b1").nextUrl);

		// A cut index is read as far as it goes, then the record stores are read instead.
		cache.flush();
		RecordStore idx = RecordStore.openRecordStore("ctx0.idx", false);
		byte[] bytes = idx.getRecord(1);
		// Cuts the last 3 bytes off the index record.
		idx.setRecord(1, bytes, 0, bytes.length - 3);
		idx.closeRecordStore();
		cache.configure();
		assertServed("http://h/page.mcd", 600);
		assertEquals("next.blk", cache.findBlock("b1").nextUrl);
	}

	@Test
	public void sessionRevalidationIsKept() {
		AppConfig2.getInstance().put("cache.revalidateMode", "session");
		cache.reset();
		cache.configure();
		// The setting is removed before the check, so the mode must have been read and kept by
		// configure.
		AppConfig2.getInstance().remove("cache.revalidateMode");
		assertEquals(1, cache.revalidateMode);
	}

	@Test
	public void removeEntryRemovesEveryItem() {
		cache.saveBlock(new FeedEntry("b1", "http://h/site.blk", "Mon, 01 Jan 2024 00:00:00 GMT", "b1!1^7", null, true));
		store("http://h/p1", "b1!1^7", 10);
		store("http://h/p2", "b1!1^7", 10);
		store("http://h/p3", "b1!1^7", 10);
		cache.removeEntry("b1", true);
		assertFalse(cache.exists("http://h/p1") || cache.exists("http://h/p2") || cache.exists("http://h/p3"));
		assertFalse(cache.exists("http://h/site.blk"));
	}

	@Test
	public void weakCacheReplacesAndClears() {
		WeakCache weak = new WeakCache();
		String a = "a", b = "b";
		weak.put("k", a);
		// put returns the value it replaced.
		assertEquals(a, weak.put("k", b));
		assertEquals(b, weak.get("k"));
		weak.clear();
		weak.put("k", a);
		assertEquals(a, weak.get("k"));
	}

	/** Clearing and removing context 1 leave context 10 alone. */
	@Test
	public void contextOneLeavesContextTen() {
		cache.loadContext(10);
		store("http://h/ten", null, 10);
		cache.loadContext(1);
		cache.clearCache();
		cache.removeContext(1);
		cache.loadContext(10);
		assertServed("http://h/ten", 10);
	}

	/** The highest priority number goes first, then the least recently used; lower numbers stay. */
	@Test
	public void evictionOrder() {
		start(0, "500");
		store("http://h/a", "!2", 100);
		store("http://h/b", "!1", 100);
		store("http://h/c", "!1", 100);
		// Reading b makes c the least recently used of the !1 entries.
		cache.getResource("http://h/b");

		// d needs room. a, the only !2 entry, goes first even though it was not the least recently
		// used.
		store("http://h/d", "!1", 100);
		assertFalse(cache.exists("http://h/a"));
		store("http://h/e", "!1", 100);
		assertFalse(cache.exists("http://h/c"));
		assertTrue(cache.exists("http://h/b"));
		try {
			// Only !1 entries are left, and none is evicted for a !2 entry, so the store fails.
			store("http://h/f", "!2", 100);
			fail("entries of a lower priority number were evicted");
		} catch (CacheException expected) {
		}
		assertServed("http://h/b", 100);
		assertServed("http://h/d", 100);
		assertServed("http://h/e", 100);
	}

	/** Free records are compacted away when the RMS has no room for a new record size. */
	@Test
	public void compactsFreeRecords() {
		// After q2 and q4 are removed, 800 bytes are free, but in two 400-byte records, neither of
		// which holds 900 bytes. big fits only once the free records are compacted.
		start(2900, null);
		for (int i = 1; i <= 4; i++) {
			store("http://h/q" + i, null, 400);
		}
		cache.removeResource("http://h/q2");
		cache.removeResource("http://h/q4");
		store("http://h/big", null, 900);
		assertServed("http://h/q1", 400);
		assertServed("http://h/q3", 400);
		assertServed("http://h/big", 900);
	}
}
