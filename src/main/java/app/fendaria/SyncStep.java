package app.fendaria;

/**
 * A step run by {@link BatchSyncTask}.
 */
public interface SyncStep {
    /**
     * Called in array order from the BatchSyncTask constructor, before execute.
     */
    void attach(BatchSyncTask task);
    boolean execute();
    String getError();
    void setResult2(Boolean aBoolean);
}
