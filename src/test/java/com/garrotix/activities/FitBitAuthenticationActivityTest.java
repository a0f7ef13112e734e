package com.garrotix.activities;

import static com.garrotix.ImportWaits.importDone;
import static com.garrotix.ImportWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.garrotix.StartApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import fitbit.FitbitServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Fitbit: the sign-in redirect stores the token and the user's name and sets the 15-minute alarm;
 * each alarm imports the activities and weights once; unlinking on the manage-data screen drops
 * the token.
 */
@RunWith(RobolectricTestRunner.class)
public class FitBitAuthenticationActivityTest {

    @Test
    public void redirectLinksFitbitAndAlarmImportsOnce() throws Exception {
        StartApp.prepareDevice();
        PreferenceHelper.appContext = null; // the settings of an earlier test class's app
        Application app = RuntimeEnvironment.getApplication();
        FitbitServer fitbit = new FitbitServer("tok-123", "Ann Walker");
        System.setProperty("fitbit.url", fitbit.url());
        long now = System.currentTimeMillis() / 60000 * 60000;
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        fitbit.addActivity(new JSONObject().put("activityTypeId", 90013).put("activityName", "Walk").put("steps", 3200)
                .put("activeDuration", 1800000).put("originalStartTime", iso.format(new Date(now - 24 * 3600000L))));
        long weighed = now - 20 * 3600000L;
        fitbit.addWeight(new SimpleDateFormat("yyyy-MM-dd").format(new Date(weighed)),
                new SimpleDateFormat("HH:mm:ss").format(new Date(weighed)), 72);
        // The app server is not part of this test: its calls fail at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_SERVER_URL", "http://127.0.0.1:9").commit();
        // On a device the work library's start-up provider, merged into the manifest, does this.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());

        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("diabm://fitbit#access_token=tok-123&user_id=AB12&token_type=Bearer"));
        FitBitAuthenticationActivity auth = Robolectric.buildActivity(FitBitAuthenticationActivity.class, redirect).setup().get();
        waitFor(() -> "Ann Walker".equals(app.getSharedPreferences("FitBitPrefs", 0).getString("garrotix.com.FITBIT.USERNAME", null)));
        assertEquals(ManageDataActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(15 * 60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());
        for (int run = 0; run < 2; run++) {
            int before = fitbit.requests.size();
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            waitFor(() -> fitbit.requests.size() >= before + 2 && importDone(app, "com.garrotix.ACTION_IMPORT_FITBIT"));
        }
        Cursor rows = EntryStore.getInstance(app).database.rawQuery(
                "SELECT entry_datetime, notes, weight FROM entries_table WHERE deleted IS NULL AND notes LIKE '%[FitBit]%' ORDER BY entry_datetime", null);
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(now - 24 * 3600000L, rows.getLong(0));
        assertTrue(rows.getString(1), rows.getString(1).contains("Activity:Walk"));
        rows.moveToNext();
        assertEquals(weighed, rows.getLong(0));
        assertEquals(72.0, rows.getDouble(2), 0.01);
        rows.close();

        ManageDataActivity screen = Robolectric.buildActivity(ManageDataActivity.class).setup().get();
        screen.fitbitButton.unlinkButton.performClick();
        assertEquals("", app.getSharedPreferences("FitBitPrefs", 0).getString("garrotix.com.FITBIT.OAUTH2.TOKEN", null));
        fitbit.stop();
    }
}
