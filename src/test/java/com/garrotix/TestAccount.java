package com.garrotix;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import api.ApiClient;
import api.DiarySync;
import app.insulin.PreferenceHelper;
import server.AppServer;

/** A prepared device signed in as "anna" on the app server stand-in. */
public final class TestAccount {
    private TestAccount() {
    }

    /**
     * Prepares the device and the preferences helper, starts the app server and points the app at
     * it, registers "anna" (password "secret1") with that JSON and logs her in; returns the server.
     */
    public static AppServer signedIn(String registration) throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        AppServer server = AppServer.start();
        server.pointAppAt(app);
        new ApiClient(app).postJson("/user/profile/register", registration);
        new DiarySync(app).login("anna", "secret1", null, null);
        return server;
    }
}
