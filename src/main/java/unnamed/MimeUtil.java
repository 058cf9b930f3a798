package unnamed;

/**
 * Guesses a resource type from its URL.
 */
final class MimeUtil {
	/**
	 * Returns the file extension of the URL's path without the dot, or null when it has none; the
	 * caller maps it to a MIME type through the registered aliases.
	 */
	static String extensionOf(String url) {
		int end = url.length(), i;
		if ((i = url.indexOf('#')) >= 0) end = i;
		if ((i = url.indexOf('?')) >= 0 && i < end) end = i;
		String path = url.substring(0, end);
		int dot = path.lastIndexOf('.');
		// A dot before the last slash gives null: "a.b/c" has no extension, and "x/p.HTML?q=1"
		// gives "html".
		return dot < 0 || dot < path.lastIndexOf('/') ? null : path.substring(dot + 1).toLowerCase();
	}
}
