package com.garrotix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garrotix.StartApp;
import com.garrotix.activities.LogEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.ble.BaseBleManager;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;

/**
 * Insulin pen: a bolus the pen never confirmed raises the pending-injection notification, which
 * opens the dose's entry and ends the pending state.
 */
@RunWith(RobolectricTestRunner.class)
public class InjectionPendingTimerBroadcastReceiverTest {

    @Test
    public void unconfirmedDoseNotifiesAndOpensEntry() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        LogEntry dose = new LogEntry(System.currentTimeMillis());
        dose.externalId = 42L;
        dose.bolus = 4.5f;
        BaseBleManager.setInjectionPending(app, false, true);

        Intent fired = shadowOf(BaseBleManager.createAlarmIntent(app, dose, false)).getSavedIntent();
        new InjectionPendingTimerBroadcastReceiver().onReceive(app, fired);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(444);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LogEntryActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(42L, opens.getLongExtra("ENTRY_ID", 0));
        assertFalse(app.getSharedPreferences("INSULIN_INJECTOR_PREFS", 0).getBoolean("INSULIN_INJECTOR_PREF_PENDING_BOLUS_INJECTION", true));
    }
}
