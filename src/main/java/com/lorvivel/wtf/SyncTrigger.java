package com.lorvivel.wtf;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.networkproxy.sync.SyncSource;

import java.util.UUID;

/**
 * Starts the SDK's sync of its collected data to the server; a complete sync is announced with
 * "com.lorvivel.android.ACTION_COMPLETE_SYNC_CALLED", which the push authentication listens for.
 */
public final class SyncTrigger {

    private SyncTrigger() {
    }

    /** Records when and why the sync ran, announces a complete one, then tells the callback if given. */
    public static void sync(Context context, boolean complete, SyncSource source, SyncCallback callback) {
        PreferenceStore.getInstance(context).preferences.edit()
                .putLong("KEY_LAST_SYNC", System.currentTimeMillis())
                .putString("KEY_LAST_SYNC_SOURCE", source.name()).apply();
        if (complete) {
            context.sendBroadcast(new Intent("com.lorvivel.android.ACTION_COMPLETE_SYNC_CALLED").setPackage(context.getPackageName()));
        }
        if (callback != null) {
            callback.onSyncBundleComplete(UUID.randomUUID());
        }
    }

    /**
     * Whether a periodic task kept under the key is due: its interval in ms has passed since it last
     * ran. A due task is recorded as run now.
     */
    public static boolean shouldRun(Context context, String key, long interval) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        long now = System.currentTimeMillis();
        if (now - store.preferences.getLong(key, 0) < interval) {
            return false;
        }
        store.preferences.edit().putLong(key, now).apply();
        return true;
    }
}
