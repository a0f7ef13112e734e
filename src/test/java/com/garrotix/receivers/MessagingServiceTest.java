package com.garrotix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import api.ApiClient;
import api.DiarySync;
import app.insulin.PreferenceHelper;
import com.garrotix.StartApp;
import com.garrotix.activities.ProfileActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * Push data messages: NOTIFICATION shows a news notification whose tap opens the named screen;
 * SYNC runs the entries sync against the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Test
    public void notificationMessageShowsNotificationThatOpensScreen() throws Exception {
        StartApp.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("action", "NOTIFICATION");
        data.putString("notification_screen", "UserProfile");
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Your profile");
        data.putString("gcm.n.body", "Please add your therapy");
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(444);
        assertNotNull(shown);
        assertEquals("news_channel", shown.getChannelId());
        assertNotNull(manager.getNotificationChannel("news_channel"));
        assertEquals("Your profile", shadowOf(shown).getContentTitle().toString());

        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(null, shadowOf(manager).getNotification(444));
    }

    @Test
    public void dataOnlyNotificationMessageShowsNotification() {
        StartApp.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("action", "NOTIFICATION");
        data.putString("notification_screen", "UserProfile");
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(444));
    }

    @Test
    public void syncMessageRunsEntriesSync() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        AppServer server = AppServer.start();
        try {
            server.pointAppAt(app);
            new ApiClient(app).postJson("/user/profile/register",
                    "{\"username\":\"ben\",\"password\":\"secret1\",\"email\":\"ben@example.org\",\"firstname\":\"Ben\",\"lastname\":\"Lind\"}");
            new DiarySync(app).login("ben", "secret1", null, null);
            int syncsAtLogin = server.requests("/diary/sync_v1/entries/").size();
            TestWork.startWorkManager(app);

            Bundle data = new Bundle();
            data.putString("action", "SYNC");
            data.putString("entries", "true");
            Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
            for (int i = 0; i < 100 && server.requests("/diary/sync_v1/entries/").size() == syncsAtLogin; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertEquals(syncsAtLogin + 1, server.requests("/diary/sync_v1/entries/").size());
        } finally {
            server.stop();
        }
    }
}
