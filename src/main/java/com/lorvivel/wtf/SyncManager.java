package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Syncs the named kinds of the SDK's data, through {@link SyncTrigger}.
 */
public final class SyncManager {

    private static final SyncManager INSTANCE = new SyncManager();

    private SyncManager() {
    }

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    public void sync(Context context, boolean complete, SyncSource source, SyncType[] types) {
        SyncTrigger.sync(context, complete, source, null);
    }
}
