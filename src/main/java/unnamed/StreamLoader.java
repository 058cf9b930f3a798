/*
 * Reads a whole stream through UrlResolver.readAll after requesting garbage collection; register
 * and the constructors do nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class StreamLoader implements ContentLoader2 {
	StreamLoader(PartStream source) {
	}

	public final Object parse(InputStream stream, ContentLoader loader) throws IOException {
		System.gc();
		return UrlResolver.readAll(stream);
	}

	public final void register() {
	}

	public StreamLoader() {
	}
}
