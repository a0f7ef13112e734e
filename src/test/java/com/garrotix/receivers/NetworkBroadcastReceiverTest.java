package com.garrotix.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.database.LogEntry;
import com.garrotix.ImportWaits;
import com.garrotix.StartApp;
import com.garrotix.TestAccount;
import com.garrotix.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * With the dashboard open, the network coming back runs a sync through the worker, and the
 * NEW_DATA broadcast it ends with refreshes the dashboard's list with the entry that came down.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkBroadcastReceiverTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void reconnectSyncsAndOpenDashboardShowsNewData() throws Exception {
        server = TestAccount.signedIn(
                "{\"username\":\"anna\",\"password\":\"secret1\",\"email\":\"anna@example.org\",\"firstname\":\"Anna\",\"lastname\":\"Berg\"}");
        Context app = RuntimeEnvironment.getApplication();
        LogEntry other = new LogEntry(System.currentTimeMillis() - 3600000L);
        other.entryId = 515151L;
        other.glucose = 7.5f;
        other.syncTime = System.currentTimeMillis();
        Thread.sleep(5);
        server.addEntry(server.user("anna").get("user_id").getAsInt(), other);
        TestWork.startWorkManager(app);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle(main);
        assertEquals(0, main.reminderList.getAdapter().getCount());
        int syncsBefore = server.requests("/diary/sync_v1/entries/").size();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ImportWaits.waitFor(() -> main.reminderList.getAdapter().getCount() != 0, 100);

        assertEquals(1, main.reminderList.getAdapter().getCount());
        assertEquals(1, server.requests("/diary/sync_v1/entries/").size() - syncsBefore);
    }
}
