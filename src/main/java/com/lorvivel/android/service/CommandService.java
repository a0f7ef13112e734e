package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.AuthenticateResponse;
import com.lorvivel.wtf.EnvironmentHolder;
import com.lorvivel.wtf.HttpExecutor;
import com.lorvivel.wtf.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the SDK's commands that the app sends in "com.lorvivel.android.EXTRA_COMMAND". Command 1
 * signs in by phone: it sends EXTRA_PHONE_NUMBER with the SDK's app (KEY_APP_UID, KEY_APP_SECRET)
 * to be texted a code and announces ACTION_AUTHENTICATION_PHONE with the verification token as
 * EXTRA_PHONE_IDENTIFYING_TOKEN. Command 2 verifies the texted code (EXTRA_PHONE_CODE) against
 * that token (EXTRA_PHONE_CONFIRMATION_TOKEN), stores the user's tokens and announces
 * ACTION_AUTHENTICATION_COMPLETE; either failing announces ACTION_AUTHENTICATION_FAILED. Command 51,
 * after an authentication, announces ACTION_EVENT_DEFINITION_DONE for the authorized app's package
 * (EXTRA_PACKAGE). Command 63 sends the user's external id ("EXTRA_EXTERNAL_ID") to the server.
 */
public class CommandService extends IntentService {

    public CommandService() {
        super("CommandService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int command = intent == null ? -1 : intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1);
        try {
            PreferenceStore store = PreferenceStore.getInstance(this);
            String accessToken = store.getAccessToken();
            if (command == 1) {
                SharedPreferences preferences = store.preferences;
                AuthenticateResponse answer = new AuthenticateResponse(new JSONObject(HttpExecutor.send(this,
                        EnvironmentHolder.getEnvironment(this), 1, accessToken, "/api/v1/authenticate/phone",
                        "app_uid", preferences.getString("KEY_APP_UID", null),
                        "app_secret", preferences.getString("KEY_APP_SECRET", null),
                        "phone_number", intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER"))));
                announce(new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE").putExtra(
                        "com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN", required(answer.verificationToken, "verificationToken")));
            } else if (command == 2) {
                AuthenticateResponse answer = new AuthenticateResponse(new JSONObject(HttpExecutor.send(this,
                        EnvironmentHolder.getEnvironment(this), 1, accessToken, "/api/v1/authenticate/verify",
                        "verification_token", intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN"),
                        "code", intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CODE"))));
                store.setAccessToken(required(answer.accessToken, "accessToken"));
                store.setLorvivelUserId(required(answer.lorvivelUserId, "lorvivelUserId"));
                store.setRefreshToken(answer.refreshToken);
                announce(new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE"));
            } else if (command == 51) {
                String authorizedApp = store.preferences.getString("AUTHORIZED_APP", null);
                String packageName = authorizedApp != null
                        ? new JSONObject(authorizedApp).optString("packageName", getPackageName()) : getPackageName();
                announce(new Intent("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE")
                        .putExtra("com.lorvivel.android.EXTRA_PACKAGE", packageName));
            } else if (command == 63) {
                HttpExecutor.send(this, EnvironmentHolder.getEnvironment(this), 1, accessToken, "/api/v1/user/external_id",
                        "external_id", intent.getStringExtra("EXTRA_EXTERNAL_ID"));
            }
        } catch (Exception e) {
            Logger.log(this, Logger.Level.ERROR, Logger.Category.SERVICE, "CommandService", "onHandleIntent()", e);
            if (command == 1 || command == 2) {
                announce(new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED"));
            }
        }
    }

    /** The answer's value, which a sign-in fails without. */
    private static String required(String value, String name) throws JSONException {
        if (value == null) {
            throw new JSONException("No value for " + name);
        }
        return value;
    }

    /** Broadcasts the intent to the sign-in screens of this app. */
    private void announce(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
