package unnamed;

/**
 * Base for cached items; clearing the dirty flag also asks the owner canvas to repaint.
 */
public abstract class CacheItem {
	String key;
	boolean dirty;
	String[] tags;
	int useCount;
	long lastAccess;
	final PlayerCanvas owner;

	CacheItem(PlayerCanvas owner, String key) {
		this.owner = owner;
		this.dirty = false;
		this.useCount = 0;
		this.key = key;
	}

	void markClean() {
		this.dirty = false;
		this.owner.requestRepaint();
	}

	abstract void evict(int newCount);
}
