package unnamed;

/**
 * A compressor attached to a {@link ZStream}: it takes the stream's input and fills its
 * output. buffer, readPos and count describe output it holds but has not handed on yet.
 */
abstract class ByteSource {
    byte[] buffer;
    int readPos;
    int count;

    /**
     * level and wbits are handed to zlib as its compression level and window bits.
     */
    abstract void init(ZStream stream, int level, int wbits);

    /**
     * Compresses with the given zlib flush mode; returns the zlib status code.
     */
    abstract int transfer(ZStream stream, int flush);

    abstract void end();
}
