package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.util.Pair;

import app.database.LogEntry;
import com.garrotix.ImportWaits;
import com.garrotix.TestAccount;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import server.AppServer;

/**
 * The prescription screen's export hands the system download manager the app server's entries and
 * food exports with the session; fetched the way the download manager would, the entries file
 * holds the server's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerExportTest {

    @Test
    public void exportDownloadsTheServersEntries() throws Exception {
        AppServer server = TestAccount.signedIn("{\"username\":\"anna\",\"password\":\"secret1\"}");
        Context app = RuntimeEnvironment.getApplication();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        LogEntry entry = new LogEntry(format.parse("2026-11-30 12:45").getTime());
        entry.entryId = 5150L;
        entry.timeZoneId = "Europe/Berlin";
        entry.glucose = 6.5f;
        entry.insulinDose = 45f;
        entry.bolus = 4f;
        entry.notes = "lunch";
        server.addEntry(server.user("anna").get("user_id").getAsInt(), entry);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        DiGAPrescriptionActivity screen = Robolectric.buildActivity(DiGAPrescriptionActivity.class).setup().get();
        screen.scanButton.performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        ImportWaits.waitFor(() -> downloads.getRequestCount() >= 2, 100);
        assertEquals(2, downloads.getRequestCount());

        List<String> files = new ArrayList<>();
        for (long id = 0; id < 4; id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request != null) {
                files.add(download(shadowOf(request)));
            }
        }
        String entries = files.get(0).startsWith("Date") ? files.get(0) : files.get(1);
        assertEquals("Date,Glucose (mmol/L),Carbs (g),Bolus (U),Basal (U),Notes\n"
                + "2026-11-30 12:45,6.5,45.0,4.0,0.0,\"lunch\"\n", entries);
        server.stop();
    }

    /** What the download manager does: requests the URI with the headers into the destination. */
    private static String download(ShadowDownloadManager.ShadowRequest request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        for (Pair<String, String> header : request.getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        assertEquals(200, connection.getResponseCode());
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, file.toPath());
        }
        assertTrue(file.getName(), file.getName().endsWith(".csv"));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
