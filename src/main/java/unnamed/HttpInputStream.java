/*
 * Buffered input whose underlying stream is attached later through setStream and which also holds
 * an HTTP connection. read and skip go straight to the buffered base class.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

final class HttpInputStream extends BufferedInput {
	HttpConnection connection;
	private final ContentLoader source;

	protected HttpInputStream(ContentLoader source) {
		super(source, null);
		this.source = source;
	}

	final void setStream(InputStream inputStream) { super.input = inputStream; }

	public final int read() throws IOException { return super.read(); }

	public final int read(final byte[] b, final int off, final int len) throws IOException {
		return super.read(b, off, len);
	}

	public final long skip(final long n) throws IOException { return super.skip(n); }

	/**
	 * Closes the buffered stream first, then the connection. An IOException from the connection is
	 * ignored, and the finally block clears the field so a later close skips the connection.
	 */
	public final void close() {
		super.close();
		if (this.connection != null) {
			try { this.connection.close(); } catch (IOException ex) {
			} finally { this.connection = null; }
		}
	}
}
