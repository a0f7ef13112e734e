package com.garrotix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.garrotix.StartApp;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.database.EntryStore;
import app.insulin.PreferenceHelper;

/**
 * The phone's Wear bridge: messages from the watch delivered to the listener service, replies read
 * from the message client the service sends with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WearableReceiverTest.ShadowWearable.class,
        instrumentedPackages = "com.google.android.gms.wearable")
public class WearableReceiverTest {

    /** Hands the service the test's message client. */
    @Implements(Wearable.class)
    public static class ShadowWearable {
        static MessageClient client;

        @Implementation
        protected static MessageClient getMessageClient(Context context) {
            return client;
        }
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        StartApp.prepareDevice();
        context = RuntimeEnvironment.getApplication();
        // The settings were stored before the process started: the service sets the helper up on them.
        PreferenceHelper.appContext = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_glucose_target", "5.5")
                .putString("pref_carbohydrates_ratios", "10.0")
                .putString("pref_insulin_sensitivities", "2.0")
                .commit();
        ShadowWearable.client = mock(MessageClient.class);
        when(ShadowWearable.client.sendMessage(any(), any(), any())).thenReturn(Tasks.forResult(1));
    }

    /** Delivers one message to the service as Play services would, returns the reply text. */
    private String deliver(String path, String data) {
        WearableReceiver service = Robolectric.buildService(WearableReceiver.class).create().get();
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public String getSourceNodeId() { return "watch"; }
            public byte[] getData() { return data == null ? null : data.getBytes(); }
        });
        ArgumentCaptor<byte[]> reply = ArgumentCaptor.forClass(byte[].class);
        verify(ShadowWearable.client, timeout(10000)).sendMessage(eq("watch"), eq(path), reply.capture());
        return new String(reply.getValue());
    }

    @Test
    public void calcAnswersTheBolusOfThePhoneSettings() {
        // 60 g at a ratio of 10 g/U with glucose on target: 6 U now, nothing later.
        String[] fields = deliver("/message_calc", "5.5|60").split("\\|", -1);
        assertEquals("6.0", fields[3]);
        assertEquals("0.0", fields[4]);
    }

    @Test
    public void calcWithoutCarbsWarnsOfTheHypoWithTheCarbsToEat() {
        // 3.5 mmol/L, 2 under target at 2 mmol/L per U: -1 U, made up by 10 g at 10 g/U.
        String[] fields = deliver("/message_calc", "3.5|").split("\\|", -1);
        assertEquals("0.0", fields[3]);
        assertTrue(fields[2], fields[2].contains("<b>10</b>"));
    }

    @Test
    public void saveStoresAnEntryInTheDiary() {
        // on a device the work library starts itself from its merged manifest entry
        WorkManager.initialize(context, new Configuration.Builder().build());
        deliver("/message_save", "7.2|45|4|0|after walk");
        Cursor cursor = EntryStore.getInstance(context).getEntriesLast91Days();
        assertTrue(cursor.moveToFirst());
        assertEquals("after walk", cursor.getString(cursor.getColumnIndexOrThrow("notes")));
        long time = cursor.getLong(cursor.getColumnIndexOrThrow("entry_datetime"));
        cursor.close();
        // stored at the whole second it is looked up by, so a second save updates it
        assertEquals(0, time % 1000);
        assertEquals("after walk", EntryStore.getInstance(context).getEntryAtTime(time).notes);
    }

    @Test
    public void infoAnswersTheSettings() {
        String[] fields = deliver("/message_info", null).split("\\|", -1);
        assertEquals(13, fields.length);
        assertEquals("mmol/L", fields[0]);
        assertEquals("5.5", fields[4]);
    }
}
