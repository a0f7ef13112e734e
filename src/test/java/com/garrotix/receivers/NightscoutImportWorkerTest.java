package com.garrotix.receivers;

import static com.garrotix.ImportWaits.alarm;
import static com.garrotix.ImportWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import app.database.EntryStore;
import com.garrotix.R;
import com.garrotix.TestAccount;
import com.garrotix.activities.ManageDataActivity;

import java.util.List;

import nightscout.NightscoutServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import server.AppServer;

/**
 * Connecting Nightscout has the app server import the site's readings, then runs the import
 * worker, which goes on from the server's last-import time and stores the new one there; the
 * 5-minute alarm's import then brings only what is new, and after disconnecting the alarm's next
 * tick cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class NightscoutImportWorkerTest {

    @Test
    public void workerAndAlarmImportEachReadingOnce() throws Exception {
        AppServer server = TestAccount.signedIn("{\"username\":\"anna\",\"password\":\"secret1\"}");
        Context app = RuntimeEnvironment.getApplication();
        NightscoutServer site = new NightscoutServer("s3cret-api-key");
        long now = System.currentTimeMillis() / 60000 * 60000;
        site.addEntry(now - 3 * 3600000L, 180);
        site.addEntry(now - 2 * 3600000L, 90);
        TestWork.startWorkManager(app);

        ManageDataActivity activity = Robolectric.buildActivity(ManageDataActivity.class).setup().get();
        activity.nightscoutButton.syncButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_serving_edit)).setText(site.url());
        ((EditText) dialog.findViewById(R.id.dialog_serving_size_edit)).setText("s3cret-api-key");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.requests("/diary/entries/set_nightscout_timestamp").size() == 1);
        // The server imported the site's readings; the worker went on from the newest of them.
        assertEquals(1, server.requests("/data/import/import_nightscout").size());
        assertTrue(lastRequest(site).contains("find[date][$gte]=" + (now - 2 * 3600000L)));
        assertEquals(String.valueOf(now - 2 * 3600000L), lastBody(server, "/diary/entries/set_nightscout_timestamp"));
        assertEquals(2, nightscoutReadings(app));

        // The 5-minute alarm: its import asks from the stored time and adds only the new reading.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(alarms, NightscoutImportBroadcastReceiver.class);
        assertEquals(300000L, alarm.interval);
        site.addEntry(now - 30 * 60000L, 144);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.garrotix.ACTION_IMPORT_NIGHTSCOUT", started.getAction());
        Robolectric.buildService(AutoImportService.class, started).create().startCommand(0, 1);
        waitFor(() -> server.requests("/diary/entries/set_nightscout_timestamp").size() == 2);
        assertEquals(String.valueOf(now - 30 * 60000L), lastBody(server, "/diary/entries/set_nightscout_timestamp"));
        assertTrue(lastRequest(site).contains("find[date][$gte]=" + (now - 2 * 3600000L)));
        assertEquals(3, nightscoutReadings(app));

        // Disconnecting: the alarm's next tick cancels it.
        activity.nightscoutButton.unlinkButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        alarms.fireAlarm(alarm(alarms, NightscoutImportBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm(alarms, NightscoutImportBroadcastReceiver.class));
        site.stop();
        server.stop();
    }

    private static String lastRequest(NightscoutServer site) {
        synchronized (site.requests) {
            return site.requests.get(site.requests.size() - 1);
        }
    }

    private static String lastBody(AppServer server, String path) {
        List<String[]> requests = server.requests(path);
        return requests.get(requests.size() - 1)[2];
    }

    private static int nightscoutReadings(Context app) {
        Cursor rows = EntryStore.getInstance(app).database.rawQuery(
                "SELECT entry_datetime FROM entries_table WHERE deleted IS NULL AND glucose > 0 AND notes LIKE '[Nightscout]%'", null);
        int count = rows.getCount();
        rows.close();
        return count;
    }
}
