package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads text line by line, since CLDC has no BufferedReader. A line ends at "\n", "\r" or
 * "\r\n", which is not returned.
 */
public final class LineReader {
    private final Reader in;
    private final char[] buf;
    private int pos, end;
    private boolean skipLf;

    public LineReader(Reader in) {
        this(in, 256);
    }

    public LineReader(Reader in, int size) {
        this.in = in;
        this.buf = new char[size];
    }

    private int read() throws IOException {
        if (pos >= end) {
            end = in.read(buf, 0, buf.length);
            pos = 0;
            if (end <= 0) {
                // Reset to 0, so a later call tries the reader again instead of indexing with -1.
                end = 0;
                return -1;
            }
        }
        return buf[pos++];
    }

    /**
     * Returns the next line, or null at the end of the text.
     */
    public String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c = read();
        // A '\r' that ended the last line may meet its '\n' only now, even after a buffer refill.
        if (skipLf && c == '\n') c = read();
        skipLf = false;
        // Text that ends in a line end gives null next, not an empty line.
        if (c < 0) return null;
        while (c >= 0 && c != '\n' && c != '\r') {
            line.append((char) c);
            c = read();
        }
        skipLf = c == '\r';
        return line.toString();
    }

    public void close() throws IOException {
        in.close();
    }
}
