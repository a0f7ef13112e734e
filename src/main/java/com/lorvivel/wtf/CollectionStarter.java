package com.lorvivel.wtf;

import android.content.Context;

/**
 * Starts the SDK's collection when a silent push asks for it.
 */
public final class CollectionStarter {

    private CollectionStarter() {
    }

    public static void start(Context context) {
        BackgroundCollector.getInstance().start(context.getApplicationContext());
    }
}
