package com.lorvivel.wtf;

import android.content.Context;

/**
 * Starts the SDK's collection again, for instance after another app signed its user out.
 */
public final class ServiceRestarter {

    private ServiceRestarter() {
    }

    public static void restart(Context context) {
        BackgroundCollector.getInstance().start(context.getApplicationContext());
    }

    /** Starts the SDK's collection when the coordination action is true, else stops it. */
    public static void coordinate(Context context, boolean start) {
        if (start) {
            restart(context);
        } else {
            BackgroundCollector.getInstance().stop(context.getApplicationContext());
        }
    }
}
