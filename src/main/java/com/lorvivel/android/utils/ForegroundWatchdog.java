package com.lorvivel.android.utils;

import android.content.Context;

import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.wtf.PreferenceStore;

/**
 * Keeps the SDK's foreground service running while the SDK is set to run in the foreground and
 * the user is authorized.
 */
public final class ForegroundWatchdog {

    private static ForegroundWatchdog instance;

    private ForegroundWatchdog() {
    }

    public static synchronized ForegroundWatchdog getInstance(Context context) {
        if (instance == null) {
            instance = new ForegroundWatchdog();
        }
        PreferenceStore store = PreferenceStore.getInstance(context);
        if (store.isForegroundEnabled() && store.isAuthorized()) {
            AppInfoUtil.setForeground(true, context);
        }
        return instance;
    }
}
