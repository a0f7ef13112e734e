/*
 * Performs the write-side steps that start the setup chain, choosing the step by stage number. A
 * nonzero stage writes a side value, 1 when the device info contains LEFT and 0 otherwise, and
 * asks for a stage 0 handler on completion. Stage 0 then starts a fresh SyncState and reads the
 * serial number characteristic, handing the value to DataReceivedHandler stage 0.
 */
package app.insulin.ble;

import app.billing.tasks.MultiTypeHolder;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Objects;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.data.Data;

public final class DataSentHandler implements DataSentCallback {

  /**
   * 0 runs after the side write; any other value performs the side write.
   */
  public final int stage;
  public final InsulinBleManager manager;

  public DataSentHandler(InsulinBleManager insulinBleManager, int i) {
    stage = i;
    manager = insulinBleManager;
  }

  @Override
  public final void onDataSent(BluetoothDevice device, Data data) {
    switch (stage) {
      case 0:
        {
          InsulinBleManager needle = manager;
          needle.device.getDevice();
          // A new SyncState for each setup, so the counter read later in the chain never carries
          // over from an earlier link.
          needle.syncState = new SyncState();
          Objects.toString(InsulinBleManager.serialNumberUuid);
          final InsulinBleManager needle1 = manager;
          final DataReceivedCallback serialWriteCallback =
              new DataReceivedHandler(needle1, 0);
          needle1.readCharacteristic(needle1.serialCharacteristic)
              .with(serialWriteCallback)
              .enqueue();
          break;
        }
      default:
        {
          final InsulinBleManager needle1 = manager;
          Objects.toString(InsulinBleManager.sideUuid);
          String deviceInfo = needle1.device.getInfo();
          // Example: info "BOLUS LEFT" gives 1; info without LEFT gives 0.
          int leftSide = deviceInfo.contains("LEFT") ? 1 : 0;
          MultiTypeHolder payload = new MultiTypeHolder(2, new int[] { leftSide });

          BluetoothGattCharacteristic sideChar = needle1.sideCharacteristic;
          byte[] writeValue = payload.toBytes();
          final DataSentHandler writeCallback = new DataSentHandler(needle1, 0);
          needle1.writeCharacteristic(sideChar, writeValue)
              .with(writeCallback)
              .enqueue();
          break;
        }
    }
  }
}
