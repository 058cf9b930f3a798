package unnamed;

public final class ZStream
{
    public String message;
    ByteSource source;
    public int readPos;

    public long position;
    public int count;

    public long totalRead;
    public long totalWritten;

    public byte[] buffer;
    public byte[] output;
    public int outPos;
    /**
     * Free bytes in output after outPos; copyChunk keeps outPos + remaining constant.
     */
    public int remaining;

    Adler32Checksum adler = new Adler32Checksum();

    /**
     * Lets the attached source process this stream; returns -2
     * when no source is attached.
     */
    public final int transfer(int flush)
    {
        // With no source attached, nothing is read; -2 lets callers tell this case apart from any
        // count the source returns.
        if(source == null) {
            return -2;
        }
        return source.transfer(this, flush);
    }

    /**
     * Moves as many pending bytes of the source as fit into
     * the output buffer.
     */
    final void copyChunk()
    {
        // Bounded by both the bytes the source holds and the free space left in output, so neither
        // array is overrun.
        int toCopy = source.count;

        if(toCopy > remaining) {
            toCopy = remaining;
        }
        if(toCopy == 0) {
            return;
        }
        // For example, with count 100 and remaining 40, 40 bytes are copied, 60 stay pending and
        // readPos moves on by 40.
        System.arraycopy(source.buffer, source.readPos, output, outPos, toCopy);
        outPos += toCopy;
        source.readPos += toCopy;
        // totalWritten counts every byte moved into output across calls.
        totalWritten += toCopy;
        remaining -= toCopy;
        source.count -= toCopy;

        // A drained source restarts at index 0, so its next fill can use the whole buffer.
        if(source.count == 0) {
            source.readPos = 0;
        }
    }
}
