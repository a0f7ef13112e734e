package app.work.runtime;

import app.billing.tasks.WorkGenerationalId;

/**
 * Told when a run of a work generation has ended.
 */
public interface ExecutionListener {
    void onExecuted(WorkGenerationalId id, boolean needsReschedule);
}
