package app.insulin;

/**
 * One status alert of the main screen: a priority, a coloured level label (HTML) and the message.
 * Alerts order by priority, the lowest number first, so the head of AlertsHelper's queue is the
 * most important alert.
 */
public final class SyncResult implements Comparable<SyncResult> {
    public final int priority;
    public final String level;
    public final String message;

    public SyncResult(int priority, String level, String message) {
        this.priority = priority;
        this.level = level;
        this.message = message;
    }

    @Override
    public int compareTo(SyncResult other) {
        return Integer.compare(priority, other.priority);
    }
}
