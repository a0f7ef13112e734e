package com.garrotix.activities;

import static app.glucose.ble.DeviceTestSetup.enabledAdapter;
import static app.glucose.ble.DeviceTestSetup.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.comm.dto.ble.BLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

import app.ble.BleServiceStarter;

/**
 * Pairing: the scan screen lists a stand-in meter whose name passes the filters, refuses an
 * unknown name, and choosing the meter stores it. A pen is stored with the options of its
 * settings dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceScanActivityTest {

    @Test
    public void scannedMeterIsListedAndPairingStoresIt() throws Exception {
        StartApp.prepareDevice();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = enabledAdapter();
        BleDeviceScanActivity activity = Robolectric.buildActivity(BleDeviceScanActivity.class).setup().get();

        // the stand-in devices answer the scan
        BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(meter).setName("Contour7830H");
        shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Headset");
        activity.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(meter, null, -60, 0));
        activity.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(headset, null, -60, 0));
        idle();
        assertEquals(1, activity.deviceList.getAdapter().getCount());

        activity.deviceList.performItemClick(null, 0, 0);
        AlertDialog importDialog = ShadowAlertDialog.getLatestAlertDialog();
        importDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Set<BLEDevice> saved = BleServiceStarter.getSavedDevices(activity);
        assertEquals(1, saved.size());
        BLEDevice stored = saved.iterator().next();
        assertEquals("Contour7830H", stored.getName());
        assertEquals(1, stored.getType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pairedPenIsStoredWithChosenSettings() throws Exception {
        StartApp.prepareDevice();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice pen = enabledAdapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(pen).setName("InsulCheck01");
        shadowOf(pen).setBondState(BluetoothDevice.BOND_BONDED);
        BleDeviceScanActivity activity = Robolectric.buildActivity(BleDeviceScanActivity.class).setup().get();
        activity.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(pen, null, -60, 0));
        idle();

        // the pen's settings dialog: automatic entries, sync enabled
        activity.deviceList.performItemClick(null, 0, 0);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        settings.findViewById(R.id.settings_automatic_entries_automatic).performClick();
        settings.findViewById(R.id.settings_automatic_entries_radiogroup_sync_enabled).performClick();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        BLEDevice stored = BleServiceStarter.getSavedDevices(activity).iterator().next();
        assertEquals(3, stored.getType());
        assertEquals("BASAL|LEFT", stored.getInfo());
        assertTrue(activity.isFinishing());
    }
}
