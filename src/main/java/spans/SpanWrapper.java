package spans;

import emoji.SpanInfo;

/**
 * Marks the range of one emoji in a text, with the metadata of that emoji.
 */
public final class SpanWrapper {
    public final SpanInfo spanInfo;

    public SpanWrapper(SpanInfo spanInfo) {
        this.spanInfo = spanInfo;
    }
}
