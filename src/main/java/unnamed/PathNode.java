/*
 * Base node of a tree rooted at the CacheManager's root directory: each node knows its key and
 * parent directory, and builds its slash-separated path by recursing up through its parents.
 */
package unnamed;

abstract class PathNode {
	private Utf8Bytes key;
	private NodeDirectory parent;

	private final CacheManager root;

	PathNode(CacheManager root, Utf8Bytes key) {
		this(root, key, null);
	}

	PathNode(CacheManager root, Utf8Bytes key, NodeDirectory dir) {
		this.root = root;
		this.key = key;
		this.parent = dir;
	}

	final void detach() {
		if (parent != null) {
			parent.children.remove(key);
		}
		parent = null;
	}

	public final String getPath() {
		return appendPath(new StringBuffer(), root.root).toString();
	}

	/**
	 * Recursion stops at the node whose parent is upTo, so upTo's own key is left out; with root
	 * a/b, node b writes a/b.
	 */
	final StringBuffer appendPath(StringBuffer sb, NodeDirectory upTo) {
		if (parent != upTo) {
			parent.appendPath(sb, upTo);
			sb.append('/');
		}
		if (key != null) {
			sb.append(key.toString());
		}
		return sb;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		int depth = 0;
		char tabs[] = new char[depth];
		ArrayUtils.fill(tabs, '\t');
		sb.append(tabs).append(key == null ? "" : key.toString()).append('\n');
		return sb.toString();
	}

	protected void reset() {
		parent = null;
		if (key != null) {
			key.bytes = null;
		}
		key = null;
	}
}
