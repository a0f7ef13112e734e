package com.lorvivel.wtf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.insulin.PreferenceHelper;

/**
 * When the last Fendaria import ended, kept per user in the default preferences; 0 until the
 * first import.
 */
public final class SyncStatus {

    private final SharedPreferences prefs;

    public SyncStatus(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public long getLastFendariaSync() {
        return prefs.getLong(PreferenceHelper.getUserScopedKey("PREF_FENDARIA_LAST_SYNC_TIME"), 0L);
    }

    public void setLastFendariaSync(long time) {
        prefs.edit().putLong(PreferenceHelper.getUserScopedKey("PREF_FENDARIA_LAST_SYNC_TIME"), time).apply();
    }
}
