package unnamed;

import java.util.Vector;

/**
 * One ".dat" record store of a cache context: its block size, its version, the count of free
 * slots, its slots and the next block of the list sorted by size and version.
 */
final class Block {
    int blockSize;
    short version;
    int count;
    /**
     * Each block gets its own slots Vector, and next stays null until it is set.
     */
    Vector slots = new Vector();
    Block next;

    Block() {
    }

    Block(int blockSize, short version) {
        this.blockSize = blockSize;
        this.version = version;
    }
}
