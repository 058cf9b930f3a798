package unnamed;

import java.io.IOException;

/**
 * A failure of the compressor or decompressor.
 */
public final class CompressionException extends IOException {
    /**
     * Being an IOException, it is caught with the other failures of reading streams.
     */
    public CompressionException(String message) {
        super(message);
    }
}
