package app.work;

/**
 * Work that can be stopped before it finishes.
 */
public interface CancellableTask {

    /** Stops the work; it reports no result afterwards. */
    void cancel();
}
