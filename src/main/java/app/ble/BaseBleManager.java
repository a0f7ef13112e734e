package app.ble;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.comm.dto.ble.BLEPersistedRecord;
import com.garrotix.receivers.InjectionPendingTimerBroadcastReceiver;

import java.util.LinkedHashMap;

import app.database.LogEntry;
import app.insulin.ble.InsulinBleManager;
import app.insulin.ble.InsulinDeviceCallbacks;
import no.nordicsemi.android.ble.BleManager;

/**
 * Nordic BLE manager for one saved device. Records read in a session collect in records, keyed by
 * sequence number, until the callbacks persist them. Kind 1 is an insulin pen, which gets
 * InsulinDeviceCallbacks; any other kind is a glucose reader with BleDeviceCallbacks.
 */
public abstract class BaseBleManager extends BleManager {
    private static final String INJECTOR_PREFS = "INSULIN_INJECTOR_PREFS";

    /** The library keeps its context private, so it is kept here for the callbacks too. */
    public final Context context;
    public final BLEDevice device;
    public final int kind;
    public final LinkedHashMap records = new LinkedHashMap();

    public BaseBleManager(Context context, BLEDevice device, int kind) {
        super(context);
        this.context = context;
        this.device = device;
        this.kind = kind;
        if (kind == 1) {
            setGattCallbacks(new InsulinDeviceCallbacks(context, (InsulinBleManager) this));
        } else {
            setGattCallbacks(new BleDeviceCallbacks(context, this));
        }
    }

    /** Reads every record the device holds, as on the first import. */
    public void startFullSync() {
    }

    /** Reads the records newer than the last persisted one. */
    public void requestSync() {
    }

    /** Reads only the newest record, so older history is skipped. */
    public void requestLatest() {
    }

    /** Asks the device how many records it holds; the reply continues the sync. */
    public void requestRecordCount() {
    }

    /** The link to the device was lost for good. */
    public void onDeviceLost() {
    }

    /** The device was removed from the saved devices. */
    public void onDeviceRemoved() {
    }

    /** Drops what the last session collected. */
    public void resetState() {
        records.clear();
    }

    /** Drops the session state together with the device's Bluetooth handle. */
    public void releaseDevice() {
        resetState();
        device.setDevice(null);
    }

    public LinkedHashMap getRecords() {
        return records;
    }

    /**
     * The last record stored for this device, or sequence number -1 when none is stored.
     */
    public BLEPersistedRecord getLastPersistedRecord() {
        String json = context.getSharedPreferences("BLE_DEVICES_PREFS", Context.MODE_PRIVATE).getString("BLE_LAST_RECORD_" + device.getAddress(), null);
        if (json != null) {
            BLEPersistedRecord record = new Gson().fromJson(json, BLEPersistedRecord.class);
            if (record != null) {
                return record;
            }
        }
        return new BLEPersistedRecord(-1L);
    }

    /** The user chose to import all stored history of a new device. */
    public void onInitialImportEnabled() {
        startFullSync();
    }

    /** The user chose to skip stored history of a new device. */
    public void onInitialImportDisabled() {
        requestLatest();
    }

    /** An already known device: only new records are read. */
    public void onInitialImportUnset() {
        requestSync();
    }

    /**
     * Connects to the device, which also becomes the device's Bluetooth handle. A null device is
     * ignored.
     */
    public void reconnect(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return;
        }
        device.setDevice(bluetoothDevice);
        connect(bluetoothDevice).retry(3, 200).useAutoConnect(shouldAutoConnect()).enqueue();
    }

    /**
     * Last injection event id stored for the basal or the bolus pen, 0 when none is stored.
     */
    public static int getLastSequence(Context context, boolean isBasal) {
        return context.getSharedPreferences(INJECTOR_PREFS, Context.MODE_PRIVATE).getInt(isBasal ? "INSULIN_INJECTOR_PREF_LAST_BASAL_EVENT_ID" : "INSULIN_INJECTOR_PREF_LAST_BOLUS_EVENT_ID", 0);
    }

    /**
     * Stores whether a logged basal or bolus dose waits for its pen to report the injection.
     * While it waits, the pen is kept connected.
     */
    public static void setInjectionPending(Context context, boolean isBasal, boolean pending) {
        SharedPreferences.Editor editor = context.getSharedPreferences(INJECTOR_PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(isBasal ? "INSULIN_INJECTOR_PREF_PENDING_BASAL_INJECTION" : "INSULIN_INJECTOR_PREF_PENDING_BOLUS_INJECTION", pending);
        editor.apply();
    }

    /**
     * The alarm that reports an injection the pen never confirmed. There is one per pen kind, so
     * a null entry still matches it for cancelling.
     */
    public static PendingIntent createAlarmIntent(Context context, LogEntry entry, boolean isBasal) {
        Intent intent = new Intent(context, InjectionPendingTimerBroadcastReceiver.class);
        if (entry != null) {
            intent.putExtra("INJECTION_PENDING_ENTRY_ID", entry.externalId);
            intent.putExtra("INJECTION_PENDING_TYPE", isBasal ? 1 : 0);
            intent.putExtra("INJECTION_PENDING_TIME", entry.timestamp);
            intent.putExtra("INJECTION_PENDING_UNITS", isBasal ? entry.basal : entry.bolus);
        }
        return PendingIntent.getBroadcast(context, isBasal ? 5551 : 5550, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The library keeps this protected; the request handlers of a device queue reads through it.
     */
    @Override
    public no.nordicsemi.android.ble.ReadRequest readCharacteristic(android.bluetooth.BluetoothGattCharacteristic characteristic) {
        return super.readCharacteristic(characteristic);
    }

    /** The library keeps these protected; the device handlers queue their requests through them. */
    @Override
    public no.nordicsemi.android.ble.WriteRequest writeCharacteristic(android.bluetooth.BluetoothGattCharacteristic characteristic, byte[] data) {
        return super.writeCharacteristic(characteristic, data);
    }

    @Override
    public no.nordicsemi.android.ble.WriteRequest writeCharacteristic(android.bluetooth.BluetoothGattCharacteristic characteristic, no.nordicsemi.android.ble.data.Data data) {
        return super.writeCharacteristic(characteristic, data);
    }

    @Override
    public no.nordicsemi.android.ble.WriteRequest enableIndications(android.bluetooth.BluetoothGattCharacteristic characteristic) {
        return super.enableIndications(characteristic);
    }

    @Override
    public no.nordicsemi.android.ble.WriteRequest enableNotifications(android.bluetooth.BluetoothGattCharacteristic characteristic) {
        return super.enableNotifications(characteristic);
    }

    @Override
    public no.nordicsemi.android.ble.ValueChangedCallback setIndicationCallback(android.bluetooth.BluetoothGattCharacteristic characteristic) {
        return super.setIndicationCallback(characteristic);
    }

    @Override
    public no.nordicsemi.android.ble.ValueChangedCallback setNotificationCallback(android.bluetooth.BluetoothGattCharacteristic characteristic) {
        return super.setNotificationCallback(characteristic);
    }

    /**
     * Base of the device GATT callbacks. The library's callback type can only be named inside a
     * BleManager subclass. The library now reports lost services through onServicesInvalidated,
     * which the callbacks handle as a disconnect.
     */
    public abstract static class GattCallback extends BleManagerGattCallback {
        @Override
        protected void onServicesInvalidated() {
            onDeviceDisconnected();
        }
    }
}
