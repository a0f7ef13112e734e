/*
 * Discovers the Glucose Service characteristics for a GlucoseManager and wires them to its three
 * GlucoseDataCallback instances. isRequiredServiceSupported stores the characteristics on the
 * manager. initialize then registers each callback and enables measurement and context
 * notifications and RACP indications. onDeviceDisconnected clears the stored characteristics so a
 * stale one is not reused.
 */
package app.glucose.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.ble.BaseBleManager;
import no.nordicsemi.android.ble.BleManager;

public final class GlucoseGattCallback extends BaseBleManager.GattCallback {
    
    public final GlucoseManager device;
    
    public GlucoseGattCallback(GlucoseManager device) {
        // The library's callback base is static, so the manager is only kept here.
        super();
        this.device = device;
    }

    // enable notifications
    @Override
    public final void initialize() {
        super.initialize();
        
        GlucoseManager manager = this.device;
        
        // measurement callback
        manager.setNotificationCallback(manager.measurementCharacteristic).with(manager.measurementCallback);
        manager.enableNotifications(manager.measurementCharacteristic).enqueue();
        
        // context callback
        BluetoothGattCharacteristic contextCharacteristic = manager.contextCharacteristic;
        // Without the context characteristic no context notifications arrive, so records keep a
        // null context.
        if (contextCharacteristic != null) {
            manager.setNotificationCallback(contextCharacteristic).with(manager.contextCallback);
            manager.enableNotifications(manager.contextCharacteristic).enqueue();
        }
        
        // RACP callback
        manager.setNotificationCallback(manager.racpCharacteristic).with(manager.racpCallback);
        // Indications are acknowledged by the client, unlike notifications.
        manager.enableIndications(manager.racpCharacteristic).enqueue();
    }
    
    @Override
    public final boolean isOptionalServiceSupported(BluetoothGatt gatt) {
        return this.device.contextCharacteristic != null;
    }

    //check if measurement and RACP characteristics are not null
    @Override
    public final boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(GlucoseManager.GLUCOSE_SERVICE_UUID);
        // If the service is missing, the fields keep their current values, which
        // onDeviceDisconnected sets to null.
        if (service != null) {
            device.measurementCharacteristic = service.getCharacteristic(GlucoseManager.GLUCOSE_MEASUREMENT_UUID);
            device.contextCharacteristic = service.getCharacteristic(GlucoseManager.GLUCOSE_MEASUREMENT_CONTEXT_UUID);
            device.racpCharacteristic = service.getCharacteristic(GlucoseManager.RACP_UUID);
        }
        return device.measurementCharacteristic != null
                && device.racpCharacteristic != null;
    }
    
    @Override
    public final void onDeviceDisconnected() {
        device.measurementCharacteristic = null;
        device.contextCharacteristic = null;
        device.racpCharacteristic = null;
    }
}
