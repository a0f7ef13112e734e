package com.garrotix.activities;

import static com.garrotix.ImportWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.database.EntryStore;
import com.garrotix.R;
import com.garrotix.TestAccount;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/**
 * A meter file picked on the manage-data screen is uploaded to the app server; a date format that
 * doesn't fit its rows asks again, the right one imports them, and the readings come down to the
 * diary with the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageDataImportTest {

    @Test
    public void meterFileComesBackAsEntries() throws Exception {
        AppServer server = TestAccount.signedIn("{\"username\":\"anna\",\"password\":\"secret1\"}");
        Context app = RuntimeEnvironment.getApplication();
        File meterFile = new File(app.getCacheDir(), "meter.csv");
        Files.write(meterFile.toPath(), "Date;Glucose (mg/dL)\n2026-12-01 07:30;126\n2026-12-01 12:15;99\n".getBytes(StandardCharsets.UTF_8));

        ManageDataActivity activity = Robolectric.buildActivity(ManageDataActivity.class).setup().get();
        activity.importButton.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(meterFile)));

        chooseDateFormat(0); // dd/MM/yyyy HH:mm: the rows don't parse, so the choice comes again
        waitFor(() -> server.requests("/data/import/import_uploaded").size() == 1);
        chooseDateFormat(2); // yyyy-MM-dd HH:mm
        waitFor(() -> app.getString(R.string.import_ok).equals(ShadowToast.getTextOfLatestToast()));

        Cursor rows = EntryStore.getInstance(app).database.rawQuery(
                "SELECT entry_datetime, glucose FROM entries_table WHERE deleted IS NULL ORDER BY entry_datetime", null);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals(format.parse("2026-12-01 07:30").getTime(), rows.getLong(0));
        assertEquals(6.99, rows.getDouble(1), 0.01);
        rows.moveToNext();
        assertEquals(format.parse("2026-12-01 12:15").getTime(), rows.getLong(0));
        assertEquals(5.49, rows.getDouble(1), 0.01);
        rows.close();
        server.stop();
    }

    /** Waits for the date format choice, picks the format at index and saves. */
    private static void chooseDateFormat(int index) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
