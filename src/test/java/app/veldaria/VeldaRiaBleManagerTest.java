package app.veldaria;

import static app.glucose.ble.DeviceTestSetup.characteristic;
import static app.glucose.ble.DeviceTestSetup.libreMemory;
import static app.glucose.ble.DeviceTestSetup.prepareApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;

import com.garrotix.comm.dto.ble.BLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.database.EntryStore;
import app.database.LogEntry;
import no.nordicsemi.android.ble.data.Data;

/**
 * Libre through a Veldaria bridge: after the start commands, the bridge's frame, sent in 20-byte
 * notifications, becomes sensor readings with their trend.
 */
@RunWith(RobolectricTestRunner.class)
public class VeldaRiaBleManagerTest {

    @Test
    public void bridgeFrameBecomesSensorReadings() throws Exception {
        Context app = prepareApp();
        VeldaRiaBleManager bridge = new VeldaRiaBleManager(app, new BLEDevice(1, "veldaria0815", "00:11:22:33:44:99", BLEDevice.TYPE_CGM));
        bridge.writeGattCharacteristic = characteristic(VeldaRiaBleManager.WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        bridge.notifyCharacteristic = characteristic(VeldaRiaBleManager.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        bridge.requestSync();
        assertArrayEquals(new byte[] {(byte) 0xF0}, (byte[]) bridge.commandQueue.peek());

        // frame: start byte, length (frame size less 6), serial, battery, versions, sensor memory
        byte[] frame = new byte[363];
        frame[0] = 0x28;
        frame[1] = 0x01;
        frame[2] = 0x65;
        frame[13] = 100;
        System.arraycopy(libreMemory(new byte[344]), 0, frame, 18, 344);
        frame[362] = 0x29;
        for (int start = 0; start < frame.length; start += 20) {
            bridge.sendCommandCallback.onDataReceived(null, new Data(Arrays.copyOfRange(frame, start, Math.min(start + 20, frame.length))));
        }

        SharedPreferences cgm = app.getSharedPreferences("CGM_PREFS", 0);
        assertEquals(150 / 8.5f / 18.018f / 15f, cgm.getFloat("CGM_PREF_LAST_TREND", 0f), 0.001f);
        LogEntry newest = EntryStore.getInstance(app).getEntryAtTime(cgm.getLong("CGM_PREF_LAST_GLUCOSE_TIME", 0L));
        assertNotNull(newest);
        assertTrue(newest.isSensor);
        assertEquals(1150 / 8.5f / 18.018f, newest.glucose, 0.01f);
        assertEquals("100", app.getSharedPreferences("VELDARIA_PREFS", 0).getString("VeldariaBattery", null));
    }
}
