/*
 * Converts between bytes and Base64 text in the standard alphabet: three bytes become four
 * characters, and decoding collects six bits per character.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64 (RFC 4648) with padding.
 */
final class Base64 {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	static String encode(byte[] data, int off, int len) {
		StringBuffer sb = new StringBuffer((len + 2) / 3 * 4);
		for (int i = off, end = off + len; i < end; i += 3) {
			// Missing trailing bytes count as zero and show as '=' below. For example, "Ma" packs
			// to 0x4D6100 and encodes as "TWE=".
			int n = (data[i] & 0xff) << 16 | (i + 1 < end ? (data[i + 1] & 0xff) << 8 : 0)
					| (i + 2 < end ? data[i + 2] & 0xff : 0);
			sb.append(CHARS.charAt(n >> 18)).append(CHARS.charAt(n >> 12 & 63));
			sb.append(i + 1 < end ? CHARS.charAt(n >> 6 & 63) : '=').append(i + 2 < end ? CHARS.charAt(n & 63) : '=');
		}
		return sb.toString();
	}

	/**
	 * Decodes Base64 text; blanks and line breaks are skipped, any other stray character fails.
	 */
	static byte[] decode(String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
		int n = 0, bits = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int v = CHARS.indexOf(c);
			if (c == '=') {
				break;
			} else if (v < 0) {
				if (c > ' ') throw new IOException("Invalid base64 character: " + c);
				continue;
			}
			n = n << 6 | v;
			// Once eight or more bits are pending, the top eight are written. write keeps only the
			// low byte, so bits shifted out above do no harm.
			if ((bits += 6) >= 8) {
				out.write(n >> (bits -= 8));
			}
		}
		return out.toByteArray();
	}
}
