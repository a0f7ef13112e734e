package com.garrotix.activities;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static app.glucose.ble.DeviceTestSetup.characteristic;
import static app.glucose.ble.DeviceTestSetup.enabledAdapter;
import static app.glucose.ble.DeviceTestSetup.idle;
import static app.glucose.ble.DeviceTestSetup.measurement;
import static app.glucose.ble.DeviceTestSetup.time;
import static com.garrotix.ImportWaits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;

import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.comm.dto.ble.BLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.ble.BleDeviceCallbacks;
import app.ble.BleServiceStarter;
import app.database.EntryStore;
import app.glucose.ble.GlucoseManager;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.data.Data;

/**
 * Pairing: the scan screen lists a stand-in meter whose name passes the filters, refuses an
 * unknown name, and choosing the meter stores it; with "import history" on, the meter is asked
 * for all its records when it connects. A pen is stored with the options of its settings dialog.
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

        // the meter connects (the library reports it connected, then ready); its stand-in link
        // keeps the record access requests it is sent
        List<byte[]> asked = new ArrayList<>();
        GlucoseManager manager = new GlucoseManager(activity, stored) {
            @Override
            public WriteRequest writeCharacteristic(BluetoothGattCharacteristic characteristic, Data data) {
                asked.add(data.getValue());
                return super.writeCharacteristic(characteristic, data);
            }
        };
        manager.racpCharacteristic = characteristic(GlucoseManager.RACP_UUID, PROPERTY_WRITE | PROPERTY_INDICATE);
        BleDeviceCallbacks link = (BleDeviceCallbacks) GlucoseManager.getMeasurementCallbacks(manager);
        link.onDeviceConnected(meter);
        link.onDeviceReady(meter);
        waitFor(() -> asked.size() == 1);
        assertArrayEquals(new byte[] {4, 1}, asked.get(0));
        manager.racpCallback.onDataReceived(meter, new Data(new byte[] {5, 0, 3, 0}));
        assertArrayEquals(new byte[] {1, 1}, asked.get(1));
        for (int day = 1; day <= 3; day++) {
            manager.measurementCallback.onDataReceived(meter, measurement(day, day, 8, 60 + day));
        }
        idle();
        manager.racpCallback.onDataReceived(meter, new Data(new byte[] {6, 0, 1, 1}));
        for (int day = 1; day <= 3; day++) {
            assertEquals((60 + day) / 10f, EntryStore.getInstance(activity).getEntryAtTime(time(day, 8)).glucose, 0.01f);
        }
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

    @Test
    public void scanScreenWithBluetoothOffAsksToTurnItOn() throws Exception {
        StartApp.prepareDevice();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = enabledAdapter();
        // Bluetooth off and no scanning while off: the adapter has no LE scanner
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        BleDeviceScanActivity activity = Robolectric.buildActivity(BleDeviceScanActivity.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // the scan period ends
        idle(21000);
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
    }
}
