package com.garrotix.activities;

import static com.garrotix.ImportWaits.alarm;
import static com.garrotix.ImportWaits.importDone;
import static com.garrotix.ImportWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.garrotix.StartApp;
import com.garrotix.receivers.FendariaBroadcastReceiver;
import com.garrotix.db.synchronization.Fendaria;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import api.ApiClient;
import api.DiarySync;
import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import fendaria.FendariaServer;
import server.AppServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Fendaria from the manage-data screen: a redirect with a code Fendaria did not issue links
 * nothing; the sign-in's redirect stores the token and sets the hourly alarm; each alarm imports
 * the new glucose values, calibrations and events once; unlinking stops the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class FendariaAuthenticationActivityTest {
    private static final long MINUTE = 60000L;

    @Test
    public void linksThroughRedirectAndHourlyAlarmImportsOnce() throws Exception {
        StartApp.prepareDevice();
        PreferenceHelper.appContext = null; // the settings of an earlier test class's app
        Application app = RuntimeEnvironment.getApplication();
        FendariaServer fendaria = new FendariaServer();
        System.setProperty("fendaria.url", fendaria.apiUrl());
        long now = System.currentTimeMillis() / MINUTE * MINUTE;
        add(fendaria, "egvs", now - 180 * MINUTE, new JSONObject().put("value", 180).put("trend", "flat").put("trendRate", 0.1));
        add(fendaria, "egvs", now - 120 * MINUTE, new JSONObject().put("value", 90).put("trend", "singleDown").put("trendRate", -1.2));
        add(fendaria, "calibrations", now - 150 * MINUTE, new JSONObject().put("value", 126).put("unit", "mg/dL"));
        add(fendaria, "events", now - 60 * MINUTE, new JSONObject().put("eventType", "carbs").put("value", 40));
        PreferenceHelper.initialize(app, true);
        AppServer server = AppServer.start();
        server.pointAppAt(app);
        new ApiClient(app).postJson("/user/profile/register",
                "{\"username\":\"anna\",\"password\":\"secret1\",\"email\":\"anna@example.org\",\"firstname\":\"Anna\",\"lastname\":\"Berg\"}");
        new DiarySync(app).login("anna", "secret1", null, null);
        // On a device the work library's start-up provider, merged into the manifest, does this.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // A redirect carrying a code Fendaria never issued: the token is refused, nothing is linked.
        Robolectric.buildActivity(FendariaAuthenticationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("diabm://dexcom.authentication.callback?code=forged"))).setup();
        waitFor(() -> fendaria.requests.contains("POST /v2/oauth2/token HTTP/1.1"));
        Thread.sleep(500);
        assertFalse(PreferenceHelper.isUseFendaria());
        assertNull(alarm(alarms, FendariaBroadcastReceiver.class));

        ManageDataActivity screen = Robolectric.buildActivity(ManageDataActivity.class).setup().get();
        screen.fendariaButton.syncButton.performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, login.getAction());
        // The browser signs in at Fendaria, which redirects to the app.
        HttpURLConnection browser = (HttpURLConnection) new URL(login.getDataString()).openConnection();
        browser.setInstanceFollowRedirects(false);
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(FendariaAuthenticationActivity.class.getName(),
                app.getPackageManager().resolveActivity(redirect, 0).activityInfo.targetActivity);
        Robolectric.buildActivity(FendariaAuthenticationActivity.class, redirect).setup();
        waitFor(PreferenceHelper::isUseFendaria);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_FENDARIA_ACCESS_TOKEN", "").startsWith("token"));
        assertEquals(60 * MINUTE, alarm(alarms, FendariaBroadcastReceiver.class).getIntervalMs());

        // The alarms come to the app in a later process: the token is read back from the settings.
        Fendaria.accessToken = "";
        fireAndWait(alarms, fendaria, app);
        long later = System.currentTimeMillis() / 1000 * 1000;
        add(fendaria, "egvs", later, new JSONObject().put("value", 144).put("trend", "flat").put("trendRate", 0));
        Thread.sleep(1100);
        fireAndWait(alarms, fendaria, app);
        Cursor rows = EntryStore.getInstance(app).database.rawQuery("SELECT entry_datetime, glucose, carbs FROM entries_table"
                + " WHERE deleted IS NULL AND notes LIKE '[Fendaria]%' ORDER BY entry_datetime", null);
        assertEquals(5, rows.getCount());
        long[] times = {now - 180 * MINUTE, now - 150 * MINUTE, now - 120 * MINUTE, now - 60 * MINUTE, later};
        double[] glucose = {9.99, 6.99, 4.995, 0, 7.99};
        for (int i = 0; i < 5; i++) {
            rows.moveToNext();
            assertEquals(times[i], rows.getLong(0));
            assertEquals(glucose[i], rows.getDouble(1), 0.01);
        }
        rows.moveToPosition(3);
        assertEquals(40.0, rows.getDouble(2), 0.01);
        rows.close();

        Fendaria.appContext = null; // unlinked in a later process, before any import ran in it
        screen.fendariaButton.unlinkButton.performClick();
        int requests = fendaria.requests.size();
        alarms.fireAlarm(alarm(alarms, FendariaBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm(alarms, FendariaBroadcastReceiver.class));
        assertEquals(requests, fendaria.requests.size());
        fendaria.stop();
        server.stop();
    }

    /** A record at that time; the receiver's clock shows it an hour later than UTC. */
    private static void add(FendariaServer fendaria, String kind, long time, JSONObject record) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        fendaria.add(kind, format.format(new Date(time)), format.format(new Date(time + 60 * MINUTE)), record);
    }

    /** Fires the hourly alarm and waits until its import work has asked Fendaria and ended. */
    private static void fireAndWait(ShadowAlarmManager alarms, FendariaServer fendaria, Application app) throws Exception {
        int before = fendaria.requests.size();
        alarms.fireAlarm(alarm(alarms, FendariaBroadcastReceiver.class));
        waitFor(() -> fendaria.requests.size() >= before + 3 && importDone(app, "com.garrotix.ACTION_IMPORT_FENDARIA"));
    }
}
