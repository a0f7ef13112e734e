package com.lorvivel.wtf;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Gets the device's push token from Firebase Messaging off the main thread, then registers it.
 */
public final class GcmRegistrationTask extends AsyncTask<Void, Void, String> {

    private final GcmRegistrationUtils utils;
    private final String senderId;
    private final Context context;

    public GcmRegistrationTask(GcmRegistrationUtils utils, String senderId, Context context) {
        this.utils = utils;
        this.senderId = senderId;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String token) {
        if (token != null && !token.isEmpty()) {
            utils.register(context, token);
            utils.markSynced(context);
        }
    }
}
