package com.lorvivel.wtf;

import android.content.Context;

/**
 * Keeps the app's credentials in the SDK's preferences: kind 1 the push token, 2 the app uid,
 * 3 the app secret.
 */
public final class AppCredentialStore {

    public void store(Context context, String value, int kind) {
        String key = kind == 1 ? "KEY_PUSH_TOKEN" : kind == 2 ? "KEY_APP_UID" : kind == 3 ? "KEY_APP_SECRET" : null;
        if (key == null) {
            throw new IllegalArgumentException("Unknown credential kind " + kind);
        }
        PreferenceStore.getInstance(context).preferences.edit().putString(key, value).apply();
    }
}
