package app.database;

import java.util.List;

/**
 * Radix tree node: either a table of 256 children, a node with masked bits,
 * or a list payload with two values.
 *
 */
public final class TreeNode {
    public final Object payload;
    public final int length;
    public final int offset;

    /**
     * A table node with 256 empty child slots, one per byte value.
     */
    public TreeNode() {
        this.payload = new TreeNode[1 << 8];
        this.length = this.offset = 0;
    }

    public TreeNode(int maskedBits, int maskLen) {
        this.offset = maskedBits;
        this.payload = null;
        // Length is always 1 to 8: maskLen 8 gives 8, 9 gives 1, 16 gives 8.
        final int len = maskLen & 7;
        this.length = len == 0 ? 8 : len;
    }

    public TreeNode(List value, int maskedBits, int maskBits) {
        this.payload = value;
        this.offset = maskedBits;
        this.length = maskBits;
    }
}
