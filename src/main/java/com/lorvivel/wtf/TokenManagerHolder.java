package com.lorvivel.wtf;

import android.content.Context;

/**
 * Holds the process's one token updater.
 */
public final class TokenManagerHolder {

    private static TokenUpdater instance;

    private TokenManagerHolder() {
    }

    public static synchronized TokenUpdater get(Context context) {
        if (instance == null) {
            instance = new TokenUpdater(new TokenManager(context.getApplicationContext()));
        }
        return instance;
    }
}
