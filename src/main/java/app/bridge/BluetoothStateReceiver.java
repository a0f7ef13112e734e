/*
 * Listens for Bluetooth adapter state broadcasts and, when the adapter finishes turning on, asks
 * each BLE manager held by the running BLEService to reconnect to its stored device. Other actions
 * and other state pairs do nothing, and so does the case where no BleServiceStarter instance
 * exists.
 */
package app.bridge;

import app.ble.BaseBleManager;
import app.ble.BleServiceStarter;
import app.insulin.PreferenceHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrotix.receivers.ble.BLEService;

import java.util.Map;

public final class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        PreferenceHelper.initialize(context, true);
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            int previousBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
            // Requiring the previous state to be TURNING_ON as well as the new state to be
            // STATE_ON limits this to the last step of a power-up.
            if (bluetoothState == BluetoothAdapter.STATE_ON && previousBluetoothState == BluetoothAdapter.STATE_TURNING_ON) {
                BleServiceStarter serviceStarter = BleServiceStarter.instance;
                if (serviceStarter != null) {
                    BLEService service = serviceStarter.service;
                    // Bluetooth just came back on: hand every manager its device again
                    for (Object item : service.bleManagers.entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
                        // Map keys are device addresses, and the same key picks the device out of
                        // service.devices, so each manager is paired with its own device.
                        String address = (String) entry.getKey();
                        ((BaseBleManager) entry.getValue()).reconnect(service.devices.get(address));
                    }
                }
            }
        }
    }
}
