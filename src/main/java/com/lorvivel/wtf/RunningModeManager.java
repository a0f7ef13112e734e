package com.lorvivel.wtf;

import android.content.Context;

/**
 * Keeps whether the SDK runs in running mode (the companion app's "com.lorvivel.EXTRA_RUNNING_MODE").
 */
public final class RunningModeManager {

    private RunningModeManager() {
    }

    public static void setRunningMode(Context context, boolean runningMode) {
        PreferenceStore.getInstance(context).preferences.edit().putBoolean("RUNNING_MODE", runningMode).apply();
    }
}
