package app.bridge;

import static app.glucose.ble.DeviceTestSetup.boundService;
import static app.glucose.ble.DeviceTestSetup.enabledAdapter;
import static app.glucose.ble.DeviceTestSetup.idle;
import static app.glucose.ble.DeviceTestSetup.prepareApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.receivers.ble.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.BaseBleManager;
import app.ble.BleServiceStarter;

/**
 * Bluetooth switched back on: the receiver hands each device of the bound device service its
 * Bluetooth device again, so the managers reconnect; other state changes leave them alone.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStateReceiverTest {

    private static void stateChanged(Context app, int previous, int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void bluetoothBackOnReconnectsDevices() throws Exception {
        Context app = prepareApp();
        BluetoothAdapter adapter = enabledAdapter();
        app.getSharedPreferences("CONNECTION_PREFERENCES", 0).edit().putInt("PREF_CURRENT_USER_ID", 1).commit();
        BleServiceStarter.saveDevice(app, new BLEDevice(1, "Contour7830H", "00:11:22:33:44:55", 1));
        BLEService service = boundService(app);
        BleServiceStarter.startBleService(app);
        idle();
        assertSame(service, BleServiceStarter.instance.service);

        // the service knows the meter from its last scan
        BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:55");
        BaseBleManager manager = (BaseBleManager) service.createManager(BleServiceStarter.getSavedDevices(app).iterator().next());
        service.bleManagers.put("00:11:22:33:44:55", manager);
        service.devices.put("00:11:22:33:44:55", meter);

        stateChanged(app, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        stateChanged(app, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);
        assertNull(manager.getBluetoothDevice());

        stateChanged(app, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
        assertEquals(meter, manager.getBluetoothDevice());
        assertEquals(meter, manager.device.getDevice());
    }
}
