/*
 * Buffers a wrapped stream so that a position can be marked and returned to. The read methods and
 * skip consume buffer[pos, bufferEnd) and call fill when it runs dry. While a mark is live, fill
 * keeps the bytes from markPos onward by sliding them to the front, by dropping the mark once the
 * buffer already spans markLimit, or by doubling the buffer up to markLimit. mark records pos and
 * the limit, and reset moves pos back to it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MarkableInputStream extends InputStreamWrapper {


    private byte[] buffer;   // buffer
    private int markPos = -1;   // marked position
    private int markLimit;      // mark limit
    private int pos;            // current position
    private int bufferEnd;          // end of the valid data in the buffer

    public MarkableInputStream(InputStream in, int size) {
        super(in);
        buffer = new byte[size];
    }

    private void fill() throws IOException {

        if (markPos < 0) {
            // Without a mark nothing needs keeping, so the buffer is reused from the start.
            pos = 0;
        } else if (pos >= buffer.length) {
            if (markPos > 0) {
                // Example: buffer 8, markPos 5, pos 8 gives sz 3, so bytes 5 to 7 move to 0 to 2
                // and the next read lands at 3.
                int sz = pos - markPos;
                System.arraycopy(buffer, markPos, buffer, 0, sz);
                pos = sz;
                markPos = 0;
            } else if (buffer.length >= markLimit) {
                markPos = -1;
                pos = 0;
            } else {
                // Example: buffer 8, mark at 0, limit 20: it grows to 16, and when full again to
                // 20 rather than 32.
                int nsz = pos << 1;
                if (nsz > markLimit) {
                    nsz = markLimit;
                }
                byte[] nbuf = new byte[nsz];
                System.arraycopy(buffer, 0, nbuf, 0, pos);
                buffer = nbuf;
            }
        }

        int n = super.in.read(buffer, pos, buffer.length - pos);
        // A read of -1 or 0 leaves bufferEnd at pos, which the callers treat as end of stream.
        if (n <= 0) {
            bufferEnd = pos;
        } else {
            bufferEnd = n + pos;
        }
    }


    public synchronized int read() throws IOException {
        if (pos >= bufferEnd) {
            fill();
            if (pos >= bufferEnd) {
                return -1;
            }
        }
        return buffer[pos++] & 0xff;
    }

    public synchronized int read(byte b[], int off, int len) throws IOException {

        int avail = bufferEnd - pos;
        if (avail <= 0) {
            // With nothing buffered, no mark and a request at least as large as the buffer, the
            // copy step is skipped and the wrapped stream fills the caller's array directly.
            if (len >= buffer.length && markPos < 0) {
                return super.in.read(b, off, len);
            }
            fill();
            avail = bufferEnd - pos;
            if (avail <= 0) {
                return -1;
            }
        }
        // Only bytes already buffered are returned, so one call can deliver fewer than len before
        // end of stream.
        int cnt = (avail < len) ? avail : len;
        System.arraycopy(buffer, pos, b, off, cnt);
        pos += cnt;
        return cnt;
    }


    public synchronized long skip(long n) throws IOException {
        if (n < 0) {
            return 0;
        }
        long avail = bufferEnd - pos;
        if (avail >= n) {
            pos += n;
            return n;
        }

        // Only the buffered part moves pos; the remainder is skipped on the wrapped stream itself.
        pos += avail;
        return avail + super.in.skip(n - avail);
    }


    public synchronized int available() throws IOException {
        return (bufferEnd - pos + super.in.available());
    }


    public synchronized void mark(int readLimit) {
        markLimit = readLimit;
        markPos = pos;
    }


    public synchronized void reset() throws IOException {
        // A mark never set, or dropped by fill after the limit was passed, makes reset fail.
        if (markPos < 0) {
            throw new IOException("Resetting to invalid mark");
        }
        pos = markPos;
    }


    public boolean markSupported() {
        return true;
    }
}
