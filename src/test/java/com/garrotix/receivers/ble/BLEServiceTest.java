package com.garrotix.receivers.ble;

import static app.glucose.ble.DeviceTestSetup.enabledAdapter;
import static app.glucose.ble.DeviceTestSetup.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.garrotix.StartApp;
import com.garrotix.comm.dto.ble.BLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.ble.BleServiceStarter;
import app.glucose.ble.GlucoseManager;

/**
 * The device service: after its scan it connects a glucose meter manager to each saved meter in
 * range.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {

    @Test
    public void savedMeterInRangeGetsConnectedManager() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = enabledAdapter();
        BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(meter).setName("Contour7830H");
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        BleServiceStarter.saveDevice(app, new BLEDevice(1, "Contour7830H", "00:11:22:33:44:55", 1));

        BLEService service = Robolectric.buildService(BLEService.class).create().startCommand(0, 1).get();
        idle(BLEService.SCAN_PERIOD + 100);

        assertTrue(service.bleManagers.get("00:11:22:33:44:55") instanceof GlucoseManager);
        assertEquals(meter, service.devices.get("00:11:22:33:44:55"));
    }
}
