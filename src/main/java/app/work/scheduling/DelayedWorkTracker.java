/*
 * Keeps what the scheduler needs for delayed starts: the executor whose handler posts and removes
 * runnables, a logger, and a map from work id to the runnable posted for it. GreedyScheduler reads
 * and updates that map directly.
 */
package app.work.scheduling;

import androidx.work.Logger;

import androidx.work.impl.DefaultRunnableScheduler;

import java.util.HashMap;

public final class DelayedWorkTracker {

    public static final int NO_DELAY = 0;

    static {
        Logger.tagWithPrefix("DelayedWorkTracker");
    }

    public final GreedyScheduler scheduler;
    public final DefaultRunnableScheduler taskExecutor;
    public final Logger logger;
    public final HashMap scheduledRunnables;

    public DelayedWorkTracker(GreedyScheduler scheduler, DefaultRunnableScheduler taskExecutor, Logger logger) {
        this.scheduler = scheduler;
        this.taskExecutor = taskExecutor;
        this.logger = logger;
        this.scheduledRunnables = new HashMap();
    }

}
