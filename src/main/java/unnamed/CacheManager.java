/*
 * Process-wide cache of downloaded resources kept in a pluggable CacheStore, with in-memory
 * indexes over it: a path tree under root, a table of block FeedEntry records, and a linked list
 * ordered by state that drives eviction. configure must run first; it creates the store and loads
 * context 0. storeResource writes to the store and registerResource then links the new entry into
 * the indexes, while removeNode undoes both. Only one context is current, and switching contexts
 * saves it and drops the indexes through reset.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CacheManager {
	private static CacheManager instance;

	/**
	 * Null until configure runs.
	 */
	public CacheStore store;
	public PropertyMap2 currentContext;
	/**
	 * Maps a block id, which is also the etag of the block's member resources, to its FeedEntry.
	 */
	Hashtable blocks;
	NodeDirectory root;
	/**
	 * Head of the eviction list, which holds only non-block resources in descending state order;
	 * eviction starts here.
	 */
	LinkedNode lruHead;
	private int resourceCount;
	/**
	 * Compared in isValid; reset sets it back to 0.
	 */
	public long headRevision;
	private BlockResource lastQuery;

	/**
	 * 0 for "every" and 1 for "session", as read by configure.
	 */
	int revalidateMode = 0;

	public static synchronized CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}
		return instance;
	}

	static String stripProtocol(String uri) {
		String path = uri;
		int pos;
		if ((pos = uri.indexOf("://")) != -1) {
			path = uri.substring(pos + 3);
		}
		return path;
	}

	private CacheManager() {
		this.root = new NodeDirectory(this, null);
		this.blocks = new Hashtable();
	}

	/**
	 * Mode strings other than these two leave revalidateMode unchanged. The store class defaults
	 * to unnamed.RmsCacheStore and needs a no-argument constructor and must implement CacheStore,
	 * or configure throws IllegalArgumentException. init runs before context 0 is loaded.
	 */
	public final synchronized void configure() {
		AppConfig2 config;
		if ((config = AppConfig2.getInstance()).containsKey("cache.revalidateMode")) {
			String mode = config.getString("cache.revalidateMode").trim().toLowerCase();
			if ("every".equals(mode)) {
				this.revalidateMode = 0;
			} else if ("session".equals(mode)) {
				this.revalidateMode = 1;
			}
		}

		String className = "unnamed.RmsCacheStore";
		Class cls;
		Object impl;

		if (config.containsKey("cache.storeClass")) {
			className = config.getString("cache.storeClass");
		}

		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new IllegalArgumentException(
				"Clase de implementación del almacenamiento de caché \"" + className + "\" no encontrada: " + ex);
		}

		try {
			impl = cls.newInstance();
		} catch (Exception ex) {
			throw new IllegalArgumentException(
				"Error instanciando clase de implementación del almacenamiento de caché \"" + className + "\": " + ex);
		}

		if (!(impl instanceof CacheStore)) {
			throw new IllegalArgumentException(
				"Clase de implementación del almacenamiento de caché no válida: " + className);
		}

		this.store = (CacheStore) impl;
		this.store.init();

		// Failure to load context 0 is swallowed, so configure still succeeds with no current context.
		try {
			this.loadContext(0);
		} catch (Throwable th) {
		}
	}

	public final synchronized PropertyMap2 createContext() {
		return this.store.createContext();
	}

	/**
	 * Returns the current context if its id already matches; otherwise the old one is reset
	 * (and written if modified) before the new one is read.
	 */
	public final synchronized PropertyMap2 loadContext(int contextId) {
		if (this.currentContext != null) {
			if (this.currentContext.contextId == contextId) {
				return this.currentContext;
			}

			this.reset();
		}

		this.currentContext = this.store.loadContext(contextId);
		// Blocks left with no items after the load are removed together with their own block
		// resource. Their ids are collected first because removeEntry changes the table being
		// enumerated.
		Vector deletions = new Vector();

		for (Enumeration feedEnum = this.blocks.elements(); feedEnum.hasMoreElements();) {
			FeedEntry feed;
			if ((feed = (FeedEntry) feedEnum.nextElement()).items.size() == 0) {
				deletions.addElement(feed.entryId);
			}
		}

		if (deletions.size() > 0) {
			for (Enumeration deleteEnum = deletions.elements(); deleteEnum.hasMoreElements();) {
				this.removeEntry((String) deleteEnum.nextElement(), false);
			}
		}

		return this.currentContext;
	}

	public final synchronized void saveContext(PropertyMap2 context) {
		this.store.saveContext(context);
	}

	/**
	 * A current context is reset first, which saves it if modified and drops the indexes, so
	 * nothing in memory refers to the removed context.
	 */
	public final synchronized void removeContext(int contextId) {
		if (this.currentContext != null && this.currentContext.contextId == contextId) {
			this.reset();
		}

		this.store.removeContext(contextId);
	}

	/**
	 * Writes a modified current context, then drops all in-memory indexes; the store itself is reset
	 * but not cleared.
	 */
	public final synchronized void reset() {
		if (this.currentContext == null) {
			return;
		} else {
			if (this.currentContext.modified) {
				this.saveContext(this.currentContext);
			}

			this.store.reset();
			FeedEntry entry;

			for (Enumeration feedEnum = this.blocks.elements(); feedEnum.hasMoreElements();) {
				(entry = (FeedEntry) feedEnum.nextElement()).clear();
			}

			this.blocks.clear();
			this.root.children.clear();
			this.resourceCount = 0;
			this.lruHead = null;
			this.currentContext = null;
			this.headRevision = 0L;
		}
	}

	/**
	 * Serializes the block and stores it at its uri as a block resource, with eviction allowed if
	 * the store is full. If a different object already holds the id, it takes this feed's data, so
	 * references to it stay current.
	 */
	public final synchronized void saveBlock(FeedEntry feed) {
		byte[] bytes;

		try {
			bytes = feed.toBytes();
		} catch (IOException ex) {
			throw rethrow(new CacheException("Error I/O getting block bytes: " + ex, ex));
		}

		this.storeResource(
			feed.uri,
			"application/vnd.talvirix.blk",
			feed.date,
			feed.getTagText(),
			bytes,
			true
		);
		FeedEntry existing;

		if ((existing = (FeedEntry) this.blocks.get(feed.entryId)) == null) {
			this.blocks.put(feed.entryId, feed);
		} else {
			if (existing != feed) {
				existing.copyFrom(feed);
			}
		}
	}

	public final synchronized void removeEntry(String entryId, boolean removeResources) {
		FeedEntry feed;
		if ((feed = (FeedEntry) this.blocks.get(entryId)) == null) {
			return;
		} else {
			LinkedNode node;

			if (removeResources) {
				// removeNode drops each item from feed.items, so the items are taken from the end.
				for (int i = feed.items.size() - 1; i >= 0; i--) {
					this.removeNode(node = (LinkedNode) feed.items.elementAt(i));
				}
			}

			// The block's own stored record is removed whether or not its items were; an unknown
			// id does nothing.
			this.removeResource(feed.uri);
			this.blocks.remove(entryId);
			feed.clear();
		}
	}

	public final FeedEntry findBlock(String entryId) {
		return (FeedEntry) this.blocks.get(entryId);
	}

	/**
	 * A cached block is served without revalidation when its revision is the server's head
	 * revision, or when it was already validated in this session.
	 */
	final synchronized boolean isValid(FeedEntry feed) {
		long revision = feed.getTagValue();
		// && binds before ||, so a revision of 0 never matches headRevision, which reset sets to
		// 0; only the validated flag can then make the block valid.
		return revision != 0 && revision == this.headRevision || feed.validated;
	}

	/**
	 * Matches on uri rather than id and returns the first hit in table order; not synchronized.
	 */
	final FeedEntry findBlockByName(String name) {
		for (Enumeration feedEnum = this.blocks.elements(); feedEnum.hasMoreElements();) {
			FeedEntry feed;
			if (name.equals((feed = (FeedEntry) feedEnum.nextElement()).uri)) {
				return feed;
			}
		}

		return null;
	}

	/**
	 * A previous query that is still alive is cancelled, with errors ignored, before the new one
	 * replaces it.
	 */
	public final synchronized BlockResource createQuery(String identifier, LoadListener listener) {
		if (this.lastQuery != null && this.lastQuery.isAlive()) {
			try {
				this.lastQuery.cancel();
			} catch (Exception ex) {
			}
		}

		this.lastQuery = new BlockResource(identifier, listener);
		return this.lastQuery;
	}

	public final synchronized CacheEntry storeResource(String uri, String contentType, String date, String etag, byte[] data, boolean allowFlush) {
		// Replacing a uri removes the old entry first, so its bytes are freed before the put.
		if (this.exists(uri)) {
			this.removeResource(uri);
		}

		CacheEntry entry = new CacheEntry(uri, contentType, date, etag, data);
		short version = entry.getVersion();
		int serializedLength = entry.serializedLength();
		Engine engine = null;
		int attempts = 0;

		do {
			try {
				engine = this.store.putResource(entry);
			} catch (CacheException ex) {
				if (ex.errorCode != 1 || !allowFlush) {
					throw rethrow(ex);
				}

				// attempts counts eviction rounds: 0 and 1 pass and 2 throws, so at most three
				// puts are tried.
				if (attempts++ >= 2) {
					throw rethrow(ex);
				}

				// Store is full: evict entries from the head of the list, skipping those
				// of the new entry's own block, until enough bytes are freed, then retry.
				String blockKey = entry.getEtag();
				FeedEntry matchingFeed = null;
				if (blockKey != null) {
					matchingFeed = (FeedEntry) this.blocks.get(blockKey);
				}

				LinkedNode node = this.lruHead;
				LinkedNode next;
				int freedBytes = 0;

				// Evicts only nodes whose state is at least the new entry's version and stops at
				// the first lower one. E.g. needing 500 bytes when the head nodes free 200 and
				// then 400 removes both, freeing 600.
				for (; node != null && freedBytes < serializedLength && node.state >= version; node = next) {
					// Read before removeNode unlinks the node and clears its links.
					next = node.next;
					if (matchingFeed != null && matchingFeed.items.contains(node)) {
						continue;
					}

					CacheEntry removed = this.removeNode(node);
					freedBytes += removed.serializedLength();
				}

				// Not enough was freed, so the original store-full error is thrown.
				if (freedBytes < serializedLength) {
					throw rethrow(ex);
				}
			}
		} while (engine == null);

		// The entry is indexed only after the store has accepted it.
		this.registerResource(entry, engine);
		return entry;
	}

	/**
	 * Only leaf nodes yield an entry; directories and unknown uris give null. Reading a non-block
	 * resource moves it to the end of its state group, farther from where eviction starts.
	 */
	public final synchronized CacheEntry getResource(String uri) {
		PathNode node;
		CacheEntry entry = null;
		if ((node = this.findNode(uri)) instanceof LinkedNode) {
			LinkedNode linkedNode = (LinkedNode) node;
			entry = this.store.readResource(linkedNode.owner);
			if (!"application/vnd.talvirix.blk".equals(entry.type)) {
				this.insertLru(linkedNode);
			}
		}

		return entry;
	}

	public final synchronized String[] listDirectory(String uri) {
		PathNode node;
		// Null when the uri is missing or names a leaf. Names come in table order.
		if (!((node = this.findNode(uri)) instanceof NodeDirectory)) {
			return null;
		}

		NodeDirectory dir = (NodeDirectory) node;
		int index = 0;

		String[] names = new String[dir.children.size()];
		for (Enumeration childEnum = dir.children.keys(); childEnum.hasMoreElements();) {
			Utf8Bytes key = (Utf8Bytes) childEnum.nextElement();
			PathNode child = (PathNode) dir.children.get(key);
			names[index] = child.appendPath(new StringBuffer(), dir).toString();

			++index;
		}

		return names;
	}

	/**
	 * True for directories as well as for resources.
	 */
	public final synchronized boolean exists(String uri) {
		return this.findNode(uri) != null;
	}

	/**
	 * For a directory the whole subtree is removed and null is returned, as for a missing uri.
	 */
	public final synchronized CacheEntry removeResource(String uri) {
		PathNode node;
		if ((node = this.findNode(uri)) == null) {
			return null;
		}

		return this.removeNode(node);
	}

	final PathNode findNode(String uri) {
		return this.root.lookup(stripProtocol(uri));
	}

	/**
	 * For a leaf, fetches its entry, detaches the node, updates the count and eviction list, and
	 * drops it from its block's items. A completed block is marked incomplete and rewritten
	 * through saveBlock, which re-enters storeResource. A directory removes its children
	 * recursively. The removed node is reset in both cases.
	 */
	private CacheEntry removeNode(PathNode node) {
		CacheEntry entry = null;
		if (node instanceof LinkedNode) {
			LinkedNode linkedNode = (LinkedNode) node;
			entry = this.store.fetchResource(linkedNode.owner);
			linkedNode.detach();
			--this.resourceCount;
			this.unlinkLru(linkedNode);
			String blockKey;
			if (entry != null && (blockKey = entry.getEtag()) != null) {
				FeedEntry feed;
				if ((feed = this.findBlock(blockKey)) != null) {
					feed.items.removeElement(linkedNode);
					if (feed.completed) {
						feed.completed = false;
						this.saveBlock(feed);
					}
				}
			}
		} else if (node instanceof NodeDirectory) {
			NodeDirectory dirNode = (NodeDirectory) node;

			for (Enumeration childEnum = dirNode.children.elements(); childEnum.hasMoreElements();) {
				this.removeNode((PathNode) childEnum.nextElement());
			}

			dirNode.detach();
		}

		node.reset();
		return entry;
	}

	/**
	 * Clears the indexes and the store but keeps the current context and headRevision.
	 */
	public final synchronized void clearCache() {
		this.lruHead = null;
		this.root.clearChildren();
		this.resourceCount = 0;

		for (Enumeration feedEnum = this.blocks.elements(); feedEnum.hasMoreElements();) {
			FeedEntry feed;
			(feed = (FeedEntry) feedEnum.nextElement()).clear();
		}

		this.blocks.clear();
		this.store.clear();
	}

	/**
	 * A current context is saved if modified and the indexes are dropped before the store is
	 * flushed.
	 */
	public final synchronized void flush() {
		if (this.currentContext != null) {
			this.reset();
		}

		this.store.flushStore();
	}

	/**
	 * Block resources get a path node but no state and no place in the eviction list, so
	 * storeResource's eviction never reaches them. A non-empty etag adds the node to that block's
	 * items and creates the FeedEntry if needed.
	 */
	private void registerResource(CacheEntry entry, Engine engine) {
		String pathKey = stripProtocol(entry.uri);
		LinkedNode linkedNode = this.root.createEntry(pathKey, engine);
		++this.resourceCount;
		if (!"application/vnd.talvirix.blk".equals(entry.type)) {
			linkedNode.state = entry.getVersion();
			this.insertLru(linkedNode);
		}

		String blockKey;
		if ((blockKey = entry.getEtag()) != null && blockKey.length() > 0) {
			FeedEntry feed;
			if ((feed = this.findBlock(blockKey)) == null) {
				this.blocks.put(blockKey, feed = new FeedEntry(blockKey));
			}

			feed.items.addElement(linkedNode);
		}
	}

	final void addResource(CacheEntry entry, Engine engine) throws IOException {
		// A block resource is parsed into a FeedEntry first. If the id is already indexed, the
		// existing object is kept and takes the parsed data.
		if ("application/vnd.talvirix.blk".equals(entry.type)) {
			FeedEntry feed = new FeedEntry(entry);
			FeedEntry existing;
			if ((existing = this.findBlock(feed.entryId)) == null) {
				this.blocks.put(feed.entryId, feed);
			} else {
				existing.copyFrom(feed);
			}
		}

		this.registerResource(entry, engine);
	}

	// Keeps the list ordered by descending state; equal states keep insertion order.
	private void insertLru(LinkedNode node) {
		// Unlinking first lets a node already in the list be moved without leaving stale links.
		this.unlinkLru(node);
		if (this.lruHead == null) {
			this.lruHead = node;
			return;
		}

		LinkedNode predecessor = null;
		LinkedNode current = this.lruHead;

		// Skips every node whose state is at least the new one's, so with states 5, 3, 3, 1 a node
		// of state 3 lands between the second 3 and the 1.
		while (current != null && current.state >= node.state) {
			predecessor = current;
			current = current.next;
		}

		if (predecessor != null) {
			predecessor.next = node;
		}

		node.previous = predecessor;
		if (current != null) {
			current.previous = node;
		}

		node.next = current;
		if (node.previous == null) {
			this.lruHead = node;
		}
	}

	/**
	 * A node that is not in the list, with null links and not the head, is left as it is.
	 */
	private void unlinkLru(LinkedNode node) {
		if (node.previous != null) {
			node.previous.next = node.next;
		}

		if (node.next != null) {
			node.next.previous = node.previous;
		}

		if (this.lruHead == node) {
			this.lruHead = node.next;
		}

		node.previous = null;
		node.next = null;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
