package unnamed;

/**
 * A resource of the cache path tree, which is also an entry of the eviction list. state is the
 * entry's priority and owner its link into the store.
 */
final class LinkedNode extends PathNode {
	Engine owner;
	/**
	 * A short, so a priority lies between -32768 and 32767.
	 */
	short state;
	LinkedNode next;
	LinkedNode previous;

	LinkedNode(CacheManager root, Utf8Bytes name, NodeDirectory parent, Engine owner) {
		super(root, name, parent);
		this.owner = owner;
	}

	final String getKey() {
		return getPath();
	}
}
