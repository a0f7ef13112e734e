package emoji;

import android.util.SparseArray;

/**
 * A node of the tree that finds emoji by their code points: each child is keyed by the next code
 * point, and the node where an emoji's sequence ends holds it.
 */
public final class MetadataNode {
    public final SparseArray<MetadataNode> children;
    public SpanInfo data;

    public MetadataNode(int childrenSize) {
        children = new SparseArray<>(childrenSize);
    }

    /**
     * Adds the code points start to end of the emoji below this node, creating nodes as needed.
     */
    public void put(SpanInfo emoji, int start, int end) {
        int codePoint = emoji.getCodepointAt(start);
        MetadataNode node = children.get(codePoint);
        if (node == null) {
            node = new MetadataNode(1);
            children.put(codePoint, node);
        }
        if (end > start) {
            node.put(emoji, start + 1, end);
        } else {
            node.data = emoji;
        }
    }
}
