package app.events;

/**
 * A constraint of the request is not met; reason is the stop reason it gives.
 */
public final class FoundResult extends ConstraintsState {
    public final int reason;

    public FoundResult(int reason) {
        this.reason = reason;
    }
}
