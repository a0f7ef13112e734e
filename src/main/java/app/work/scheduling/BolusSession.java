package app.work.scheduling;

/**
 * The run attempt count of a request when its backoff tracking began, and when that was.
 */
public final class BolusSession {
    public final int attempts;
    public final long startTime;

    public BolusSession(int attempts, long startTime) {
        this.attempts = attempts;
        this.startTime = startTime;
    }
}
