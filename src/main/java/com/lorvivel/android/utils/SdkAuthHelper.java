package com.lorvivel.android.utils;

import android.content.Context;

import com.lorvivel.wtf.BackgroundCollector;

/**
 * Starts the SDK's work once the app's SDK authentication succeeded.
 */
public final class SdkAuthHelper {

    private SdkAuthHelper() {
    }

    public static void onAuthenticated(Context context) {
        BackgroundCollector.getInstance().start(context.getApplicationContext());
    }
}
