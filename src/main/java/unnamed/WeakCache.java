/*
 * Maps keys to values through weak references, so a cached value can be collected once nothing
 * else refers to it. Cleared entries are dropped lazily on reads and on each put. Every public
 * method is synchronized on the cache.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;

public final class WeakCache {
	private Hashtable table;

	public WeakCache() {
		super();

		this.table = new Hashtable();
	}

	public final synchronized Object get(final Object key) {
		Object value = null;
		WeakReference weakReference;

		if ((weakReference = (WeakReference) this.table.get(key)) != null) {
			// A collected value reads as a miss, and its stale entry is removed at that point.
			if ((value = weakReference.get()) == null) {
				this.table.remove(key);
			}
		}

		return value;
	}

	public final synchronized Object put(final Object key, final Object value) {
		Object old = null;
		WeakReference weakReference;

		// When the key exists, its old value is returned and the passed value replaces it.
		if ((weakReference = (WeakReference) this.table.get(key)) != null) {
			// The old value may already have been collected, so put can return null even though
			// the key was present.
			old = weakReference.get();
		}
		weakReference = new WeakReference(value);

		// Clearing dead entries before each insert keeps the table from growing with references
		// the collector has already emptied.
		this.purgeCleared();
		this.table.put(key, weakReference);

		return old;
	}

	private synchronized void purgeCleared() {
		Object key;
		WeakReference weakReference;
		final Enumeration enumeration;

		for (enumeration = this.table.keys(); enumeration.hasMoreElements();) {
			key = enumeration.nextElement();

			if ((weakReference = (WeakReference) this.table.get(key)) != null) {
				if (weakReference.get() == null) {
					this.table.remove(key);
				}
			}
		}
	}

	public final synchronized void clear() {
		int size;

		if ((size = this.table.size()) > 0) {
			Object key;
			WeakReference weakReference;
			// Keys are copied out first so entries can be removed without changing the table being
			// enumerated.
			final Object[] keys = new Object[size];
			int ndx = 0;

			for (final Enumeration enumeration = this.table.keys(); enumeration.hasMoreElements();) {
				keys[ndx] = enumeration.nextElement();
				ndx++;
			}
			for (int i = 0; i < size; i++) {
				key = keys[i];

				if ((weakReference = (WeakReference) this.table.get(key)) != null) {
					// Each reference is cleared explicitly, so anything still holding one also
					// reads null.
					weakReference.clear();
				}

				this.table.remove(key);
			}
		}

		// The table stays, empty, so the cache can be used again after clear.
		this.table.clear();
	}
}
