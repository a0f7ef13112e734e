/*
 * Accepts a write confirmation and ignores it; flushPendingEvents uses it for the time reset
 * write.
 */
package app.insulin.ble;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.data.Data;

public final class NoOpDataSentCallback implements DataSentCallback {
  @Override
  public final void onDataSent(BluetoothDevice bluetoothDevice, Data data) {
  }
}
