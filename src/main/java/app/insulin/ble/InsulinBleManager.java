/*
 * Manages one insulin injector's GATT connection on top of BaseBleManager. It holds the
 * characteristic handles that InsulinGattCallback fills at discovery, the SyncState built during
 * the setup chain, and the sample windows collected from event records. parseEvent turns one raw
 * record into an InsulinCheckEvent and, for newer records of type 2, stores a SampleWindow that
 * InsulinDeviceCallbacks.flushPendingEvents later turns into log entries. sendInjectionType writes
 * the stored sequence for the device's basal or bolus slot over the info characteristic.
 */
package app.insulin.ble;

import app.ble.BaseBleManager;
import app.ble.callback.DeviceDataCallback;
import app.billing.tasks.MultiTypeHolder;
import app.model2.SampleWindow;
import app.ui2.AppUtils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.TextUtils;

import com.garrotix.comm.dto.ble.BLEDevice;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.data.Data;

public final class InsulinBleManager extends BaseBleManager {

  /**
   * Standard Bluetooth SIG numbers: 180A is the Device Information service, 2A25 its Serial Number
   * String characteristic, 2A19 Battery Level, and 2902 the Client Characteristic Configuration
   * descriptor.
   */
  public static final UUID deviceInfoService = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
  public static final UUID serialNumberUuid = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");

  private static final UUID batteryLevelUuid = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");
  public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
  /**
   * Vendor service and characteristics looked up by
   * InsulinGattCallback.isRequiredServiceSupported; only the info characteristic is required for
   * the device to be accepted.
   */
  public static final UUID insulinServiceUuid = UUID.fromString("1ACE5966-D918-451F-A7BD-B04D8533A219");
  public static final UUID dataUuid = UUID.fromString("D73B8DEA-5A63-4B23-8E52-54F7585752BA");
  public static final UUID sideUuid = UUID.fromString("9D65F779-B199-455B-9D8E-5D977ED1CCE8");
  public static final UUID reserveUuid = UUID.fromString("C348886A-8B56-4396-B707-DF5378DF47A3");
  public static final UUID infoUuid = UUID.fromString("D8BE3FB7-6244-4F13-803D-CE083FD9D89E");
  public static final UUID timeResetUuid = UUID.fromString("1BE7E5CA-1606-42D6-BC8B-039297AC5250");

  /**
   * Null until discovery; all but timeResetCharacteristic are set to null again by
   * InsulinGattCallback.onDeviceDisconnected.
   */
  public BluetoothGattCharacteristic dataCharacteristic;
  public BluetoothGattCharacteristic indicationCharacteristic;
  public DeviceDataCallback indicationHandler;
  /**
   * Replaced by DataSentHandler stage 0 on each setup; parseEvent needs it non-null.
   */
  public SyncState syncState;
  public BluetoothGattCharacteristic serialCharacteristic;
  public BluetoothGattCharacteristic sideCharacteristic;
  public BluetoothGattCharacteristic reserveCharacteristic;
  public BluetoothGattCharacteristic timeResetCharacteristic;
  /**
   * Set by DataReceivedHandler to the stored sequence just before sendInjectionType.
   */
  public int injectionType = 0;
  /** Sample windows of the current connection, keyed by their start time. */
  public final java.util.LinkedHashMap<Long, SampleWindow> samples = new java.util.LinkedHashMap<>();
  /**
   * Built in the field initializer; it keeps this manager.
   */
  public final InsulinGattCallback gattCallback = new InsulinGattCallback(this);

  public InsulinBleManager(Context context, BLEDevice device) {
    super(context, device, 1);
  }


