/*
 * Buffers another stream and credits every byte actually pulled from it to the owning
 * ContentLoader. After each successful underlying read or skip, it adds the count to bytesLoaded
 * and sets a loading state. Single-byte and array reads are served from the internal buffer, which
 * fill refills when it is empty. Large array reads and part of each skip go straight to the
 * source. mark and reset do nothing, and close drops both the buffered bytes and the source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered InputStream implementation that reports the
 * number of bytes loaded to the content loader class.
 * The buffer size is determined by the content loader's field
 * <code>bufferSize</code>.
 */
class BufferedInput extends InputStream
{
    protected InputStream input;
    private byte[] buffer;
    private int limit;
    private int pos;

    private final ContentLoader context;


    protected BufferedInput(ContentLoader ctx, InputStream input)
    {
        // The buffer size is taken from the loader's bufferSize once, at construction.
        this(ctx, input, ctx.bufferSize);
    }


    private BufferedInput(ContentLoader ctx, InputStream input, int bufferSize)
    {
        this.context = ctx;
        this.input = input;
        buffer = new byte[bufferSize];
    }


    public synchronized int read() throws IOException
    {
        if(pos >= limit) {
            fill();
            if(pos >= limit) {
                return -1;
            }
        }
        return buffer[pos++] & 0xff;
    }


    public synchronized int read(byte[] b, int offset, int length) throws IOException
    {
        int available = limit - pos;

        if(available <= 0) {
            // With the buffer empty, a request larger than the whole buffer bypasses it. For
            // example, 16384 bytes requested with a 4096-byte buffer are read directly into b.
            if(length > buffer.length) {
                int size = input.read(b, offset, length);

                if(size > 0) {
                    context.bytesLoaded += size;
                    context.setState(ContentLoader.STATE_LOADING | 3, true);
                }
                return size;
            }
            fill();

            if((available = limit - pos) <= 0) {
                return -1;
            }
        }

        // At most the buffered bytes are returned, so a call can return fewer bytes than asked for
        // even when the source has more.
        int size2 = available < length ? available : length;

        System.arraycopy(buffer, pos, b, offset, size2);
        pos += size2;
        return size2;
    }


    public synchronized long skip(long n) throws IOException
    {
        if(n < 0) {
            return 0;
        }

        long numSkipped;

        // When the buffer holds at least n bytes, the skip happens inside it. Otherwise the
        // buffered remainder is discarded and the rest is skipped on the source.
        if((numSkipped = limit - pos) >= n) {
            pos = (int) (pos + n);
            return n;
        }

        pos = (int) (pos + numSkipped);

        long size = input.skip(n - numSkipped);

        if(size > 0) {
            context.bytesLoaded += size;
            context.setState(ContentLoader.STATE_LOADING | 3, true);
        }
        return numSkipped + size;
    }


    public synchronized int available() throws IOException
    {
        int n = input.available();

        // The source's estimate is capped at 8192 before the still-buffered bytes are added.
        if(n > 8192) {
            n = 8192;
        }
        return limit - pos + n;
    }


    public synchronized void mark(int readlimit)
    {
    }


    public synchronized void reset()
    {
    }


    public boolean markSupported()
    {
        return false;
    }


    public void close()
    {
        limit = 0;
        pos = 0;
        if(input != null) {
            try {
                input.close();
            } catch(IOException ignore) {
            }
            input = null;
        }
    }


    private void fill() throws IOException
    {
        // At the end of the stream limit stays 0, so pos >= limit, which callers treat as end of
        // stream.
        pos = 0;
        limit = 0;
        // A -1 from read becomes 0, so no bytes are credited at the end of the stream.
        limit = Math.max(input.read(buffer, 0, buffer.length), 0);
        if(limit > 0) {
            context.bytesLoaded += limit;
            context.setState(ContentLoader.STATE_LOADING | 3, true);
        }
    }
}
