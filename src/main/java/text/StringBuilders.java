package text;

/**
 * Starts StringBuilders from the given texts, for callers that go on appending.
 */
public final class StringBuilders {

    private StringBuilders() {
    }

    /** A builder holding the texts in order. */
    public static StringBuilder of(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb;
    }
}
