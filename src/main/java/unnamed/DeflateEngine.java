package unnamed;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.JZlib;

/**
 * The deflate compressor of {@link DeflateOutputStream}, done by JZlib.
 */
final class DeflateEngine extends ByteSource {
    private final Deflater z = new Deflater();

    final void init(ZStream stream, int level, int wbits) {
        z.init(level, wbits);
    }

    final int transfer(ZStream r, int flush) {
        // Positions and counts are read from the ZStream before each call and written back after
        // it, so the ZStream always holds the current state.
        z.setInput(r.buffer, r.readPos, r.count, false);
        z.setOutput(r.output, r.outPos, r.remaining);
        int rc = z.deflate(flush);
        r.readPos = z.next_in_index;
        r.count = z.avail_in;
        r.outPos = z.next_out_index;
        r.remaining = z.avail_out;
        // The totals are the Deflater's running counts since init, not counts for this call.
        r.totalRead = z.total_in;
        r.totalWritten = z.total_out;
        r.message = z.msg;
        // No progress possible (all input taken, nothing pending) is not a failure here.
        return rc == JZlib.Z_BUF_ERROR ? JZlib.Z_OK : rc;
    }

    final void end() {
        z.end();
    }
}
