package com.garrotix.activities;

import static com.garrotix.ImportWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.garrotix.R;
import com.garrotix.StartApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.database.EntryStore;
import app.fendaria.NightscoutSync;
import app.insulin.PreferenceHelper;
import nightscout.NightscoutServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Nightscout from the manage-data screen: a wrong secret is refused with the code's message, the
 * right one (sent SHA-1 hashed) stores the link, and the import brings the site's readings into
 * the diary once, however often it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageDataNightscoutTest {

    @Test
    public void connectsAndImportsReadingsOnce() throws Exception {
        StartApp.prepareDevice();
        PreferenceHelper.appContext = null; // the settings of an earlier test class's app
        NightscoutServer site = new NightscoutServer("s3cret-api-key");
        long now = System.currentTimeMillis() / 60000 * 60000;
        site.addEntry(now - 3 * 3600000L, 180);
        site.addEntry(now - 2 * 3600000L, 90);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        site.addTreatment(new JSONObject().put("eventType", "Meal Bolus")
                .put("created_at", iso.format(new Date(now - 90 * 60000L))).put("insulin", 4).put("carbs", "40"));
        site.addTreatment(new JSONObject().put("eventType", "BG Check")
                .put("created_at", iso.format(new Date(now - 5 * 3600000L))).put("glucose", 126).put("units", "mg/dl"));
        site.addTreatment(new JSONObject().put("eventType", "Correction Bolus")
                .put("created_at", iso.format(new Date(now - 4 * 3600000L))).put("glucose", 180).put("units", "mg/dl").put("insulin", 2));
        // The app server is not part of this test: its calls fail at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("PREF_SERVER_URL", "http://127.0.0.1:9").commit();
        // On a device the work library's start-up provider, merged into the manifest, does this.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        ManageDataActivity activity = Robolectric.buildActivity(ManageDataActivity.class).setup().get();

        connect(activity, site.url(), "wrong");
        waitFor(() -> "Cannot connect!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!PreferenceHelper.isNightscoutEnabled());
        connect(activity, site.url() + "/", "s3cret-api-key");
        waitFor(PreferenceHelper::isNightscoutEnabled);

        // What the import worker runs, from the stored link.
        for (int run = 0; run < 2; run++) {
            new NightscoutSync(activity).downloadRange(now - 86400000L, now);
        }
        Cursor rows = EntryStore.getInstance(activity).database.rawQuery(
                "SELECT entry_datetime, glucose, carbs, bolus FROM entries_table WHERE deleted IS NULL AND notes LIKE '[Nightscout]%' ORDER BY entry_datetime", null);
        assertEquals(5, rows.getCount());
        rows.moveToFirst();
        // the glucose of the treatments
        assertEquals(6.99, rows.getDouble(1), 0.01);
        rows.moveToNext();
        assertEquals(9.99, rows.getDouble(1), 0.01);
        rows.moveToNext();
        assertEquals(now - 3 * 3600000L, rows.getLong(0));
        assertEquals(9.99, rows.getDouble(1), 0.01);
        rows.moveToNext();
        assertEquals(now - 2 * 3600000L, rows.getLong(0));
        assertEquals(5.0, rows.getDouble(1), 0.01);
        rows.moveToNext();
        assertEquals(now - 90 * 60000L, rows.getLong(0));
        assertEquals(40.0, rows.getDouble(2), 0.01);
        assertEquals(4.0, rows.getDouble(3), 0.01);
        rows.close();
        site.stop();
    }

    /** Taps Nightscout, types the address and secret into the dialog and starts. */
    private static void connect(ManageDataActivity activity, String url, String secret) {
        activity.nightscoutButton.syncButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_serving_edit)).setText(url);
        ((EditText) dialog.findViewById(R.id.dialog_serving_size_edit)).setText(secret);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
