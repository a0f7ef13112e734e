/*
 * Drives a bridge sensor through a write characteristic and a notify characteristic in one
 * service. A sync resets state, builds the packet processor on first use, marks the shared
 * callbacks busy and zeroes the stored bridge battery value. It then queues the start-up commands
 * and writes the first at once, leaving the other in the queue. The GATT callback fills and clears
 * the characteristics, and requestLatest runs the same path.
 */
package app.veldaria;

import app.ble.BleDeviceCallbacks;
import app.ble.BaseBleManager;
import app.ble.callback.DeviceDataCallback;
import app.debug.HexUtils;

import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import com.garrotix.comm.dto.ble.BLEDevice;

import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

public final class VeldaRiaBleManager extends BaseBleManager {

    /**
     * Created lazily on the first sync and reused; building it clears the manager's records map.
     */
    public CgmPacketProcessor processor;
    public BluetoothGattCharacteristic writeGattCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public final DeviceDataCallback sendCommandCallback;
    public final SensorGattCallback gattCallback;
    /**
     * Holds raw command byte arrays in send order; a sync writes only the head.
     */
    public final ArrayDeque commandQueue;
    public static final UUID SERVICE_UUID;
    public static final UUID NOTIFY_UUID;
    public static final UUID WRITE_UUID;

    static {
        // The three identifiers share every group but the first, which ends in 1 for the service,
        // 2 for write and 3 for notify.
        SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
        NOTIFY_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
        WRITE_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    }

    public VeldaRiaBleManager(Context context, BLEDevice bleDevice) {
        super(context, bleDevice, 0);
        sendCommandCallback = new DeviceDataCallback(this, 1);
        // This instance is separate from the one the library gets from getGattCallback, but both
        // act on this manager.
        gattCallback = new SensorGattCallback(this);
        commandQueue = new ArrayDeque();
        new Handler();
    }

    public static BleManagerCallbacks getCallbacksFromManager(VeldaRiaBleManager manager) {
        return manager.callbacks;
    }

    public static BleManagerCallbacks readCallbacks(VeldaRiaBleManager manager) {
        return manager.callbacks;
    }

    @Override
    public final BleManager.BleManagerGattCallback getGattCallback() {
        // called from the library's constructor, before this class's fields are set
        return new SensorGattCallback(this);
    }

    @Override
    public final void requestSync() {
        resetState();
        if (processor == null) {
            int userId = this.device.getUserId();
            processor = new CgmPacketProcessor(getContext(), userId, this.records);
        }

        BleDeviceCallbacks mCallbacks = (BleDeviceCallbacks) this.callbacks;
        getBluetoothDevice();
        mCallbacks.busy = true;
        TaggedHolder pefs = PrefsHelper.edit((Context) processor.result, "VELDARIA_PREFS");
        // Resets the stored bridge battery to 0 before new packets report it.
        pefs.putIntPref(0, "bridge_battery");

        enqueueCommands(CgmPacketProcessor.buildInitCommands());
        // poll takes the queue head, which is the first start-up command when the queue started
        // empty.
        writeCharacteristic(writeGattCharacteristic, (byte[]) commandQueue.poll()).enqueue();
    }

    public final void enqueueCommands(AbstractList commandsToSend) {
        // A null or empty list adds nothing.
        if (commandsToSend != null && commandsToSend.size() != 0) {
            for (Iterator it = commandsToSend.iterator(); it.hasNext(); ) {
                ByteBuffer byteBuffer = (ByteBuffer) it.next();
                HexUtils.bytesToHex(0, byteBuffer.array().length, byteBuffer.array());
                commandQueue.add(byteBuffer.array());
            }
        }
    }

    @Override
    public final void requestLatest() {
        // Latest and sync share one path, so both resend the start-up commands.
        requestSync();
    }
}
