package com.lorvivel.dashboard.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.wtf.PreferenceStore;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import lorvivel.LorvivelServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the tests of the SDK's sign-in screens share. */
final class AppAuthenticationHelper {

    private AppAuthenticationHelper() {
    }

    /**
     * Connects the assistant to the server: it knows the app "garrotix-app" (secret "app-secret")
     * and its package, lorvivel.url points at it, the SDK holds its anonymous user's access token and
     * location is granted. Returns the server's answer for the anonymous user.
     */
    static JSONObject connectedAssistant(Application app, LorvivelServer server) throws Exception {
        server.addApp("garrotix-app", "app-secret");
        server.addApp("garrotix-app#android", app.getPackageName());
        System.setProperty("lorvivel.url", server.url());
        JSONObject anonymous = new JSONObject(new String(new URL(server.url()
                + "/api/v1/authenticate?app_uid=garrotix-app&app_secret=app-secret").openStream().readAllBytes(), StandardCharsets.UTF_8));
        PreferenceStore.getInstance(app).setAccessToken(anonymous.getString("accessToken"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return anonymous;
    }

    /** Runs the next command the screens started at the SDK's command service, as Android would. */
    static void runCommand(Application app, int command) {
        Intent started = shadowOf(app).getNextStartedService();
        while (!CommandService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(command, started.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1));
        Robolectric.buildService(CommandService.class, started).create().startCommand(0, 1);
    }
}
