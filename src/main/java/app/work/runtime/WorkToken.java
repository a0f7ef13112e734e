package app.work.runtime;

import app.billing.tasks.WorkGenerationalId;

/**
 * Marks one started run of a work generation, so the same run can be found and stopped later.
 */
public final class WorkToken {
    public final WorkGenerationalId id;

    public WorkToken(WorkGenerationalId id) {
        this.id = id;
    }
}
