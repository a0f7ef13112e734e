package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Which kinds of data the SDK may collect: a kind is allowed unless the collector black list in
 * the SDK's preferences names it.
 */
public final class CollectionPolicy {

    /** Who the policy is read for. */
    public final String owner;
    public final Context context;

    public CollectionPolicy(String owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    /** False when the kind, e.g. "customerEngagement", stands in the collector black list. */
    public boolean isCollectionAllowed(String kind) {
        return !PreferenceStore.getInstance(context).preferences.getBoolean("KEY_COLLECTOR_BLACK_LIST_" + kind, false);
    }

    /** The least time in ms between two syncs of the kind; 5 minutes unless the preferences set it. */
    public long getSyncThreshold(SyncType type) {
        return PreferenceStore.getInstance(context).preferences.getLong("KEY_SYNC_THRESHOLD_" + type.name(), 300000L);
    }
}
