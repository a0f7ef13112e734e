package flatbuffer;

import java.nio.ByteBuffer;

/**
 * One table of the emoji metadata file, which is a flatbuffer: buffer holds the file's bytes in
 * little-endian order and position is where the table starts.
 */
public class EmojiMetadataBuffer {
    public Object buffer;
    public int position;

    public EmojiMetadataBuffer(ByteBuffer buffer, int position) {
        this.buffer = buffer;
        this.position = position;
    }

    /**
     * Where a field starts, relative to position, read from the table's vtable. 0 means the table
     * does not hold the field.
     */
    public int offset(int vtableOffset) {
        ByteBuffer bb = (ByteBuffer) buffer;
        int vtable = position - bb.getInt(position);
        return vtableOffset < bb.getShort(vtable) ? bb.getShort(vtable + vtableOffset) : 0;
    }

    /**
     * Where the elements of the vector field at vtableOffset start; the vector's length is stored
     * just before them. The field must be present.
     */
    public int vectorStart(int vtableOffset) {
        ByteBuffer bb = (ByteBuffer) buffer;
        int field = offset(vtableOffset) + position;
        return field + bb.getInt(field) + 4;
    }
}
