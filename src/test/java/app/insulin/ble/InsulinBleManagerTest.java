package app.insulin.ble;

import static app.glucose.ble.DeviceTestSetup.characteristic;
import static app.glucose.ble.DeviceTestSetup.enabledAdapter;
import static app.glucose.ble.DeviceTestSetup.idle;
import static app.glucose.ble.DeviceTestSetup.prepareApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.garrotix.comm.dto.ble.BLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ble.BaseBleManager;
import app.ble.NotificationTask;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import no.nordicsemi.android.ble.data.Data;

/**
 * Insulin pen: on the first connection after pairing the pen's newest event becomes the baseline;
 * the injection a stand-in pen cap then reports joins the bolus the user logged a moment before,
 * once, and the entry screen opens with it.
 */
@RunWith(RobolectricTestRunner.class)
public class InsulinBleManagerTest {

    /** An event record: sequence, type, seconds on the pen's clock, temperature in the payload. */
    private static Data event(int sequence, int type, int seconds, int temperature) {
        return new Data(new byte[] {(byte) sequence, 0, 0, 0, (byte) type, 0, 0, (byte) seconds, (byte) (seconds >> 8), 0, 0,
                (byte) temperature, 0, 0, 0, 0, 0, 0, 0});
    }

    @Test
    public void injectionJoinsLoggedBolusOnce() throws Exception {
        Context app = prepareApp();
        BluetoothDevice cap = enabledAdapter().getRemoteDevice("00:11:22:33:44:88");
        BLEDevice saved = new BLEDevice(1, "InsulCheck", "00:11:22:33:44:88", BLEDevice.TYPE_INSULIN_PEN);
        saved.setInfo(BLEDevice.TYPE_INSULIN_PEN_BOLUS);
        InsulinBleManager pen = new InsulinBleManager(app, saved);
        pen.reconnect(cap);
        idle();
        pen.indicationCharacteristic = characteristic(InsulinBleManager.infoUuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE);

        // the user logged 4 units two minutes ago; the dose waits for the pen
        EntryStore store = EntryStore.getInstance(app);
        LogEntry logged = new LogEntry();
        logged.kind = PreferenceHelper.getCurrentUserId();
        logged.timestamp = System.currentTimeMillis() - 120000L;
        logged.bolus = 4f;
        store.saveEntry(logged);
        BaseBleManager.setInjectionPending(app, false, true);

        // connect chain: after the side write the pen's clock (1000 s) is read, then its events
        new DataSentHandler(pen, 0).onDataSent(cap, null);
        new DataReceivedHandler(pen, 1).onDataReceived(cap, new Data(new byte[] {0, (byte) 0xE8, 0x03, 0, 0}));
        // first connection since pairing: the pen's newest stored event becomes the baseline
        app.getSharedPreferences("BLE_DEVICES_PREFS", 0).edit().putBoolean("INITIALIZE_00:11:22:33:44:88", true).commit();
        new DataReceivedHandler(pen, 2).onDataReceived(cap, event(5, 3, 800, 0));
        assertEquals(5, BaseBleManager.getLastSequence(app, false));
        assertFalse(app.getSharedPreferences("BLE_DEVICES_PREFS", 0).contains("INITIALIZE_00:11:22:33:44:88"));
        pen.gattCallback.initialize();
        pen.indicationHandler.onDataReceived(cap, event(7, 2, 900, 24));
        idle(600);

        LogEntry merged = store.getEntryById(logged.externalId);
        assertEquals(2L, merged.flags & 2L);
        assertEquals(4f, merged.bolus, 0f);
        assertTrue(merged.notes, merged.notes.contains("24°C"));
        assertEquals(7, BaseBleManager.getLastSequence(app, false));
        assertFalse(app.getSharedPreferences("INSULIN_INJECTOR_PREFS", 0).getBoolean("INSULIN_INJECTOR_PREF_PENDING_BOLUS_INJECTION", true));
        Intent handed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (handed != null && !NotificationTask.ACTION.equals(handed.getAction())) {
            handed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(NotificationTask.ACTION, handed.getAction());
        assertEquals(logged.externalId, handed.getLongExtra("ENTRY_ID", -1L));

        // the pen sends the same event again: already taken, the screen does not open again
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        pen.indicationHandler.onDataReceived(cap, event(7, 2, 900, 24));
        idle(600);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(merged.notes, store.getEntryById(logged.externalId).notes);
    }
}
