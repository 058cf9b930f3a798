/*
 * Inflates a whole gzip body held in memory, draining output 4096 bytes at a time until the stream
 * ends.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/**
 * Decompresses gzip-encoded content (RFC 1952) through JZlib.
 */
final class Gzip {
	static byte[] decompress(byte[] data) throws IOException {
		// Adding 16 to the window bits makes zlib expect a gzip header and trailer instead of a
		// zlib one.
		Inflater inflater = new Inflater(JZlib.DEF_WBITS + 16);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
		byte[] buf = new byte[4096];
		inflater.setInput(data, 0, data.length, false);
		try {
			for (int rc = JZlib.Z_OK; rc != JZlib.Z_STREAM_END; ) {
				inflater.setOutput(buf, 0, buf.length);
				rc = inflater.inflate(JZlib.Z_NO_FLUSH);
				if (rc != JZlib.Z_OK && rc != JZlib.Z_STREAM_END) {
					// All input is given up front, so a buffer error means the data ended before
					// the stream did.
					throw new CompressionException("inflating: " + (rc == JZlib.Z_BUF_ERROR ? "truncated data" : inflater.getMessage()));
				}
				out.write(buf, 0, inflater.next_out_index);
			}
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
