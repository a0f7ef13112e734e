package api;

import java.util.HashSet;

/** Mutable state flags shared across entry processing during sync. */
public final class SyncState {
    /**
     * Raw set of Long input ids. It stays null until the first processed INSERT or UPDATE.
     */
    public HashSet knownInputIds;
    public boolean indexesDropped;
    public boolean needsRefresh;
    public boolean photosChanged;
    public boolean userInputIndexCreated;
    public long lastSyncTime;
}
