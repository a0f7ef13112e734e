/*
 * Binds the glucose manager to its GATT session. When services are discovered, it looks up the
 * control characteristic and stores it on the manager. On initialization it sends that
 * characteristic's notifications to the manager's acknowledgement callback and enables them. On
 * disconnect it clears the stored reference, which the manager checks before sending commands.
 */
package app.ble.glucose;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;

import app.ble.BaseBleManager;
import no.nordicsemi.android.ble.BleManager;

public final class GlucoseGattCallback extends BaseBleManager.GattCallback {
    public final GlucoseManager manager;

    public GlucoseGattCallback(GlucoseManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
        final BluetoothGattService service = gatt.getService(GlucoseManager.SERVICE_UUID);
        if (service != null) {
            manager.controlCharacteristic = service.getCharacteristic(GlucoseManager.CHARACTERISTIC_UUID);
        }

        return manager.controlCharacteristic != null;
    }

    @Override
    public final void initialize() {
        super.initialize();
        manager.setNotificationCallback(manager.controlCharacteristic).with(manager.ackCallback);

        manager.enableNotifications(manager.controlCharacteristic)
                .enqueue();
    }

    @Override
    public final void onDeviceDisconnected() {
        // Clearing the field makes the manager's request methods return early until a later
        // connection finds the characteristic again.
        manager.controlCharacteristic = null;
    }
}
