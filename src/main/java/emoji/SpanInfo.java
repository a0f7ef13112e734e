package emoji;

import java.nio.ByteBuffer;

import app.billing.tasks.ActionDialogHandler;
import flatbuffer.EmojiMetadataBuffer;

/**
 * One emoji of the metadata repository: its index in the repository's list. Bit 4 of flags marks
 * an emoji the system should draw itself.
 */
public final class SpanInfo {
    public final ActionDialogHandler repository;
    public final int index;
    public int flags;

    public SpanInfo(ActionDialogHandler repository, int index) {
        this.repository = repository;
        this.index = index;
    }

    /**
     * The metadata table of this emoji: entry index of the list (field 6) of the metadata file in
     * repository.host.
     */
    public EmojiMetadataBuffer getMetadataItem() {
        EmojiMetadataBuffer list = (EmojiMetadataBuffer) repository.host;
        ByteBuffer bb = (ByteBuffer) list.buffer;
        int element = list.vectorStart(6) + index * 4;
        return new EmojiMetadataBuffer(bb, element + bb.getInt(element));
    }

    /** How many code points make up this emoji (field 16 of its metadata), 0 when none are stored. */
    public int getCodepointsLength() {
        EmojiMetadataBuffer item = getMetadataItem();
        if (item.offset(16) == 0) {
            return 0;
        }
        return ((ByteBuffer) item.buffer).getInt(item.vectorStart(16) - 4);
    }

    /** The code point at position i of this emoji, 0 when none are stored. */
    public int getCodepointAt(int i) {
        EmojiMetadataBuffer item = getMetadataItem();
        if (item.offset(16) == 0) {
            return 0;
        }
        return ((ByteBuffer) item.buffer).getInt(item.vectorStart(16) + i * 4);
    }
}
