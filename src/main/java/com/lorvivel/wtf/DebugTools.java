package com.lorvivel.wtf;

import android.content.Context;
import android.os.StrictMode;

/**
 * Debug aids for screens whose debug feature is active.
 */
public final class DebugTools {

    private DebugTools() {
    }

    /**
     * Turns on StrictMode's default checks, which log disk and network access on the main thread
     * and leaked resources.
     *
     * @param context the context
     */
    public static void init(Context context) {
        StrictMode.enableDefaults();
    }
}
