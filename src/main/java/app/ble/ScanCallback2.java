/*
 * LE scan callback that records a found device in the service's seenDevices, keyed by address. A
 * device is recorded only when the map given to the constructor holds a BleManager for that
 * address. Named devices must also contain "veldaria".
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.garrotix.receivers.ble.BLEService;

import java.util.HashMap;

import no.nordicsemi.android.ble.BleManager;

public final class ScanCallback2 implements BluetoothAdapter.LeScanCallback {
    public final BLEService service;
    public final HashMap map;

    public ScanCallback2(BLEService service, HashMap map) {
        this.service = service;
        this.map = map;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        // Named devices pass only if the name contains veldaria. Unnamed devices skip the name
        // check.
        if (name != null) {
            if (!name.contains("veldaria")) {
                return;
            }
            int defaultValue = BLEService.DEFAULT_VALUE;
            device.getAddress();
        }

        // Devices with no manager entry are ignored, and repeated scans of one device overwrite
        // the same key.
        if ((BleManager) this.map.get(device.getAddress()) != null) {
            this.service.seenDevices.put(device.getAddress(), device);
        }
    }
}
