package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.utils.Logger;

/**
 * What the SDK's services do when they start.
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    /** Logs the start and makes sure the SDK's database helper is ready for the service's writes. */
    public static void onServiceStarted(Context context) {
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, "ServiceUtils", "onServiceStarted()", null);
        DatabaseInitializer.initialize(context);
    }
}
