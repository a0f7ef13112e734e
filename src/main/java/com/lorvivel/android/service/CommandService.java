package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.EnvironmentHolder;
import com.lorvivel.wtf.HttpExecutor;
import com.lorvivel.wtf.HttpRequest;
import com.lorvivel.wtf.PreferenceStore;

/**
 * Runs the SDK's commands that the app sends in "com.lorvivel.android.EXTRA_COMMAND"; command 63
 * sends the user's external id ("EXTRA_EXTERNAL_ID") to the server.
 */
public class CommandService extends IntentService {

    public CommandService() {
        super("CommandService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1) != 63) {
            return;
        }
        try {
            HttpRequest http = new HttpRequest();
            http.method = 1;
            http.accessToken = PreferenceStore.getInstance(this).getAccessToken();
            http.url = HttpExecutor.url(EnvironmentHolder.getEnvironment(this), "/api/v1/user/external_id",
                    "external_id", intent.getStringExtra("EXTRA_EXTERNAL_ID"));
            HttpExecutor.execute(this, http);
        } catch (Exception e) {
            Logger.log(this, Logger.Level.ERROR, Logger.Category.SERVICE, "CommandService", "onHandleIntent()", e);
        }
    }
}
