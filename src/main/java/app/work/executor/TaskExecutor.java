package app.work.executor;

/**
 * Runs work tasks, one after another, on the work background thread.
 */
public interface TaskExecutor {
    void execute2(Runnable command);
}
