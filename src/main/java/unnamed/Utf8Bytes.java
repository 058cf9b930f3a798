/*
 * Holds a string as its UTF-8 bytes and compares by those bytes, so it can be used as a compact
 * hash key. equals also accepts a plain String, which it encodes before comparing.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

final class Utf8Bytes {
	byte[] bytes;

	public Utf8Bytes(final String s) {
		super();

		try {
			this.bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The UTF-8 failure becomes an unchecked exception, so callers need no catch block.
			throw new IllegalArgumentException("Codificación de caracteres UTF-8 no soportada: " + e);
		}
	}

	public final int hashCode() {
		int h = 0;
		int i = 0;
		int n = this.bytes == null ? 0 : this.bytes.length;

		// Short arrays hash every byte. Longer ones hash only every (n/8)-th byte: for 16 bytes
		// the step is 2 and 8 bytes are mixed in.
		if (n < 16) {
			for (int c = n; c > 0; c--) {
				h = h * 37 + this.bytes[i++];
			}
		} else {
			// long arrays: sample about eight evenly spaced bytes
			final int skip = n / 8;
			for (int c = n; c > 0; c -= skip, i += skip) {
				h = h * 39 + this.bytes[i];
			}
		}

		return h;
	}

	public final boolean equals(final Object obj) {
		Utf8Bytes other;
		int n;
		int i;
		int j;

		if (this == obj) {
			return true;
		} else if (obj != null) {
			if (obj instanceof String) {
				// A String argument is encoded first, so it equals this object when its UTF-8
				// bytes match.
				other = new Utf8Bytes((String) obj);
			} else {
				if (!(obj instanceof Utf8Bytes)) {
					return false;
				}

				other = (Utf8Bytes) obj;
			}

			n = this.bytes == null ? 0 : this.bytes.length;

			// A null array counts as length 0, so it equals an empty array without being indexed.
			if (n == (other.bytes == null ? 0 : other.bytes.length)) {
				i = 0;
				j = 0;
				byte[] ba1 = this.bytes;
				byte[] ba2 = other.bytes;

				while ((n--) != 0) {
					if (ba1[i++] != ba2[j++]) {
						return false;
					}
				}

				return true;
			}
		}

		return false;
	}

	public final String toString() {
		String s;

		try {
			s = new String(this.bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Codificación de caracteres UTF-8 no soportada: " + e);
		}

		return s;
	}
}
