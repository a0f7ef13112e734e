package com.garrotix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The assistant's event notifications: dismiss keeps the event's settings and the notification,
 * suspend (leaving home, driving, walking) sets an end time 8 hours ahead, disable turns the
 * event's setting off; both cancel the notification. Each action is tagged as an engagement.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvivelBroadcastReceiverTest {

    /** Starts the Facebook SDK, which the receiver cancels through, as facebook-core's provider starts it on a device. */
    public static void startFacebookSdk(Context app) {
        FacebookSdk.setApplicationId("0");
        FacebookSdk.setClientToken("0");
        FacebookSdk.sdkInitialize(app);
    }

    @Test
    public void notificationActionsChangeAssistantSettings() {
        Application app = RuntimeEnvironment.getApplication();
        startFacebookSdk(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("assistant", "Assistant", NotificationManager.IMPORTANCE_DEFAULT));
        for (int id : new int[]{40, 70, 10}) {
            notifications.notify(id, new Notification.Builder(app, "assistant").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        }
        SharedPreferences prefs = app.getSharedPreferences("LORVIVEL_PREFS", Context.MODE_PRIVATE);
        prefs.edit().putString("PREF_PENDING_EVENT_4", "userWokeUp").commit();
        // The assistant SDK holds a signed-in user, so each action is tagged as an engagement.
        SharedPreferences sdk = app.getSharedPreferences("lorvivel_preferences", Context.MODE_PRIVATE);
        sdk.edit().putString("LORVIVEL_USER_ID", "u1").putString("ACCESS_TOKEN", "t1").commit();

        send(app, 4, 40, "DISMISS");
        assertFalse(prefs.contains("PREF_PENDING_EVENT_4"));
        assertFalse(prefs.contains("PREF_WOKE_UP_ENABLED"));
        assertNotNull(shadowOf(notifications).getNotification(40));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_LORVIVEL_EVENT_RECEIVED", false));

        long before = System.currentTimeMillis();
        send(app, 7, 70, "SUSPEND");
        long until = prefs.getLong("PREF_DRIVING_SUSPENDED_TIME", 0L);
        assertTrue(until >= before + 8 * 3600000L && until <= System.currentTimeMillis() + 8 * 3600000L);
        assertFalse(prefs.contains("PREF_DRIVING_ENABLED"));
        assertNull(shadowOf(notifications).getNotification(70));

        // Bedtime events can't be suspended: SUSPEND turns them off like DISABLE.
        send(app, 1, 10, "SUSPEND");
        assertFalse(prefs.getBoolean("PREF_BEFORE_BED_ENABLED", true));
        assertNull(shadowOf(notifications).getNotification(10));

        send(app, 8, 80, "DISABLE");
        assertFalse(prefs.getBoolean("PREF_DRIVING_ENABLED", true));
        assertEquals(1, notifications.getActiveNotifications().length);
        String tagged = sdk.getString("PENDING_ENGAGEMENTS", "");
        assertTrue(tagged, tagged.contains("\"feature\":\"close\"") && tagged.contains("\"feature\":\"snooze\"")
                && tagged.contains("\"feature\":\"opt_out\""));
    }

    private static void send(Application app, int eventCode, int notificationId, String action) {
        Intent intent = new Intent(app, LorvivelBroadcastReceiver.class)
                .putExtra("LORVIVEL_EVENT_CODE", eventCode)
                .putExtra("NOTIFICATION_ID", notificationId)
                .putExtra("ACTION", action);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
