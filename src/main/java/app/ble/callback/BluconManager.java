/*
 * Manages the BLE connection for one device, using three fixed UUIDs for the service and its two
 * characteristics. The characteristic fields are filled in and cleared by BluconGattCallback.
 * Notifications from the data characteristic go to dataCallback, and losing or removing the device
 * releases it.
 */
package app.ble.callback;

import app.ble.BaseBleManager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import com.garrotix.comm.dto.ble.BLEDevice;

import java.util.LinkedHashMap;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

public final class BluconManager extends BaseBleManager {
    public static final UUID SERVICE_UUID = UUID.fromString("436a62c0-082e-4ce8-a08b-01d81f195b24");
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("436aa6e9-082e-4ce8-a08b-01d81f195b24");
    public static final UUID CONTROL_CHARACTERISTIC_UUID = UUID.fromString("436a0c82-082e-4ce8-a08b-01d81f195b24");
    /**
     * Both fields are null until a connection passes isRequiredServiceSupported, and become null
     * again on disconnect.
     */
    public BluetoothGattCharacteristic notificationCharacteristic;
    public BluetoothGattCharacteristic dataCharacteristic;
    public final DeviceDataCallback dataCallback;
    public final BluconGattCallback gattCallback;
    public BluconReader cgmReader;

    public BluconManager(Context context, BLEDevice device) {
        super(context, device, 0);
        // The manager passes itself, so the callback can reach the characteristics and reader held
        // here.
        dataCallback = new DeviceDataCallback(this, 0);
        new Handler();
        gattCallback = new BluconGattCallback(this);
    }

    /**
     * A static accessor that exposes the inherited callbacks field of a given manager.
     */
    public static BleManagerCallbacks getCallbacks(BluconManager manager) {
        return manager.callbacks;
    }

    /**
     * Each call creates a new callback, separate from the gattCallback field.
     */
    @Override
    public final BleManager.BleManagerGattCallback getGattCallback() {
        // called from the library's constructor, before this class's fields are set
        return new BluconGattCallback(this);
    }

    @Override
    public final void onDeviceLost() {
        releaseDevice();
    }

    @Override
    public final void onDeviceRemoved() {
        releaseDevice();
    }

    @Override
    public final LinkedHashMap getRecords() {
        // Returns the inherited map itself, not a copy, so callers see and change the same
        // records.
        return records;
    }
}