  /**
   * Record layout read here: a 32-bit sequence at offset 0, a 16-bit type at 4, 32-bit seconds at
   * 7, and eight single bytes from 11 to 18. Needs syncState set, because it anchors the time
   * base.
   */
  public static InsulinCheckEvent parseEvent(InsulinBleManager manager, Data data, long lastSequence) {
    InsulinCheckEvent event;

    BluetoothDevice bluetoothDevice = manager.getBluetoothDevice();

    SyncState state = manager.syncState;
    // baseTimeMillis is now minus syncState.lastSequence seconds, and adding the record's seconds
    // gives the event time. Example: a counter of 500 and a record time of 400 give an event time
    // 100 s before now.
    event = new InsulinCheckEvent(state.lastSequence);
    event.sequence = data.getIntValue(20, 0);
    event.eventType = data.getIntValue(18, 4);
    data.getIntValue(Data.FORMAT_UINT8, 6);
    Integer time = data.getIntValue(20, 7);
    long time2 = time * 1000L;
    bluetoothDevice.getAddress();
    bluetoothDevice.getName();


    // Eight payload bytes starting at offset 11
    String[] params = new String[8];
    for (int i = 0; i < 8; i++) {
      int value = data.getIntValue(Data.FORMAT_UINT8, 11 + i).intValue();
      params[i] = String.valueOf(value);
    }

    event.payload = TextUtils.join("__,__", params);
    event.time = new Date(event.baseTimeMillis + time2);

    // An all-zero sequence, type and time marks the record as empty; it is still returned and
    // still compared below.
    if (event.sequence == 0 && event.eventType == 0 && time2 == 0 ) {
      event.empty = true;
    }

    event.toString();

    // Only records newer than the stored sequence add a sample window; older or equal ones are
    // just returned.
    if (event.sequence > lastSequence) {
      if (event.eventType == 2) {
        SampleWindow window = new SampleWindow();
        // Windows are keyed by event time.
        window.startMillis = event.time.getTime();
        window.endMillis = event.time.getTime();
        // flushPendingEvents copies a dose and saves a new entry only when minValue is above zero.
        window.minValue = -1f;

        // Stays -301 when no sample value is decoded.
        int sampleValue = -301;

        String payload = event.payload;
        int type = event.eventType;
        boolean hasSample = false;
        int offset = 0;
        // Offset choice: type 8 would read bytes 1 and 2, and types 1 and 2 read bytes 0 and 1;
        // within this branch the type is 2, so the offset is 0.
        if (type == 8) {
          offset = 1;
          hasSample = true;
        } else if (type == 1 || type == 2) {
          hasSample = true;
        }
        if (hasSample) {
          String[] splitValues = payload.split("__,__");
          // Little-endian 16-bit value from two consecutive payload bytes
          try {
            // Example: payload bytes 44 and 1 give 44 | 256 = 300.
            sampleValue = Integer.valueOf(splitValues[offset]).intValue() | Integer.valueOf(splitValues[offset + 1]).intValue() << 8;
          } catch (NumberFormatException e) {
          }
        }

        window.maxValue = sampleValue;
        manager.samples.put(window.startMillis, window);
        AppUtils.logTimestamp(window.endMillis);
      }

      InsulinDeviceCallbacks callbacks = (InsulinDeviceCallbacks) manager.callbacks;
      manager.getBluetoothDevice();
    }

    return event;
  }

  /**
   * All three accessors return the same callbacks object.
   */
  public static BleManagerCallbacks getCallbacks(InsulinBleManager manager) {
    return manager.callbacks;
  }

  public static BleManagerCallbacks getSyncCallbacks(InsulinBleManager manager) {
    return manager.callbacks;
  }

  public static BleManagerCallbacks getCheckCallbacks(InsulinBleManager manager) {
    return manager.callbacks;
  }

  @Override
  public final BleManager.BleManagerGattCallback getGattCallback() {
    // called from the library's constructor, before this class's fields are set
    return new InsulinGattCallback(this);
  }

  @Override
  public final boolean shouldAutoConnect() {
    return true;
  }

  /**
   * Writes the stored last sequence for the device's slot (BASAL in the info text means basal,
   * otherwise bolus) to the info characteristic, with no completion callback. Needs a live
   * connection, as the handle is null before discovery and after a disconnect.
   */
  public final void sendInjectionType() {
    Objects.toString(infoUuid);
    InsulinDeviceCallbacks insulinDeviceCallbacks = (InsulinDeviceCallbacks) this.callbacks;
    BLEDevice bleDevice = this.device;
    bleDevice.getDevice();

    boolean isBasal = bleDevice.getInfo().contains("BASAL");
    MultiTypeHolder payload = new MultiTypeHolder(1, new int[]{ BaseBleManager.getLastSequence( getContext(), isBasal ) });

    writeCharacteristic(indicationCharacteristic, payload.toBytes()).enqueue();
  }
}
