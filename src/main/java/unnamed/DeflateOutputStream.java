/*
 * Compresses the bytes written to it and forwards the compressed output to a wrapped stream, using
 * a DeflateEngine driven through a ZStream. write and finish both point the ZStream at the
 * caller's data and at one reusable 512-byte outBuffer, call transfer, and copy whatever it
 * produced to out; finish then flushes. close runs finish, then drops the engine and every buffer
 * reference before closing out.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class DeflateOutputStream extends OutputStream
{

    private int offset;
    private byte outBuffer[];
    /**
     * Carries the input position and count, the output buffer and room left, and the last error
     * message between the engine and this stream.
     */
    private ZStream state;
    private int bufferSize;
    private byte singleByte[];
    private OutputStream out;
    private boolean compressing;

    public DeflateOutputStream(OutputStream outputstream, int i)
    {
        this(outputstream, -1, false);
    }

    private DeflateOutputStream(OutputStream outputstream, int level, boolean flag)
    {
        state = new ZStream();
        bufferSize = 512;
        offset = 0;
        outBuffer = new byte[bufferSize];
        // One-byte array reused by write(int), so single bytes go through the same loop as arrays.
        singleByte = new byte[1];
        out = outputstream;
        boolean nowrap = false;
        this.state.source = new DeflateEngine();
        state.source.init(state, level, nowrap ? -15 : 15);
        compressing = true;
    }

    public final void write(int i)
        throws IOException
    {
        singleByte[0] = (byte)i;
        write(singleByte, 0, 1);
    }

    public final void write(byte b[], int off, int len)
        throws IOException
    {
        if(len == 0)
            return;
        // The caller's array is handed to the engine as is, so it is read during this call only.
        state.buffer = b;
        state.readPos = off;
        state.count = len;
        do
        {
            state.output = outBuffer;
            state.outPos = 0;
            state.remaining = bufferSize;
            // -2 when no compressor is available
            int k = compressing ? state.transfer(0) : -2;
            // Any code other than 0 aborts the write. The message carries state.message.
            if(k != 0)
                throw new CompressionException((compressing ? "de" : "in") + "flating: " + state.message);
            out.write(outBuffer, 0, bufferSize - state.remaining);
        } while(state.count > 0 || state.remaining == 0);
    }

    public final void finish()
        throws IOException
    {
        do
        {
            state.output = outBuffer;
            state.outPos = 0;
            state.remaining = bufferSize;
            // finish passes 4 where write passes 0, and it also accepts code 1 as success; any
            // other code aborts.
            int i = compressing ? state.transfer(4) : -2;
            if(i != 1 && i != 0)
                throw new CompressionException((compressing ? "de" : "in") + "flating: " + state.message);
            // A pass that produced nothing writes nothing to out.
            if(bufferSize - state.remaining > 0)
                out.write(outBuffer, 0, bufferSize - state.remaining);
        } while(state.count > 0 || state.remaining == 0);
        flush();
    }

    private void releaseState()
    {
        if(state == null)
            return;
        if(compressing)
        {
            if(state.source != null)
            {
                state.source.end();
                state.source = null;
            }
        }
        state.buffer = null;
        state.output = null;
        state.message = null;
        state.adler = null;
        state = null;
    }

    public final void close()
        throws IOException
    {
        try
        {
            // An error from finish reaches the caller; state is still released and out still
            // closed.
            finish();
        }
        finally
        {
            // After this the stream holds neither state nor out.
            releaseState();
            out.close();
            out = null;
        }
    }

    public final void flush()
        throws IOException
    {
        out.flush();
    }
}
