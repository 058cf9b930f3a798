package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a cached feed entry.
 * <p/>
 * Maintains the following fields in addition to a feed item list:
 * <ul>
 * <li> A "nextURL" string that defines the path of the next section of the
 * feed
 * <li> A "completed" boolean value
 * <li> An "entryId" string that identifies the entry
 * <li> A "uri" string that defines the path to the feed
 * <li> A "date" string that defines the feed date
 * <li> A "tag" that defines the feed's checksum/tag/etc
 * </ul>
 */
public final class FeedEntry {
	/** The string identifier for the cached entry. */
	String entryId;

	/** The URI of the feed. */
	public String uri;

	/** The last modification date. */
	String date;

	/** The feed's tag. */
	private ModuleSpec tag;

	/** Defines the URI of the next section in the feed. */
	public String nextUrl;

	/** True if the feed is marked as completed. */
	boolean completed;

	/**
	 * If true, indicates that the cached feed has been checked against
	 * the remote end.
	 */
	public boolean validated;

	/** The list of {@code LinkedNode}s. */
	Vector items = new Vector();

	/**
	 * Creates an entry with the given ID.
	 *
	 * @param entryId the feed entry ID
	 */
	FeedEntry(final String entryId) {
		super();

		this.entryId = entryId;
	}

	/**
	 * Creates an entry from the given values.
	 *
	 * @param entryId the string identifier
	 *
	 * @param uri the URI
	 *
	 * @param date the last modification date
	 *
	 * @param tag the checksum or other string, may be null
	 *
	 * @param nextUrl the URI of the next section
	 *
	 * @param completed whether the feed is completed
	 */
	FeedEntry(final String entryId, final String uri, final String date,
			final String tag, final String nextUrl, final boolean completed) {
		super();

		this.entryId = entryId;
		this.uri = uri;
		this.date = date;
		// A null tag is kept as null, which makes getTagValue return 0 and getTagText return null.
		this.tag = (tag == null) ? null : new ModuleSpec(tag);
		this.nextUrl = nextUrl;
		this.completed = completed;
	}

	/**
	 * Creates an entry from a cache entry.
	 *
	 * @param entry the CacheEntry used to initialise this
	 *
	 * @throws IOException if the entry's data can't be read
	 */
	FeedEntry(final CacheEntry entry) throws IOException {
		this.uri = entry.uri;
		this.date = entry.date;
		this.tag = entry.tag;

		// The entry id, next URL and completed flag come from the stored data, not from the cache
		// entry fields.
		this.fromBytes(entry.data);
	}

	/**
	 * Lists the paths of the items that lie under the feed's URI, relative
	 * to that URI.
	 *
	 * @return the suffixes array, empty if there are none
	 */
	public final String[] listSuffixes() {
		Vector arr = new Vector();
		String prefix;
		int prefixLen;

		// If no URI or zero-length URI, set prefix to empty string
		if ((this.uri == null) || (this.uri.length() == 0)) {
			prefix = "";
			prefixLen = 0;
		} else {
			prefix = UrlResolver.normalize(this.uri);
			// Both the prefix and the item paths are compared without the protocol, so one
			// compares only after this stripping.
			prefixLen = (prefix = CacheManager.stripProtocol(prefix)).length();
		}

		if (this.items.size() > 0) {
			Enumeration e = this.items.elements();
			while (e.hasMoreElements()) {
				// Get item and retrieve its path
				LinkedNode item = (LinkedNode) e.nextElement();
				String path = item.getPath();

				// If the path is under the feed's source, add it to list
				if (path.startsWith(prefix)) {
					// Cuts off exactly the prefix length, so a path equal to the prefix gives an
					// empty suffix.
					arr.addElement(path.substring(prefixLen));
				}
			}
		}

		// Return string array generated from vector contents
		String[] suffixes = new String[arr.size()];
		arr.copyInto(suffixes);
		return suffixes;
	}

	/**
	 * Copies all fields except the items from the given FeedEntry.
	 * @param other the FeedEntry to copy from
	 */
	final void copyFrom(FeedEntry other) {
		this.entryId = other.entryId;
		this.uri = other.uri;
		this.date = other.date;
		this.tag = other.tag;
		this.nextUrl = other.nextUrl;
		this.completed = other.completed;
		this.validated = other.validated;
	}

