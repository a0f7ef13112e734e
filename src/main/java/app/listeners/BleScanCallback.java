/*
 * Receives BLE scan results and drops any device the activity does not support. Each new address
 * is added once to the activity's device adapter.
 */
package app.listeners;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.garrotix.activities.BleDeviceScanActivity;

public final class BleScanCallback extends ScanCallback {

    public final BleDeviceScanActivity activity;

    public BleScanCallback(BleDeviceScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();
        device.getName();
        device.getAddress();
        if (!this.activity.isSupportedDevice(device)) {
            return;
        }
        device.getName();
        device.getAddress();
        BleDeviceAdapter adapter = this.activity.deviceAdapter;
        // A device reports many advertisements during one scan, so seenAddresses keeps each
        // address to a single row.
        if (!adapter.seenAddresses.contains(device.getAddress())) {
            adapter.add(device);
            adapter.seenAddresses.add(device.getAddress());
        }
        // The list is told to redraw on every accepted result, including repeats.
        this.activity.deviceAdapter.notifyDataSetChanged();
    }
}
