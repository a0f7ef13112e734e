/*
 * Handles the Fitbit sign-in return. onCreate initializes preferences and the language before
 * showing anything, then starts a background thread with CallbackRunner (code 17). connectFitbit
 * uses accessToken: it turns on the Fitbit preference, stores the token in FitBitPrefs, requests
 * the user's profile to store the full name, and reschedules the Fitbit alarm. onResume also
 * reschedules that alarm and then opens ManageDataActivity.
 */
package com.garrotix.activities;

import app.fendaria.FitBitSync;
import app.insulin.PreferenceHelper;
import app.oauth.util.CommonUtils;
import app.prefs.TaggedHolder;
import app.ui.callbacks.CallbackRunner;
import app.ui2.UiHelper;
import app.prefs.PrefsHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.garrotix.R;
import com.garrotix.receivers.FitbitBroadcastReceiver;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class FitBitAuthenticationActivity extends AppCompatActivity {

    /**
     * Stays null until assigned; connectFitbit calls isEmpty on it, so it must be set before that
     * runs.
     */
    public String accessToken = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sign-in redirect can start the app here, before any screen has read the settings.
        PreferenceHelper.initialize(this, false);
        UiHelper.applyLanguage(this, "FitBitAuthentication");

        setContentView(R.layout.activity_fitbit);

        // Connect off the main thread

        new Thread(new CallbackRunner(this, 17)).start();

    }

    @Override
    public final void onResume() {
        super.onResume();
        UiHelper.recreateIfLanguageChanged(this, "FitBitAuthentication");

        FitbitBroadcastReceiver.rescheduleFitbitAlarm(FitBitAuthenticationActivity.this);

        Intent intent = new Intent(FitBitAuthenticationActivity.this, ManageDataActivity.class);
        startActivity(intent);
    }

    public static void connectFitbit(FitBitAuthenticationActivity activity) {
        // An empty token leaves all preferences untouched.
        if (!activity.accessToken.isEmpty()) {
            String userName = null;
            TaggedHolder editor = PrefsHelper.edit(activity);
            editor.putBooleanPref("pref_use_fitbit", true);
            editor.commitEdits();
            FitBitSync sync = new FitBitSync(activity);
            sync.token = activity.accessToken;

            // store the token
            SharedPreferences.Editor tokenEditor = sync.context.getSharedPreferences("FitBitPrefs", Context.MODE_PRIVATE).edit();
            tokenEditor.putString("garrotix.com.FITBIT.OAUTH2.TOKEN", sync.token);
            tokenEditor.apply();

            sync.headers = new HashMap<>();
            // The stored token is sent as an OAuth bearer header on the profile request.
            sync.headers.put("Authorization", "Bearer " + sync.token);

            // read the user's name from the profile
            try {
                JSONObject profile = CommonUtils.requestJsonObject(FitBitSync.apiUrl() + "/1/user/-/profile.json", "GET", sync.headers, null, "",
                        false, null);
                profile.getJSONObject("user").getString("displayName");
                userName = profile.getJSONObject("user").getString("fullName");
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
                userName = null;
            }

            SharedPreferences.Editor nameEditor = sync.context.getSharedPreferences("FitBitPrefs", Context.MODE_PRIVATE).edit();
            nameEditor.putString("garrotix.com.FITBIT.USERNAME", userName);
            nameEditor.apply();
            FitbitBroadcastReceiver.rescheduleFitbitAlarm(activity.getApplicationContext());
        }
    }
}
