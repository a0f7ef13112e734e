package emoji;

import app.billing.tasks.ActionDialogHandler;

/**
 * One emoji of the metadata repository: its index in the repository's list. Bit 4 of flags marks
 * an emoji the system should draw itself.
 */
public final class SpanInfo {
    public final ActionDialogHandler repository;
    public final int index;
    public int flags;

    public SpanInfo(ActionDialogHandler repository, int index) {
        this.repository = repository;
        this.index = index;
    }
}
