package emoji;

import java.nio.ByteBuffer;

import flatbuffer.EmojiMetadataBuffer;

/**
 * Where a walk through the emoji tree stands: state 1 waits for a first code point, state 2 is
 * inside a sequence at node (depth code points deep); flushNode is the last emoji found.
 */
public final class EmojiMatchState {
    public final MetadataNode rootNode;
    public int state;
    public MetadataNode node;
    public MetadataNode flushNode;
    public int lastCodepoint;
    public int depth;

    public EmojiMatchState(MetadataNode rootNode) {
        this.rootNode = rootNode;
        this.node = rootNode;
        this.state = 1;
    }

    /**
     * Goes back to the root, waiting for a first code point.
     */
    public void reset() {
        state = 1;
        node = rootNode;
        depth = 0;
    }

    /**
     * A single code point is shown as emoji when its metadata says emoji style (field 6) or the
     * emoji presentation selector U+FE0F followed it.
     */
    public boolean isEmojiPresentation() {
        EmojiMetadataBuffer item = node.data.getMetadataItem();
        int offset = item.offset(6);
        if (offset != 0 && ((ByteBuffer) item.buffer).get(offset + item.position) != 0) {
            return true;
        }
        return lastCodepoint == 0xFE0F;
    }
}
