/*
 * Runs one of three actions on an InsulinDeviceCallbacks chosen by kind. Kind 0 writes a payload
 * built by MultiTypeHolder to the manager's reserve characteristic with a DataSentHandler
 * attached. Kind 1 marks a reconnect as pending and queues a disconnect. Any other kind reconnects
 * only if the manager's device is still in the saved device list.
 */
package app.ble;

import app.billing.tasks.MultiTypeHolder;
import app.insulin.ble.DataSentHandler;
import app.insulin.ble.InsulinBleManager;
import app.insulin.ble.InsulinDeviceCallbacks;

import com.garrotix.comm.dto.ble.BLEDevice;

import java.util.Objects;
import java.util.Set;

public final class BleTask implements Runnable {
    public final int kind;
    public final InsulinDeviceCallbacks manager;

    public BleTask(InsulinDeviceCallbacks deviceCallbacks, int kind) {
        this.kind = kind;
        this.manager = deviceCallbacks;
    }

    @Override
    public final void run() {
        InsulinDeviceCallbacks callbacks = this.manager;
        switch (kind) {
            case 0:
                InsulinBleManager bleManager = callbacks.manager;
                Objects.toString(InsulinBleManager.reserveUuid);
                MultiTypeHolder holder = new MultiTypeHolder(5, new int[] { 0 });
                byte[] payload = holder.toBytes();
                bleManager.writeCharacteristic(bleManager.reserveCharacteristic, payload).with(new DataSentHandler(bleManager, 1)).enqueue();
                break;
            case 1:
                InsulinDeviceCallbacks callback = this.manager;
                // The flag is set before the disconnect is queued.
                callback.reconnectPending = true;
                callback.manager.disconnect().enqueue();
                break;
            default:
                InsulinBleManager insulinManager = callbacks.manager;
                Set savedDevices = BleServiceStarter.getSavedDevices(insulinManager.context);
                BLEDevice device = insulinManager.device;
                // A device the user has removed from the saved list is not reconnected.
                if (savedDevices.contains(device)) {
                    insulinManager.reconnect(device.getDevice());
                }
        }

    }
}
