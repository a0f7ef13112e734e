package emoji;

/**
 * Receives each emoji found while text is walked through the emoji tree.
 */
public interface EmojiProcessCallback {
    /**
     * Called for the emoji spanning start to end; returning false stops the walk.
     */
    boolean handleEmoji(CharSequence charSequence, int start, int end, SpanInfo metadata);

    Object getResult();
}
