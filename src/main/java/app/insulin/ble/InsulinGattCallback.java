/*
 * Binds an InsulinBleManager to the library's connection lifecycle. At discovery it copies
 * characteristic handles from the device information and vendor services into the manager, and
 * accepts the device only when the info characteristic exists. initialize then registers a
 * DeviceDataCallback for indications on that characteristic. On disconnect most handles are
 * cleared.
 */
package app.insulin.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import app.ble.callback.DeviceDataCallback;

import app.ble.BaseBleManager;
import no.nordicsemi.android.ble.BleManager;

public final class InsulinGattCallback extends BaseBleManager.GattCallback {

  public final InsulinBleManager manager;

  public InsulinGattCallback(InsulinBleManager insulinBleManager) {
    // The library's callback base is static, so the manager is only kept here.
    super();
    manager = insulinBleManager;
  }

  @Override
  public final void initialize() {
    super.initialize();
    // Stored on the manager and registered as the indication callback, so both refer to the same
    // handler; it relies on the indicationCharacteristic found during discovery.
    DeviceDataCallback handler = new DeviceDataCallback(this, 4);
    InsulinBleManager insulinBleManager = manager;
    insulinBleManager.indicationHandler = handler;
    insulinBleManager
        .setIndicationCallback(insulinBleManager.indicationCharacteristic)
        .with(insulinBleManager.indicationHandler);
  }

  @Override
  public final boolean isOptionalServiceSupported(BluetoothGatt gatt) {
    // No optional services are used.
    return false;
  }

  @Override
  public final boolean isRequiredServiceSupported(BluetoothGatt gatt) {
    boolean valid = false;

    // The serial number handle comes from the standard Device Information service and keeps its
    // previous value when that service is absent.
    BluetoothGattService gattService = gatt.getService(InsulinBleManager.deviceInfoService);
    if (gattService != null) {
      manager.serialCharacteristic =
          gattService.getCharacteristic(InsulinBleManager.serialNumberUuid);
    }

    // A missing vendor service leaves these handles as they were; after a disconnect that means
    // null, and the check below fails.
    gattService = gatt.getService(InsulinBleManager.insulinServiceUuid);
    if (gattService != null) {
      manager.indicationCharacteristic =
              gattService.getCharacteristic(InsulinBleManager.infoUuid);
      if (manager.indicationCharacteristic != null) {
        manager.indicationCharacteristic.getDescriptor(InsulinBleManager.clientConfigUuid);
      }

      manager.dataCharacteristic =
              gattService.getCharacteristic(InsulinBleManager.dataUuid);
      manager.sideCharacteristic =
              gattService.getCharacteristic(InsulinBleManager.sideUuid);
      manager.reserveCharacteristic =
              gattService.getCharacteristic(InsulinBleManager.reserveUuid);
      manager.timeResetCharacteristic =
              gattService.getCharacteristic(InsulinBleManager.timeResetUuid);
    }
    // The info characteristic alone decides support; the other handles may be null.
    if (manager.indicationCharacteristic != null) {
      valid = true;
    }
    return valid;
  }

  @Override
  public final void onDeviceDisconnected() {
    InsulinBleManager insulinBleManager = manager;
    // Clears the characteristics so a later connection starts without stale handles. The time
    // reset one is kept: InsulinDeviceCallbacks.onDeviceDisconnected, which the library posts to
    // run after this, reads it to pick the 1 s reconnect delay, and discovery refills it.
    insulinBleManager.indicationCharacteristic = null;
    insulinBleManager.dataCharacteristic =  null;
    insulinBleManager.serialCharacteristic = null;
    insulinBleManager.sideCharacteristic = null;
    insulinBleManager.reserveCharacteristic = null;
  }
}
