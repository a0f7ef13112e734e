package com.lorvivel.wtf;

import android.content.Context;

/**
 * The SDK's one source of the app's permission state, made with the application context before
 * a scan reads the device.
 */
public final class PermissionsProvider {

    private static PermissionsProvider instance;

    public final Context context;

    private PermissionsProvider(Context context) {
        this.context = context;
    }

    public static synchronized PermissionsProvider getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionsProvider(context.getApplicationContext());
        }
        return instance;
    }
}
