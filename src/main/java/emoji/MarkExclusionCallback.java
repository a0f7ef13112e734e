package emoji;

/**
 * Marks the emoji that spans the whole given text as one the system draws itself (bit 4 of its
 * flags), then stops the walk.
 */
public final class MarkExclusionCallback implements EmojiProcessCallback {
    public final String exclusion;

    public MarkExclusionCallback(String exclusion) {
        this.exclusion = exclusion;
    }

    @Override
    public boolean handleEmoji(CharSequence charSequence, int start, int end, SpanInfo metadata) {
        if (start == 0 && end == exclusion.length()) {
            metadata.flags |= 4;
            return false;
        }
        return true;
    }

    @Override
    public Object getResult() {
        return this;
    }
}
