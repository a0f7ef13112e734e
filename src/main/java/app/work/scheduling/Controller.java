package app.work.scheduling;

import androidx.work.impl.DefaultRunnableScheduler;

import app.billing.tasks.ActionRunner;
import app.dispatch.TaskRunnable;
import app.work.runtime.WorkToken;

import java.util.HashMap;

/**
 * Stops a started run that is still going after the time limit. Kind 2 of TaskRunnable does the
 * stop.
 */
public final class Controller {
    /** Runs may go on for 90 minutes before they are stopped. */
    public static final long TIMEOUT_MS = 90L * 60 * 1000;

    public final DefaultRunnableScheduler scheduler;
    public final ActionRunner handler;
    public final HashMap<WorkToken, Runnable> tracked = new HashMap<>();

    public Controller(DefaultRunnableScheduler scheduler, ActionRunner handler) {
        this.scheduler = scheduler;
        this.handler = handler;
    }

    public void track(WorkToken token) {
        Runnable stop = new TaskRunnable(2, this, token);
        synchronized (tracked) {
            tracked.put(token, stop);
        }
        scheduler.scheduleWithDelay(TIMEOUT_MS, stop);
    }

    public void cancel(WorkToken token) {
        Runnable stop;
        synchronized (tracked) {
            stop = tracked.remove(token);
        }
        if (stop != null) {
            scheduler.cancel(stop);
        }
    }
}
