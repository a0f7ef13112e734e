/*
 * Ties the manager's write and notify characteristics to a connection's lifecycle. Discovery looks
 * both up on the manager's service, and initialisation routes notifications to the manager's
 * send-command callback and then enables them. Disconnection clears both. A connection is accepted
 * only when both characteristics exist, and no optional service is used.
 */
package app.veldaria;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import app.ble.BaseBleManager;
import no.nordicsemi.android.ble.BleManager;

public final class SensorGattCallback extends BaseBleManager.GattCallback {

    public final VeldaRiaBleManager manager;

    public SensorGattCallback(VeldaRiaBleManager manager) {
        // The library's callback base is static, so the manager is only kept here.
        super();
        this.manager = manager;
    }

    @Override
    public final void initialize() {
        super.initialize();

        // The handler is set before notifications are enabled, so the first notification already
        // has a receiver.
        manager.setNotificationCallback(manager.notifyCharacteristic).with(manager.sendCommandCallback);

        manager.enableNotifications(manager.notifyCharacteristic).enqueue();
    }

    @Override
    public final boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        final BluetoothGattService service = gatt.getService(VeldaRiaBleManager.SERVICE_UUID);
        if (service != null) {
            manager.writeGattCharacteristic = service.getCharacteristic(VeldaRiaBleManager.WRITE_UUID);
            manager.notifyCharacteristic = service.getCharacteristic(VeldaRiaBleManager.NOTIFY_UUID);
        }
        // Without the service the fields keep whatever they held, which is null after a
        // disconnect.
        boolean requirementsMet = manager.writeGattCharacteristic != null
                && manager.notifyCharacteristic != null;
        return requirementsMet;
    }

    @Override
    public final boolean isOptionalServiceSupported(BluetoothGatt gatt) {
        return false;
    }

    @Override
    public final void onDeviceDisconnected() {
        manager.writeGattCharacteristic = null;
        manager.notifyCharacteristic = null;
    }

}