	/**
	 * Converts this FeedEntry's header into a byte[].
	 *
	 * @return a byte[] representation of the feed entry's header
	 */
	final byte[] toBytes() throws IOException {
		DataOutputStream dout = null;
		ByteArrayOutputStream exposed = null;

		byte[] bytes;
		try {
			dout = new DataOutputStream(exposed = new ByteArrayOutputStream());
			// Null strings are written as empty strings, so after a round trip through fromBytes
			// they come back as empty, not null.
			dout.writeUTF((this.entryId == null) ? "" : this.entryId);
			dout.writeUTF((this.nextUrl == null) ? "" : this.nextUrl);
			// The order entry id, next URL, completed must match the reads in fromBytes.
			dout.writeBoolean(this.completed);
			// Taken before the streams are closed, so the bytes are complete when the finally
			// block runs.
			bytes = exposed.toByteArray();
			exposed.close();
		} finally {
			// Close the streams silently, suppressing any errors
			if (exposed != null) {
				try {
					exposed.close();
				} catch (IOException e) { }
			}
			if (dout != null) {
				try {
					dout.close();
				} catch (IOException e) { }
			}
		}

		return bytes;
	}

	/**
	 * Converts the given byte[] into this FeedEntry's header.
	 *
	 * @param rep a byte[] to interpret as a FeedEntry header
	 */
	private void fromBytes(byte[] rep) throws IOException {
		DataInputStream din = null;

		try {
			din = new DataInputStream(new ByteArrayInputStream(rep));
			// Reads in the same order as toBytes writes; short or malformed data throws an
			// IOException.
			this.entryId = din.readUTF();
			this.nextUrl = din.readUTF();
			this.completed = din.readBoolean();
		} finally {
			// Close the input stream silently, suppressing any errors
			if (din != null) {
				try {
					din.close();
				} catch (IOException e) { }
			}
		}
	}

	/**
	 * Sets all fields to null, resets the tag (if present), and
	 * removes/nullifies the items vector (if present).
	 * <p/>
	 * After calling clear, the behavior of the calling object is undefined.
	 */
	final void clear() {
		// Clear all the strings/nullifiable objects (allowing GC)
		this.entryId = null;
		this.uri = null;
		this.date = null;

		// Reset and release the tag
		if (this.tag != null) {
		this.tag.reset();
		this.tag = null;
		}
		this.nextUrl = null;
		this.completed = false;

		// Delete all elements from the items vector
		if (this.items != null) {
			// After this the items field is null, so later item access fails.
			this.items.removeAllElements();
			this.items = null;
		}
	}

	/**
	 * Compares every header field including the validated flag, but not the items; no matching
	 * hashCode is given.
	 */
	public final boolean equals(Object o) {
		if ((o == null) || !(o instanceof FeedEntry)) {
			return false;
		}
		FeedEntry e = (FeedEntry) o;
		return ((this.entryId == e.entryId) || ((this.entryId != null)
				&& this.entryId.equals(e.entryId)))
				&& ((this.nextUrl == e.nextUrl) || ((this.nextUrl != null)
				&& this.nextUrl.equals(e.nextUrl)))
				&& ((this.uri == e.uri) || ((this.uri != null) && this.uri
				.equals(e.uri))) && ((this.date == e.date)
				|| ((this.date != null) && this.date.equals(e.date)))
				&& ((this.tag == e.tag) || ((this.tag != null) && this.tag
				.equals(e.tag))) && (this.completed == e.completed)
				&& (this.validated == e.validated);
	}

	public final String toString() {
		StringBuffer buf;
		(buf = new StringBuffer("{")).append("id: \"" + this.entryId + "\"");
		buf.append(", uri: \"" + this.uri + "\"");
		buf.append(", date: \"" + this.date + "\"");
		buf.append(", tag: \"" + this.tag + "\"");
		// The next URL is shown resolved against the feed URI, so it may differ from the stored
		// value.
		buf.append(", nextURL: \"" + UrlResolver.resolve(this.nextUrl, this.uri)
				+ "\"");
		buf.append(", completed: " + this.completed);
		buf.append(", validated: " + this.validated + "}");
		return buf.toString();
	}

	/**
	 * Gets the tag text.
	 *
	 * @return the string representing the tag, null if no tag is present
	 */
	public final String getTagText() {
		if (this.tag == null) { return null; }
		return this.tag.toString();
	}

	/**
	 * Gets the tag's value.
	 *
	 * @return the long value of the current tag, 0 if no tag is set
	 */
	public final long getTagValue() {
		if (this.tag == null) { return 0; }
		return this.tag.size;
	}
}
