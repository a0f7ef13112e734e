package com.garrotix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import api.ApiClient;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;
import app.sync.ReportUtils;
import app.ui2.AppUtils;
import com.garrotix.TestAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.AppServer;

/**
 * After login, a sync queued through WorkManager sends the entry made on the phone to the server
 * and brings down the entry the server holds from another device.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {
    private AppServer server;
    private Context app;
    private int userId;
    private int syncsAtLogin;

    @Before
    public void freshStaticsAndSignIn() throws Exception {
        // The app's statics belong to each test's application: settings and diary start anew.
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        server = TestAccount.signedIn(
                "{\"username\":\"anna\",\"password\":\"secret1\",\"email\":\"anna@example.org\",\"firstname\":\"Anna\",\"lastname\":\"Berg\"}");
        app = RuntimeEnvironment.getApplication();
        userId = server.user("anna").get("user_id").getAsInt();
        syncsAtLogin = server.requests("/diary/sync_v1/entries/").size();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void syncSendsPhoneEntriesAndBringsOthersDown() throws Exception {

        LogEntry other = new LogEntry(System.currentTimeMillis() - 3600000L);
        other.entryId = 424242L;
        other.glucose = 7.5f;
        other.pulse = 72;
        Thread.sleep(5);
        server.addEntry(userId, other);
        // the same new entry twice in one exchange is stored once
        server.addEntry(userId, other);
        LogEntry phone = new LogEntry(System.currentTimeMillis());
        phone.glucose = 5.25f;
        phone.flagBits = 1;
        EntryStore.getInstance(app).saveEntry(phone);

        TestWork.startWorkManager(app);
        ReportUtils.startSync(app, false, false, false, true, false, false);
        for (int i = 0; i < 100 && EntryStore.getInstance(app).getEntryByInputId(424242L) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        List<String[]> syncs = server.requests("/diary/sync_v1/entries/");
        assertEquals(syncsAtLogin + 1, syncs.size());
        assertTrue(syncs.get(syncs.size() - 1)[2], syncs.get(syncs.size() - 1)[2].startsWith("1\n"));
        assertTrue(syncs.get(syncs.size() - 1)[2].contains(AppUtils.encodeLong(phone.entryId) + "\t"));
        LogEntry down = EntryStore.getInstance(app).getEntryByInputId(424242L);
        assertNotNull(down);
        assertEquals(7.5f, down.glucose, 0.001f);
        assertEquals(72, down.pulse);
        assertEquals(1, EntryStore.getInstance(app).countRows("entries_table", "input_id=424242"));
    }

    @Test
    public void failedEntriesExchangeKeepsPhoneEntryPending() throws Exception {
        long entriesSyncedAt = new PrefsHelper(app, 15).getLong(userId, "AUTO_SYNC_ENTRIES_TIMESTAMP");
        LogEntry phone = new LogEntry(System.currentTimeMillis());
        phone.glucose = 5.25f;
        phone.flagBits = 1;
        EntryStore.getInstance(app).saveEntry(phone);
        Thread.sleep(5);
        // The server ends the session, so it refuses the entries exchange (401).
        new ApiClient(app).postBytes("/user/authentication/logout", new byte[0]);

        SyncWorker.Companion.runSync(app, false, false, false, false, true, false, false);

        assertEquals(syncsAtLogin + 1, server.requests("/diary/sync_v1/entries/").size());
        assertEquals(1, EntryStore.getInstance(app).getEntryByInputId(phone.entryId).flagBits);
        assertEquals(entriesSyncedAt, new PrefsHelper(app, 15).getLong(userId, "AUTO_SYNC_ENTRIES_TIMESTAMP"));
    }
}
