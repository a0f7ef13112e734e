package app.work.executor;

import app.compat.ActionRunnable2;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs submitted tasks one at a time on a delegate executor, in the order they came.
 */
public final class SerialExecutor implements Executor {
    public final Object lock = new Object();
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public final Executor executor;
    public Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        synchronized (lock) {
            // Kind 24 runs the command and then hands the next task on.
            tasks.add(new ActionRunnable2(24, this, command));
            if (active == null) {
                scheduleNext();
            }
        }
    }

    /**
     * Hands the next queued task to the delegate, or marks the executor idle when none is left.
     */
    public void scheduleNext() {
        synchronized (lock) {
            active = tasks.poll();
            if (active != null) {
                executor.execute(active);
            }
        }
    }
}
