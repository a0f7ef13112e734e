package com.lorvivel.wtf;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Keeps the user's access token (under "USER_TOKEN_" and the app uid, where
 * {@link PreferenceStore#getTokenForUid} reads it) and refresh token, with their expiry times, in
 * the SDK's preferences, and renews the access token with the refresh token.
 */
public final class TokenManager {

    private final Context context;

    public TokenManager(Context context) {
        this.context = context;
    }

    private String appUid() {
        return PreferenceStore.getInstance(context).preferences.getString("KEY_APP_UID", null);
    }

    /** Keeps the tokens the server pushed. */
    public void save(String accessToken, long accessTokenExpiration, String refreshToken, long refreshTokenExpiration) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        store.cachedUserToken = null;
        store.preferences.edit().putString("USER_TOKEN_" + appUid(), accessToken)
                .putLong("USER_TOKEN_EXPIRATION", accessTokenExpiration)
                .putString("REFRESH_TOKEN", refreshToken)
                .putLong("REFRESH_TOKEN_EXPIRATION", refreshTokenExpiration).commit();
    }

    /** Whether an access token is held and has not expired. */
    public boolean isValid() {
        PreferenceStore store = PreferenceStore.getInstance(context);
        return !TextUtils.isEmpty(store.getTokenForUid(appUid()))
                && store.preferences.getLong("USER_TOKEN_EXPIRATION", 0) > System.currentTimeMillis();
    }

    /** Asks the server for a new access token with the refresh token, on a thread of its own. */
    public void refresh() {
        final PreferenceStore store = PreferenceStore.getInstance(context);
        final String refreshToken = store.preferences.getString("REFRESH_TOKEN", null);
        if (TextUtils.isEmpty(refreshToken)) {
            return;
        }
        TaskRunner.getInstance().execute(context, "TokenManager", new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = new JSONObject(HttpExecutor.send(context, EnvironmentHolder.getEnvironment(context), 1,
                            null, "/api/v1/token/refresh", "refresh_token", refreshToken));
                    save(answer.getString("token"), answer.getLong("expirationTime"), refreshToken,
                            store.preferences.getLong("REFRESH_TOKEN_EXPIRATION", 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Forgets the user's tokens. */
    public void clear() {
        PreferenceStore store = PreferenceStore.getInstance(context);
        store.cachedUserToken = null;
        store.cachedAppUid = null;
        store.preferences.edit().remove("USER_TOKEN_" + appUid()).remove("USER_TOKEN_EXPIRATION")
                .remove("REFRESH_TOKEN").remove("REFRESH_TOKEN_EXPIRATION").apply();
    }
}
