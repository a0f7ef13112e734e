package app.ble.callback;

import static app.glucose.ble.DeviceTestSetup.characteristic;
import static app.glucose.ble.DeviceTestSetup.libreMemory;
import static app.glucose.ble.DeviceTestSetup.prepareApp;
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

import app.database.EntryStore;
import app.database.LogEntry;
import no.nordicsemi.android.ble.data.Data;

/**
 * Libre through a Blucon bridge: after the wake-up, patch info, battery and sensor age replies,
 * the bridge's 43 memory blocks become sensor readings with their trend.
 */
@RunWith(RobolectricTestRunner.class)
public class BluconManagerTest {

    private static void reply(BluconManager bridge, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        bridge.dataCallback.onDataReceived(null, new Data(value));
    }

    @Test
    public void bridgeFrameBecomesSensorReadings() throws Exception {
        Context app = prepareApp();
        BluconManager bridge = new BluconManager(app, new BLEDevice(1, "BLU01234", "00:11:22:33:44:77", 2));
        bridge.notificationCharacteristic = characteristic(BluconManager.CONTROL_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);

        byte[] memory = libreMemory(new byte[344]);

        reply(bridge, 0xcb, 0x01, 0x00, 0x00);
        reply(bridge, 0x8b, 0xd9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3);
        reply(bridge, 0x8b, 0x0a, 0x00);
        reply(bridge, 0x8b, 0xdb, 0x01, 0x01, 0x04, 0x17, 0x11);
        reply(bridge, 0x8b, 0xda, 0xaa);
        reply(bridge, 0x8b, 0xde, 0, 0, 0, 0, 0, 0xE8, 0x03);
        for (int block = 0; block < 43; block++) {
            byte[] frame = new byte[12];
            frame[0] = (byte) 0x8b;
            frame[1] = (byte) 0xdf;
            frame[2] = (byte) block;
            System.arraycopy(memory, block * 8, frame, 4, 8);
            bridge.dataCallback.onDataReceived(null, new Data(frame));
        }

        SharedPreferences cgm = app.getSharedPreferences("CGM_PREFS", 0);
        assertEquals(150 / 8.5f / 18.018f / 15f, cgm.getFloat("CGM_PREF_LAST_TREND", 0f), 0.001f);
        LogEntry newest = EntryStore.getInstance(app).getEntryAtTime(cgm.getLong("CGM_PREF_LAST_GLUCOSE_TIME", 0L));
        assertNotNull(newest);
        assertTrue(newest.isSensor);
        assertEquals(1150 / 8.5f / 18.018f, newest.glucose, 0.01f);
    }
}
