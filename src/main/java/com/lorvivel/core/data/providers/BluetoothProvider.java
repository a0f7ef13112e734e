package com.lorvivel.core.data.providers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.lorvivel.android.utils.Logger;

/**
 * Scans for the Bluetooth devices in reach (a discovery of the device's adapter).
 */
public class BluetoothProvider extends DataProvider {

    public BluetoothProvider(Context context, DataType type) {
        super(context, type);
    }

    @Override
    public void setScanning(boolean scanning) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        try {
            if (scanning) {
                adapter.startDiscovery();
            } else {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException e) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATA, "BluetoothProvider", "setScanning()", e);
        }
    }
}
