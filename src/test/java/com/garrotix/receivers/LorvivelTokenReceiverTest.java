package com.garrotix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.insulin.PreferenceHelper;

/**
 * The assistant SDK hands its access token to LorvivelTokenReceiver, which keeps it with the time
 * among the current user's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvivelTokenReceiverTest {

    @Test
    public void tokenIsStoredForTheUser() {
        StartApp.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        long before = System.currentTimeMillis();

        app.sendBroadcast(new Intent(app, LorvivelTokenReceiver.class).putExtra("LORVIVEL_ACCESS_TOKEN", "tok-1"));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String user = PreferenceHelper.getCurrentUserId() + "_";
        assertEquals("tok-1", prefs.getString(user + "LORVIVEL_ACCESS_TOKEN", null));
        assertTrue(prefs.getLong(user + "LORVIVEL_ACCESS_TOKEN_TIMESTAMP", 0L) >= before);
    }
}
