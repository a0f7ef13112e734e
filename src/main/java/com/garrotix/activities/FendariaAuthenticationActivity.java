/*
 * Receives the redirect of an OAuth authorization-code sign-in as a deep link. onCreate reads the
 * query of the launch URI. When a code is present without an error, it stores the code in
 * Fendaria.authorizationCode and starts a TaskRunner, code 11, on a new thread with a token
 * request body. onResume reapplies the language, reschedules the Fendaria alarm and opens
 * ManageDataActivity.
 */
package com.garrotix.activities;

import app.ui2.UiHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrotix.R;
import com.garrotix.receivers.FendariaBroadcastReceiver;

import androidx.appcompat.app.AppCompatActivity;

import com.garrotix.db.synchronization.Fendaria;
import app.task.TaskRunner;
import app.insulin.PreferenceHelper;

public class FendariaAuthenticationActivity extends AppCompatActivity {

    public String clientState = null;
    public String authorizationCode = "";
    public String pendingCode = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sign-in redirect can start the app here, before any screen has read the settings.
        PreferenceHelper.initialize(this, false);

        UiHelper.applyLanguage(this, "FendariaAuthentication");

        setContentView(R.layout.fendaria_authentication_layout);

        Uri uri = this.getIntent().getData();
        // Without a code query parameter, nothing is exchanged and the screen only moves on in
        // onResume.
        String code = uri.getQueryParameter("code");
        if (code != null) {
            String error = uri.getQueryParameter("error");
            if (error != null) {
                // an error response is ignored
            } else {
                authorizationCode = uri.getQueryParameter("code");
                Fendaria.authorizationCode = authorizationCode;
                // Form-encoded token request body. redirect_uri is percent-encoded and has to
                // match the one used when sign-in was requested.
                String params = "client_secret=YOUR_CLIENT_SECRET"
                        + "&client_id=YOUR_CLIENT_ID"
                        + "&code=" + authorizationCode
                        + "&grant_type=authorization_code&redirect_uri=diabm%3A%2F%2Fdexcom.authentication.callback";
                // The network exchange runs on its own thread, so onCreate returns at once.
                new Thread(new TaskRunner(this, 11, params, false)).start();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        UiHelper.recreateIfLanguageChanged(this, "FendariaAuthentication");

        FendariaBroadcastReceiver.rescheduleFendariaAlarm(this);

        // Every resume, the first one included, opens ManageDataActivity.
        Intent intent = new Intent(this, ManageDataActivity.class);
        this.startActivity(intent);
    }
}
