/*
 * Presents a multi-part resource as one InputStream. The constructor parses an XML manifest that
 * lists part URLs. read then fetches those parts one at a time, synchronously, as each buffer runs
 * out. Part URLs are resolved against the manifest's own URL, and only one part's bytes are held
 * at a time.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PartStream extends InputStream {
	private byte[] buffer;
	private int position;
	private int length;

	private int partIndex = 0;

	public String contentType;

	private Vector partUrls;

	private String baseUrl;

	public PartStream(InputStream inputStream, String url) throws IOException, MarkupException {
		super();

		this.baseUrl = url;
		this.parseManifest(inputStream);
	}

	private void parseManifest(InputStream stream) throws IOException, MarkupException {
		String name = null;
		String att;
		final MarkupReader reader;

		reader = new MarkupReader();
		// The manifest is read as ISO-8859-1, and the reader must stand on the mpr element before
		// its attributes are read.
		reader.open(stream, "ISO-8859-1");
		reader.next();
		reader.expect(2, null, "mpr");

		this.contentType = reader.attribute(null, "content-type");

		if ((att = reader.attribute(null, "partSize")) != null) {
			Integer.parseInt(att);
		}

		if ((att = reader.attribute(null, "totalSize")) != null) {
			Long.parseLong(att);
		}

		while (reader.next() == 2) {
			name = reader.name();

			if ("part".equals(name)) {
				att = reader.attribute(null, "src");

				// Parts with a missing or blank src are skipped, and the URL list is created only
				// when the first real part appears.
				if ((att != null) && (!att.trim().equals(""))) {
					if (this.partUrls == null) {
						this.partUrls = new Vector();
					}

					this.partUrls.addElement(att);
				}
			}

			// Each child is expected to close right after it opens, so a child with content makes
			// expect fail.
			reader.next();
			reader.expect(3, null, name);
		}

		reader.expect(3, null, "mpr");
		reader.close();
		reader.expect(1, null, null);
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		int available = this.length - this.position;
		int numBytesRead = -1;

		if (available == 0) {
			// After the last part nothing is loaded, available stays 0, and the call returns -1 to
			// signal end of stream.
			if (this.partUrls != null && this.partIndex < this.partUrls.size()) {
				final String url = (String) this.partUrls.elementAt(this.partIndex);
				final ContentLoader loader = LoaderConfig.newRequest(UrlResolver.resolve(url, this.baseUrl));
				// Turning async off makes start finish the load before the state check below.
				loader.setAsync(false);

				loader.setHandler(new StreamLoader(this));
				loader.start();

				if (loader.getState() == ContentLoader.STATE_COMPLETED) {
					this.buffer = (byte[]) loader.getResult();
					this.length = this.buffer.length;
					this.position = 0;
					// The loader is reset once its bytes are taken, so only this part's buffer
					// stays referenced.
					loader.reset();
					System.gc();
				} else {
					String errorMsg;
					Throwable error;

					if ((error = loader.getError()) != null) {
						errorMsg = error.getMessage();
					} else {
						errorMsg = "Unknown error";
					}

					// A failed part ends reading with an IOException that names the URL and the
					// loader's error message, or "Unknown error" if there is none.
					throw new IOException("Error opening " + url + ": " + errorMsg);
				}

				this.partIndex++;
			}

			available = this.length - this.position;
		}

		if (available > 0) {
			// At most len bytes are copied, and a read never spans two parts.
			numBytesRead = Math.min(len, available);
			System.arraycopy(this.buffer, this.position, b, off, numBytesRead);
			this.position += numBytesRead;
		}

		return numBytesRead;
	}

	public final int read() throws IOException {
		byte[] b = new byte[1];

		if (this.read(b, 0, 1) != -1) {
			// The byte is masked to the 0–255 range so it cannot clash with -1.
			return b[0] & 0xff;
		} else {
			return -1;
		}
	}

	public final boolean markSupported() {
		return false;
	}

	/**
	 * Rewinds to the first part; the next read fetches it again.
	 */
	public final synchronized void reset() {
		this.buffer = null;
		this.length = 0;
		this.position = 0;
		this.partIndex = 0;
	}
}
