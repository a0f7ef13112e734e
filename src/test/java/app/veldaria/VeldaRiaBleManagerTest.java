package app.veldaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;

import com.garrotix.StartApp;
import com.garrotix.comm.dto.ble.BLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import cgm.CgmHelper;
import no.nordicsemi.android.ble.data.Data;

/**
 * Libre through a Veldaria bridge: after the start commands, the bridge's frame, sent in 20-byte
 * notifications, becomes sensor readings with their trend.
 */
@RunWith(RobolectricTestRunner.class)
public class VeldaRiaBleManagerTest {

    private static void putCrc(byte[] data, int start, int end) {
        int crc = CgmHelper.crc16(data, start + 2, end);
        data[start] = (byte) crc;
        data[start + 1] = (byte) (crc >> 8);
    }

    @Test
    public void bridgeFrameBecomesSensorReadings() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        VeldaRiaBleManager bridge = new VeldaRiaBleManager(app, new BLEDevice(1, "veldaria0815", "00:11:22:33:44:99", BLEDevice.TYPE_CGM));
        bridge.writeGattCharacteristic = new BluetoothGattCharacteristic(VeldaRiaBleManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        bridge.notifyCharacteristic = new BluetoothGattCharacteristic(VeldaRiaBleManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        bridge.requestSync();
        assertArrayEquals(new byte[] {(byte) 0xF0}, (byte[]) bridge.commandQueue.peek());

        // frame: start byte, length (frame size less 6), serial, battery, versions, sensor memory
        byte[] frame = new byte[363];
        frame[0] = 0x28;
        frame[1] = 0x01;
        frame[2] = 0x65;
        frame[13] = 100;
        byte[] memory = new byte[344];
        memory[4] = 3;
        memory[26] = 16;
        for (int index = 0; index < 16; index++) {
            int raw = 1000 + index * 10;
            memory[28 + index * 6] = (byte) raw;
            memory[29 + index * 6] = (byte) (raw >> 8);
        }
        memory[316] = (byte) 0xE8;
        memory[317] = 0x03;
        putCrc(memory, 0, 24);
        putCrc(memory, 24, 320);
        putCrc(memory, 320, 344);
        System.arraycopy(memory, 0, frame, 18, 344);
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
