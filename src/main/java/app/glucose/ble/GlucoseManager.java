/*
 * Connects to a Glucose Service meter and drives Record Access Control Point requests. It owns the
 * three characteristics found by GlucoseGattCallback, one GlucoseDataCallback per characteristic,
 * and the Handler that PostedTask runs on. Each request method first checks that RACP was found,
 * then resets state, marks the shared callbacks busy and queues an RACP write. The responses come
 * back through racpCallback, which may send a further request or persist. The static getters all
 * return the same callbacks object.
 */
package app.glucose.ble;

import app.ble.BaseBleManager;
import app.ble.BleDeviceCallbacks;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import com.garrotix.comm.dto.ble.BLEDevice;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.common.data.RecordAccessControlPointData;

public class GlucoseManager extends BaseBleManager {
    public static final UUID GLUCOSE_SERVICE_UUID = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    public static final UUID GLUCOSE_MEASUREMENT_UUID = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb");
    public static final UUID GLUCOSE_MEASUREMENT_CONTEXT_UUID = UUID.fromString("00002A34-0000-1000-8000-00805f9b34fb");
    public static final UUID RACP_UUID;
    
    public BluetoothGattCharacteristic measurementCharacteristic;
    public BluetoothGattCharacteristic contextCharacteristic;
    public BluetoothGattCharacteristic racpCharacteristic;
    
    /**
     * These are created in field initializers, so they exist only after the superclass constructor
     * has returned.
     */
    public final GlucoseDataCallback measurementCallback = new GlucoseDataCallback(this, 0);
    public final GlucoseDataCallback contextCallback = new GlucoseDataCallback(this, 1);
    public final GlucoseDataCallback racpCallback = new GlucoseDataCallback(this, 2);
    public final GlucoseGattCallback gattCallback = new GlucoseGattCallback(this);
    
    /**
     * new Handler() binds to the Looper of the constructing thread. The manager must therefore be
     * built on a Looper thread, such as the main thread, and posted tasks run there.
     */
    public final Handler handler = new Handler();

    static {
        // Glucose Feature characteristic, parsed but not kept
        UUID.fromString("00002A51-0000-1000-8000-00805f9b34fb");
        RACP_UUID = UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb");
    }

    public GlucoseManager(final Context context, BLEDevice device) {
        super(context, device, 0);
    }

    // access to the callbacks for the other classes of this package
    public static BleManagerCallbacks getMeasurementCallbacks(GlucoseManager manager) {
        return manager.callbacks;
    }

    public static BleManagerCallbacks getNoRecordsCallbacks(GlucoseManager manager) {
        return manager.callbacks;
    }

    public static BleManagerCallbacks getOperatorCallbacks(GlucoseManager manager) {
        return manager.callbacks;
    }

    public static BleManagerCallbacks getContextCallbacks(GlucoseManager manager) {
        return manager.callbacks;
    }

    public static BleManagerCallbacks getReportAllCallbacks(GlucoseManager manager) {
        return manager.callbacks;
    }

    public static BleManagerCallbacks getEmptyCountCallbacks(GlucoseManager manager) {
        return manager.callbacks;
    }

    public static BleManagerCallbacks getAbortCallbacks(GlucoseManager manager) {
        return manager.callbacks;
    }

    public static BleManagerCallbacks getAbortAllCallbacks(GlucoseManager manager) {
        return manager.callbacks;
    }

    @Override
    public final BleManager.BleManagerGattCallback getGattCallback() {
        // called from the library's constructor, before this class's fields are set
        return new GlucoseGattCallback(this);
    }

    // Ask for the number of stored records
    @Override
    public final void requestRecordCount() {
        // A null characteristic means discovery has not succeeded or the device disconnected, and
        // the request is dropped without notice.
        if (racpCharacteristic == null)
            return;

        resetState();
        
        BleDeviceCallbacks callbacks = (BleDeviceCallbacks) this.callbacks;
        getBluetoothDevice();
        // While busy is set, the measurement and context handlers do not persist; only RACP
        // response branches clear it or persist.
        callbacks.busy = true;
        
        writeCharacteristic(racpCharacteristic, RecordAccessControlPointData.reportNumberOfAllStoredRecords()).enqueue();
    }

    // Every stored record, as on a first import: the count response asks for all of them
    @Override
    public void startFullSync() {
        requestRecordCount();
    }

    // Last Glucose Measurement
    @Override
    public void requestLatest() {
        if (racpCharacteristic == null)
            return;

        resetState();
        
        BleDeviceCallbacks callbacks = (BleDeviceCallbacks) this.callbacks;
        getBluetoothDevice();
        callbacks.busy = true;

        writeCharacteristic(racpCharacteristic, RecordAccessControlPointData.reportLastStoredRecord()).enqueue();
    }

    // Resync data since sequence number
    @Override
    public void requestSync() {
        if (this.racpCharacteristic == null)
            return;

        resetState();
        
        BleDeviceCallbacks callbacks = (BleDeviceCallbacks) this.callbacks;
        getBluetoothDevice();
        callbacks.busy = true;

        BluetoothGattCharacteristic racpCharacteristic = this.racpCharacteristic;
        // -1 is GlucoseRecord's initial sequence number and means nothing has been persisted yet,
        // so the count-first path is taken instead.
        long sequenceNumber = getLastPersistedRecord().sequenceNumber;
        if (sequenceNumber != -1L) {
            // For example, a last persisted number of 41 asks for records from 42 on. The long is
            // cast to int before one is added.
            int nextRecordNumber = (int) sequenceNumber + 1;
            writeCharacteristic(racpCharacteristic, RecordAccessControlPointData.reportStoredRecordsGreaterThenOrEqualTo(nextRecordNumber)).enqueue();
        } else {
            requestRecordCount();
        }
    }

    @Override
    public final boolean shouldAutoConnect() {
        return true;
    }
}
