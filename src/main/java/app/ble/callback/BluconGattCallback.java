/*
 * Ties the GATT connection lifecycle to a BluconManager. When a device connects,
 * isRequiredServiceSupported looks up the service and stores its two characteristics on the
 * manager. initialize then relies on those fields: it registers the manager's data callback and
 * enables notifications. On disconnect the fields are cleared, so the next connection must look
 * them up again.
 */
package app.ble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import app.ble.BaseBleManager;
import no.nordicsemi.android.ble.BleManager;

public final class BluconGattCallback extends BaseBleManager.GattCallback {

    public final BluconManager manager;

    public BluconGattCallback(BluconManager manager) {
        // The library's callback base is static, so the manager is only kept here.
        super();
        this.manager = manager;
    }

    @Override
    public final void initialize() {
        super.initialize();
        BluconManager manager = this.manager;
        // The callback is attached before notifications are enabled, so data arriving right after
        // enabling already has a handler.
        manager.setNotificationCallback(manager.dataCharacteristic).with(manager.dataCallback);
        manager.enableNotifications(manager.dataCharacteristic).enqueue();
        // Notifications are enabled on this second characteristic, but no callback is registered
        // for it here.
        manager.enableNotifications(manager.notificationCharacteristic).enqueue();
    }

    @Override
    public final boolean isOptionalServiceSupported(BluetoothGatt bluetoothGatt) {
        // No optional services are used.
        return false;
    }

    @Override
    public final boolean isRequiredServiceSupported(BluetoothGatt bluetoothGatt) {
        BluetoothGattService service = bluetoothGatt.getService(BluconManager.SERVICE_UUID);
        BluconManager manager = this.manager;
        if(service != null) {
            manager.notificationCharacteristic = service.getCharacteristic(BluconManager.DATA_CHARACTERISTIC_UUID);
            manager.dataCharacteristic = service.getCharacteristic(BluconManager.CONTROL_CHARACTERISTIC_UUID);
        }
        // The device is accepted only when both characteristics were found, so a missing service
        // or characteristic rejects it.
        return manager.notificationCharacteristic != null && manager.dataCharacteristic != null;
    }

    @Override
    public final void onDeviceDisconnected() {
        BluconManager manager = this.manager;
        // Cleared so initialize never acts on characteristics from an earlier connection.
        manager.notificationCharacteristic = null;
        manager.dataCharacteristic = null;
    }
}
