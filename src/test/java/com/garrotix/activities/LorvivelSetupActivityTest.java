package com.garrotix.activities;

import static com.garrotix.ImportWaits.waitFor;
import static com.garrotix.receivers.LorvivelBroadcastReceiverTest.startFacebookSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import api.ApiClient;
import api.DiarySync;
import app.insulin.PreferenceHelper;
import com.garrotix.StartApp;
import com.garrotix.receivers.LorvivelBroadcastReceiver;
import com.garrotix.receivers.MessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.lorvivel.resources.authentication.AuthenticationState;
import com.lorvivel.wtf.AuthenticateManager;
import com.lorvivel.wtf.LorvivelManager;

import java.util.Map;

import lorvivel.LorvivelServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import server.AppServer;

/**
 * After login the setup screen connects the assistant: the SDK authenticates at its server, which
 * pushes the user's tokens (handed to the app's MessagingService as Firebase would); the token
 * reaches LorvivelTokenReceiver and is registered with the app server. Subscribing stores the
 * events at the SDK's server, and simulated events come back as notifications, read out; disconnecting makes the SDK and its server forget the user.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvivelSetupActivityTest {
    private AppServer server;
    private LorvivelServer lorvivel;

    @After
    public void stopServers() throws Exception {
        server.stop();
        lorvivel.stop();
        System.clearProperty("lorvivel.url");
        System.clearProperty("lorvivel.app_uid");
        System.clearProperty("lorvivel.app_secret");
    }


    /** Presses simulate and hands the pushes of the events subscribed to to MessagingService. */
    private void simulate(LorvivelSetupActivity screen, int subscribed) throws InterruptedException {
        int sent = lorvivel.pushes.size();
        screen.simulateButton.performClick();
        waitFor(() -> lorvivel.pushes.size() == sent + subscribed);
        for (Map<String, String> push : lorvivel.pushes.subList(sent, sent + subscribed)) {
            deliver(push);
        }
    }

    private static void deliver(Map<String, String> push) {
        Bundle data = new Bundle();
        data.putString("pushType", push.get("pushType"));
        data.putString("pushData", push.get("pushData"));
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void connectStoresTokenSubscribeAndForget() throws Exception {
        StartApp.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        PreferenceHelper.initialize(app, true);
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"cara\",\"password\":\"secret1\"}");
        new DiarySync(app).login("cara", "secret1", null, null);
        int userId = PreferenceHelper.getCurrentUserId();
        lorvivel = new LorvivelServer();
        lorvivel.addApp("garrotix-app", "app-secret");
        System.setProperty("lorvivel.url", lorvivel.url());
        System.setProperty("lorvivel.app_uid", "garrotix-app");
        System.setProperty("lorvivel.app_secret", "app-secret");
        app.getSharedPreferences("CLOUD_MESSAGING_PREFS", 0).edit().putString("TOKEN", "push-1").commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        LorvivelSetupActivity screen = Robolectric.buildActivity(LorvivelSetupActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.setupPanel.getVisibility());
        screen.connectButton.performClick();
        waitFor(() -> !lorvivel.pushes.isEmpty()
                && AuthenticateManager.getInstance(app).state == AuthenticationState.AccessTokenRequested);
        Map<String, String> push = lorvivel.pushes.get(0);
        assertEquals("push-1", push.get("to"));
        deliver(push);
        waitFor(() -> screen.settingsPanel.getVisibility() == View.VISIBLE);

        String token = PreferenceManager.getDefaultSharedPreferences(app).getString(userId + "_LORVIVEL_ACCESS_TOKEN", null);
        assertNotNull(token);
        JsonObject registration = server.lorvivelRegistration(userId);
        assertEquals(token, registration.get("lorvivel_access_token").getAsString());
        String assistantUser = registration.get("lorvivel_user_id").getAsString();
        assertTrue(lorvivel.subscriptions.containsKey(assistantUser));

        LorvivelManager manager = LorvivelManager.getInstance(app);
        app.getSharedPreferences("LORVIVEL_PREFS", 0).edit().putBoolean("PREF_WOKE_UP_ENABLED", false)
                .putBoolean("PREF_DRIVING_ENABLED", false).commit();
        screen.subscribeButton.performClick();
        waitFor(() -> lorvivel.subscriptions.get(assistantUser).size() == 2);
        assertEquals("userIsAboutToGoToSleep", lorvivel.subscriptions.get(assistantUser).get("userIsAboutToGoToSleep").getString("eventName"));
        assertEquals("userLeftHome", lorvivel.subscriptions.get(assistantUser).get("userLeftHome").getString("eventName"));

        // Simulated events come back by push: the subscribed ones show their notifications, whose
        // actions go to LorvivelBroadcastReceiver; a suspended event shows none until it ends.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        simulate(screen, 2);
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertNull(shadowOf(notifications).getNotification(4));
        Notification leftHome = shadowOf(notifications).getNotification(5);
        assertEquals(3, leftHome.actions.length);
        // dismissing it is tagged as an engagement of the connected user
        startFacebookSdk(app);
        new LorvivelBroadcastReceiver().onReceive(app, shadowOf(leftHome.actions[0].actionIntent).getSavedIntent());
        assertTrue(app.getSharedPreferences("lorvivel_preferences", 0).getString("PENDING_ENGAGEMENTS", "").contains("\"feature\":\"close\""));
        Intent suspend = shadowOf(leftHome.actions[1].actionIntent).getSavedIntent();
        assertEquals("SUSPEND", suspend.getStringExtra("ACTION"));
        new LorvivelBroadcastReceiver().onReceive(app, suspend);
        assertNull(shadowOf(notifications).getNotification(5));
        notifications.cancelAll();
        simulate(screen, 2);
        assertNull(shadowOf(notifications).getNotification(5));
        String bedtime = shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT);
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(bedtime, voice.getLastSpokenText());

        screen.findViewById(com.garrotix.R.id.lorvivel_disconnect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.setupPanel.getVisibility() == View.VISIBLE);
        assertFalse(lorvivel.subscriptions.containsKey(assistantUser));
        assertNull(manager.client.getUserAccessToken());
        assertFalse(LorvivelManager.isConnected(app));
    }
}
