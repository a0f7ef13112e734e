/*
 * Handles a Firebase instance ID token refresh. It fetches the current token and stores it under
 * "CLOUD_MESSAGING_PREFS". When the token differs from the stored value and the client is logged
 * in, a worker thread posts the token from PreferenceHelper to the profile endpoint. The calling
 * thread waits up to three seconds for that post, and the two threads share a one-count latch.
 */
package com.garrotix.receivers;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import api.ApiClient;
import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import android.content.SharedPreferences;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        PreferenceHelper.initialize(getBaseContext(), true);

        String token;
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (IllegalStateException e) {
            e.getMessage();
            // Firebase may not be initialized in this process yet; initialize and retry.
            FirebaseApp.initializeApp(getBaseContext());
            token = FirebaseInstanceId.getInstance().getToken();
        }

        final SharedPreferences myPref = getBaseContext().getSharedPreferences("CLOUD_MESSAGING_PREFS", MODE_PRIVATE);
        // The old token is read before the write below, so the comparison later sees the previous
        // value rather than the one just saved.
        String oldToken = myPref.getString("TOKEN", "");


        TaggedHolder prefs = PrefsHelper.edit(getBaseContext(), "CLOUD_MESSAGING_PREFS");
        prefs.putStringIfEnabled("TOKEN", token, true);
        prefs.commitEdits();

        // oldToken has a non-null default, so equals cannot throw here, and a null token from
        // Firebase counts as changed.
        if (!oldToken.equals(token)) {
            final ApiClient registration = new ApiClient(getBaseContext());
            if (ApiClient.loggedIn && !registration.needsLogin()) {
                // Count of one, released in finally, so the wait ends even if the post throws.
                final CountDownLatch latch = new CountDownLatch(1);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This posts the value held by PreferenceHelper, not the local token
                            // variable.
                            registration.postText("/user/profile/update_comm_token", PreferenceHelper.getCloudMessagingToken());
                        } catch (Exception e) {
                            Log.e("InstanceIDService", "Posting the refreshed token failed", e);
                        } finally {
                            latch.countDown();
                        }
                    }
                }).start();
                // Wait at most 3 seconds for the registration to finish.
                try {
                    // The boolean result is ignored, so on timeout the method returns while the
                    // post may still be running; an interrupt is ignored the same way.
                    latch.await(3000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {}
            }
        }
    }
}
