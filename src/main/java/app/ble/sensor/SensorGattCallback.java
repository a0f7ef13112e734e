/*
 * Connects SensorManager to its GATT session. Discovery fetches two characteristics from one
 * service into the manager's fields. Initialization sends notifications from one of them to the
 * manager's acknowledgement callback and enables notifications on both. Disconnect clears both
 * fields, and no optional service is ever reported.
 */
package app.ble.sensor;

import app.ble.callback.DeviceDataCallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import androidx.annotation.NonNull;

import app.ble.BaseBleManager;
import no.nordicsemi.android.ble.BleManager;

public final class SensorGattCallback extends BaseBleManager.GattCallback {
    public final SensorManager manager;

    public SensorGattCallback(SensorManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final boolean isOptionalServiceSupported(@NonNull final BluetoothGatt gatt) {
        return false;
    }

    @Override
    public final boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
        final BluetoothGattService service = gatt.getService(SensorManager.SERVICE_UUID);
        if (service != null) {
            manager.commandCharacteristic = service.getCharacteristic(SensorManager.MEASUREMENT_UUID);
            manager.notifyCharacteristic = service.getCharacteristic(SensorManager.CONTROL_UUID);
        }

        // Both characteristics must be present; a service holding only one of them fails the
        // check.
        return manager.commandCharacteristic != null && manager.notifyCharacteristic != null;
    }

    @Override
    public final void initialize() {
        super.initialize();
        final DeviceDataCallback cb = manager.ackCallback;

        // Only notifyCharacteristic's notifications reach ackCallback; the command characteristic
        // also gets notifications enabled, but no handler is set for it here.
        manager.setNotificationCallback(manager.notifyCharacteristic).with(cb);

        manager.enableNotifications(manager.notifyCharacteristic)
                .enqueue();

        manager.enableNotifications(manager.commandCharacteristic)
                .enqueue();
    }

    @Override
    public final void onDeviceDisconnected() {
        // Both are cleared so the next connection has to find them again during discovery.
        manager.commandCharacteristic = null;
        manager.notifyCharacteristic = null;
    }
}
