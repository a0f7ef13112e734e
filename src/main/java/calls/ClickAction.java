package calls;

/**
 * An action queued to run later; the queue keeps it while it is in flight.
 */
public interface ClickAction extends Runnable {
}
