package app.work.runtime;

import androidx.work.impl.model.WorkSpec;

/**
 * Starts stored work specs when they are due and cancels them by work spec id.
 */
public interface Scheduler {
    void schedule(WorkSpec... requests);

    void cancelWorkByName(String name);

    boolean supportsForegroundWork();
}
