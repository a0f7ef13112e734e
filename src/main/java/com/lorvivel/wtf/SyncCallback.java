package com.lorvivel.wtf;

import java.util.UUID;

/**
 * Told when a sync of the SDK's data is done, with the sync's id.
 */
public interface SyncCallback {

    void onSyncBundleComplete(UUID uuid);
}
