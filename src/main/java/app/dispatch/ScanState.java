package app.dispatch;

/**
 * What an NFC scan was started with: the activity, the retry count (negative while retries are
 * left) and the tag, plus the kind of the task.
 */
public final class ScanState {
    public final Object activity;
    public final int retry;
    public final Object tag;
    public final int kind;

    public ScanState(Object activity, int retry, Object tag, int kind) {
        this.activity = activity;
        this.retry = retry;
        this.tag = tag;
        this.kind = kind;
    }
}
