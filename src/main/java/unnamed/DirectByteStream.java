/*
 * A byte stream whose toByteArray hands back its own buffer without copying.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class DirectByteStream extends ByteArrayOutputStream {

	public DirectByteStream(int minSize) {
		super(minSize);
	}

	public final synchronized byte[] toByteArray() {
		// The array's length is the buffer capacity, so it can be longer than size().
		return buf;
	}
}
