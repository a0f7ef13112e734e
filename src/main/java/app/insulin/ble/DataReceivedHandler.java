/*
 * Handles values read from the injector during connection setup, and the event records that
 * follow, choosing its step by stage number. Stage 0 answers the serial number read by reading the
 * data characteristic. Stage 1 stores a counter from that read in the manager's SyncState and
 * enables indications. Any other stage parses an event record with parseEvent, then treats it as a
 * new baseline, flushes the collected samples, or writes the stored sequence back to the device.
 */
package app.insulin.ble;

import app.ble.BaseBleManager;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;

import com.garrotix.comm.dto.ble.BLEDevice;

import java.util.Objects;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

public final class DataReceivedHandler implements DataReceivedCallback {

  /**
   * Selects the step onDataReceived runs: 0 and 1 are the two setup reads, and any other value
   * parses an event record.
   */
  public final int stage;
  public final InsulinBleManager manager;

  public DataReceivedHandler(InsulinBleManager insulinBleManager, int i) {
    stage = i;
    manager = insulinBleManager;
  }

  @Override
  public final void onDataReceived(BluetoothDevice device, Data data) {
    switch (stage) {
      case 0:
        {
          InsulinBleManager needle = manager;
          data.getStringValue(0);
          Objects.toString(InsulinBleManager.infoUuid);
          // Chains the next setup step: the data characteristic's value arrives in a stage 1
          // handler on the same manager.
          needle.readCharacteristic(needle.dataCharacteristic).with(
                  new DataReceivedHandler(needle, 1)).enqueue();
          break;
        }
      case 1:
        {
          InsulinBleManager needle = manager;
          SyncState state = needle.syncState;
          data.getIntValue(17, 0);

          // Unsigned 32-bit value (format 20 in the library's Data constants) at offset 1;
          // parseEvent later uses it as the seconds that anchor event times.
          state.lastSequence = data.getIntValue(20, 1).intValue();

          BluetoothGattCharacteristic characteristic = needle.indicationCharacteristic;
          // Last step of the setup chain, queued only after syncState.lastSequence has been set.
          needle.enableIndications(characteristic).done(
                  new TaggedHolder(this, 9))
                  .enqueue();
          break;
        }
      default:
        {
          InsulinBleManager needle = manager;

          BLEDevice bleDevice = needle.device;
          // The device info text chooses the basal or bolus slot, both for the stored sequence
          // read here and for the event id written below.
          boolean isBasal = bleDevice.getInfo().contains("BASAL");
          int lastSequence = BaseBleManager.getLastSequence(needle.context, isBasal);

          // parseEvent also adds a sample window to the manager when the event's sequence is
          // greater than lastSequence.
          InsulinCheckEvent event = InsulinBleManager.parseEvent(needle, data, lastSequence);
          SharedPreferences prefs = needle.context.getSharedPreferences("BLE_DEVICES_PREFS",
              Context.MODE_PRIVATE);
          String initKey = "INITIALIZE_" + bleDevice.getAddress();
          // Three outcomes: a set initialize flag makes this event the new baseline and flushes; a
          // sequence equal to the stored one flushes; any other sequence writes the stored value
          // back. Example: with stored 41, an event of 41 flushes and an event of 45 calls
          // sendInjectionType.
          if (prefs.getBoolean("" + initKey, false)) {
            bleDevice.getAddress();
            // Clear the initialize flag and store the current event id as the last one seen
            Context context = needle.context;
            String deviceAddress = bleDevice.getAddress();
            // The flag stands in the device prefs, where pairing set it and the check above reads it.
            TaggedHolder devicePrefs = PrefsHelper.edit(context, "BLE_DEVICES_PREFS");
            devicePrefs.removePref("INITIALIZE_" + deviceAddress);
            devicePrefs.commitEdits();
            TaggedHolder editor = PrefsHelper.edit(context, "INSULIN_INJECTOR_PREFS");
            editor.removePref(isBasal ? "INSULIN_INJECTOR_PREF_LAST_BASAL_EVENT_ID" : "INSULIN_INJECTOR_PREF_LAST_BOLUS_EVENT_ID");
            editor.commitEdits();

            // Example: with the flag set and an event of sequence 57, the basal or bolus key ends
            // at 57, whatever it held before.
            int sequence = event.sequence;
            TaggedHolder editor2 = PrefsHelper.edit(context, "INSULIN_INJECTOR_PREFS");
            editor2.putIntPref(sequence, isBasal ? "INSULIN_INJECTOR_PREF_LAST_BASAL_EVENT_ID" : "INSULIN_INJECTOR_PREF_LAST_BOLUS_EVENT_ID");
            editor2.commitEdits();

            // The cast needs the manager's callbacks to be an InsulinDeviceCallbacks; any other
            // type throws ClassCastException here and below.
            InsulinDeviceCallbacks callbacks = (InsulinDeviceCallbacks) InsulinBleManager.getSyncCallbacks(needle);
            needle.getBluetoothDevice();
            callbacks.flushPendingEvents();
          } else if (event.sequence == lastSequence) {
            InsulinDeviceCallbacks callbacks = (InsulinDeviceCallbacks) InsulinBleManager.getCheckCallbacks(needle);
            needle.getBluetoothDevice();
            callbacks.flushPendingEvents();
          } else {
            // sendInjectionType reads the sequence from storage again rather than from this field.
            needle.injectionType = lastSequence;
            needle.sendInjectionType();
          }
        }
    }

  }
}
