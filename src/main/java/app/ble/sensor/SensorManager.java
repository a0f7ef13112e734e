/*
 * Drives a sensor through a command characteristic. Each request resets state, sets a full-sync or
 * regular-sync flag on OAuthSigner, then sends one command at once and queues two more in
 * commandQueue. sendCommand notes whether a reply is awaited and which record was requested before
 * enqueueing the write. Replies arrive through ackCallback, created with this manager and 3, which
 * is attached to the notify characteristic during GATT initialization.
 */
package app.ble.sensor;

import app.ble.BaseBleManager;
import app.ble.BleDeviceCallbacks;
import app.ble.callback.DeviceDataCallback;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.garrotix.comm.dto.ble.BLEDevice;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

public final class SensorManager extends BaseBleManager {

    public static final UUID SERVICE_UUID = UUID.fromString("");
    public static final UUID MEASUREMENT_UUID = UUID.fromString("");
    public static final UUID CONTROL_UUID = UUID.fromString("");

    public BluetoothGattCharacteristic commandCharacteristic, notifyCharacteristic;
    public final DeviceDataCallback ackCallback = new DeviceDataCallback(this, 3);

    /**
     * Set to true by sendCommand for commands that await a reply; nothing in this class sets it
     * back to false.
     */
    public boolean responsePending = false;

    public final SensorGattCallback gattCallbacks;
    /**
     * Holds commands waiting behind the first one sent; enqueueInitialCommands appends to its
     * tail, and nothing in this class removes from it.
     */
    public final ArrayDeque commandQueue;

    public SensorManager(@NonNull final Context context, BLEDevice device) {
        super(context, device, 0);

        commandQueue = new ArrayDeque();
        gattCallbacks = new SensorGattCallback(this);

        new Handler();
    }

    // Gives other classes access to the protected callbacks field.
    public static BleManagerCallbacks getCallbacks(SensorManager manager) {
        return manager.callbacks;
    }

    @Override
    public final BleManager.BleManagerGattCallback getGattCallback() {
        return gattCallbacks;
    }

    @Override
    public final void startFullSync() {
        resetState();
        // requestSync sets syncRequested instead, and requestLatest sets neither flag.
        OAuthSigner.fullSyncRequested = true;

        enqueueInitialCommands();
    }

    @Override
    public final void requestSync() {
        resetState();
        OAuthSigner.syncRequested = true;

        enqueueInitialCommands();
    }

    @Override
    public final void requestLatest() {
        resetState();

        enqueueInitialCommands();
    }

    @Override
    public final LinkedHashMap getRecords() {
        return records;
    }

    public final void enqueueInitialCommands() {
        ArrayDeque cmdQ = commandQueue;

        BleDeviceCallbacks callbacks = (BleDeviceCallbacks) this.callbacks;
        getBluetoothDevice();
        callbacks.busy = true;

        // Busy is marked first; then the first command is written immediately, while the next two
        // wait in commandQueue in insertion order.
        sendCommand(new SensorCommand(OAuthSigner.trivialCommand(new byte[]{}), true));
        SensorCommand cmd2 = (new SensorCommand(OAuthSigner.trivialCommand(new byte[]{}), true));
        cmdQ.add(cmd2);
        cmd2.toString();
        SensorCommand cmd3 = (new SensorCommand(OAuthSigner.trivialCommand(new byte[]{}), true));
        cmdQ.add(cmd3);
        cmd3.toString();
    }

    public final void sendCommand(final SensorCommand command) {
        if (command == null) return;

        if (command.awaitsReply) responsePending = true;
        // recordIndex starts at 0 unless a caller changes it, so commands built in this class
        // record 0 as the requested record; only -1 skips the update.
        if (command.recordIndex != -1) OAuthSigner.requestedRecord = command.recordIndex;

        command.toString();

        writeCharacteristic(commandCharacteristic, command.data).enqueue();
    }
}
