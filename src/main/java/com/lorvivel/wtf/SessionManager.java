package com.lorvivel.wtf;

import android.content.Context;

/**
 * The session of a signed-in app: started once its user is authorized (the app's id and the start
 * time kept in the SDK's preferences, data collection switched on), cleared when authorization
 * fails.
 */
public final class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /** Starts the session of the app with that id. */
    public static void startSession(Context context, String appId) {
        PreferenceStore.getInstance(context).preferences.edit().putString("SESSION_APP_ID", appId)
                .putLong("SESSION_STARTED_AT", System.currentTimeMillis()).apply();
        BackgroundCollector.setCollectionEnabled(context, true);
        BackgroundCollector.getInstance().start(context);
    }

    /** Ends the session: its app, the user's tokens and data collection are dropped. */
    public static void clearSession(Context context) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        store.preferences.edit().remove("SESSION_APP_ID").remove("SESSION_STARTED_AT").apply();
        store.setAccessToken(null);
        store.setLorvivelUserId(null);
        BackgroundCollector.setCollectionEnabled(context, false);
    }
}
