/*
 * Drives a glucose meter over one control characteristic that the GATT callback fills in. Each
 * request method resets per-request state and marks the shared callbacks busy. It then enqueues a
 * clear command, optional range-setting commands and finally the read command. Every outgoing
 * frame passes through sendCommand, which writes a checksum into its last byte before queueing the
 * write. Replies come back through ackCallback, built with this manager and 2. The state, step and
 * persistedRecord fields are reset together so each exchange starts from the last persisted
 * record.
 */
package app.ble.glucose;

import app.ble.BaseBleManager;
import app.ble.BleDeviceCallbacks;
import app.ble.callback.DeviceDataCallback;
import app.glucose.ble.GlucoseRecord;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.comm.dto.ble.BLEPersistedRecord;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

public final class GlucoseManager extends BaseBleManager {

    public static final UUID SERVICE_UUID = UUID.fromString("");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("");


    public static final byte[] COMMAND_REQUEST_ALL = {};
    public static final byte[] COMMAND_REQUEST_LATEST = {};
    public static final byte[] COMMAND_CLEAR = {};

    /**
     * Set by GlucoseGattCallback when the service is found and cleared on disconnect; while it is
     * null, the request methods and sendClear send nothing.
     */
    public BluetoothGattCharacteristic controlCharacteristic;

    public final DeviceDataCallback ackCallback;
    public final GlucoseGattCallback gattCallback;

    /* STATE */
    public GlucoseRecord activeRequest = null;
    /**
     * Restored to 1, and step to 0, by resetState before every request.
     */
    public int state = 1;
    public int step = 0;

    /**
     * Reloaded from getLastPersistedRecord on every resetState; startFullSync dereferences it, so
     * it needs the base class to return a record.
     */
    public BLEPersistedRecord persistedRecord = null;

    public final Handler handler;

    public GlucoseManager(final Context context, final BLEDevice openTense) {
        super(context, openTense, 0);
        ackCallback = new DeviceDataCallback(this, 2);
        gattCallback = new GlucoseGattCallback(this);
        handler = new Handler();
    }

    // Gives other classes access to the protected callbacks field.
    public static BleManagerCallbacks getCallbacks(GlucoseManager manager) {
        return manager.callbacks;
    }

    @Override
    public final BleManager.BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    @Override
    public final void requestLatest() {
        // Without the characteristic no write can be queued, so the whole request is skipped and
        // busy is left as it was.
        if (controlCharacteristic == null) return;

        resetState();

        BleDeviceCallbacks callbacks = (BleDeviceCallbacks) this.callbacks;
        getBluetoothDevice();
        callbacks.busy = true;

        // Writes run in queue order, so the device receives the clear first, then any range
        // settings, then the request command.
        sendClear();
        sendRangeSettings();

        sendCommand(COMMAND_REQUEST_LATEST);
    }

    @Override
    public final void requestSync() {
        if (controlCharacteristic == null) return;

        resetState();

        BleDeviceCallbacks callbacks = (BleDeviceCallbacks) this.callbacks;
        getBluetoothDevice();
        callbacks.busy = true;

        sendClear();
        sendRangeSettings();

        sendCommand(COMMAND_REQUEST_ALL);
    }

    @Override
    public final void startFullSync() {
        if (controlCharacteristic == null) return;

        resetState();
        // Must come after resetState, because resetState replaces persistedRecord and a value set
        // earlier would be lost.
        persistedRecord.sequenceNumber = 0L;

        BleDeviceCallbacks callbacks = (BleDeviceCallbacks) this.callbacks;
        getBluetoothDevice();
        callbacks.busy = true;

        sendClear();
        sendRangeSettings();

        sendCommand(COMMAND_REQUEST_ALL);
    }

    public final void sendClear() {
        if (controlCharacteristic == null) return;

        // Also resets state and marks busy, so calling it alone starts a fresh exchange; inside
        // the request methods this repeats the reset already done.
        resetState();

        BleDeviceCallbacks callbacks = (BleDeviceCallbacks) this.callbacks;
        getBluetoothDevice();
        callbacks.busy = true;

        sendCommand(COMMAND_CLEAR);
    }

    /**
     * Each range's low-limit preference is keyed by range name plus device address. A missing
     * value reads as -1 and a stored value may be zero or negative; either way, it triggers a
     * one-byte command with 0 for glucose or 1 for ketones. Example: no stored GLUCOSE_RANGE_LO
     * value gives -1, which is <= 0, so the command with 0 is sent.
     */
    public final void sendRangeSettings() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
        BLEDevice device = this.device;

        String key;
        key = "GLUCOSE_RANGE_LO_" + device.getAddress();

        if (p.getFloat(key +"", -1) <= 0 && controlCharacteristic != null) {
            sendCommand(buildSingleByteCommand((byte) 0));
        }

        key = "KETONES_RANGE_LO_" + device.getAddress();
        if (p.getFloat(key +"", -1) <= 0 && controlCharacteristic != null) {
            sendCommand(buildSingleByteCommand((byte) 1));
        }
    }

    /**
     * The checksum is the wrapping byte sum of all bytes except the last, and it is written into
     * the last byte, changing the caller's array in place. The array must be non-empty and its
     * last slot is overwritten. Example: {0x10, 0x20, 0x00} becomes {0x10, 0x20, 0x30}, and 0xF0
     * plus 0x20 wraps to 0x10.
     */
    public final void sendCommand(final byte[] command) {
        byte crc = 0x00;
        for (int i=0; i<command.length-1;i++) {
            crc += command[i];
        }
        command[command.length-1] = crc;

        writeCharacteristic(controlCharacteristic, command).enqueue();
    }

    public static byte[] buildSingleByteCommand(byte b1)
    {
        byte[] data = {};
        data[3] = b1;

        return data;
    }

    public static byte[] buildSeqCommand(GlucoseManager it, int i) {
        byte[] data = {};
        // Stores i little-endian in bytes 2 and 3: for i = 0x1234, byte 2 gets 0x34 and byte 3
        // gets 0x12; bits above 16 are dropped.
        data[2] = (byte) (i & 0xFF);
        data[3] = (byte) ((i >> 8) & 0xFF);

        return data;
    }

    @Override
    public final void resetState() {
        super.resetState();
        state = 1;
        step = 0;

        persistedRecord = getLastPersistedRecord();
    }
}
