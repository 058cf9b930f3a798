/*
 * Base class for input streams that forward read, skip, available and close to another stream, so
 * subclasses override only the calls they change.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes every call on to the wrapped stream, as java.io.FilterInputStream does outside CLDC.
 */
public class InputStreamWrapper extends InputStream {
    /**
     * Protected so subclasses can reach the underlying stream directly.
     */
    protected InputStream in;

    protected InputStreamWrapper(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
