package unnamed;

import java.util.Vector;

/**
 * Tree node with an index, a depth, a count, children and a parent.
 */
final class Block {
    int index;
    short depth;
    int count;
    /**
     * Each node gets its own children Vector, and parent stays null until it is set.
     */
    Vector children = new Vector();
    Block parent;

    Block() {
    }

    Block(int index, short depth) {
        this.index = index;
        this.depth = depth;
    }
}
