/*
 * Issues Record Access Control Point requests on the inherited RACP characteristic, one for the
 * latest record and one for a sync of stored records. Each request returns quietly when that
 * characteristic is absent. Otherwise it resets state and marks the shared device callbacks busy
 * before queuing a write. A sync with no persisted record asks for the record count instead.
 */
package app.ble.records;

import app.ble.BleDeviceCallbacks;

import app.glucose.ble.GlucoseManager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.garrotix.comm.dto.ble.BLEDevice;

import no.nordicsemi.android.ble.common.data.RecordAccessControlPointData;

public final class RecordsAccessManager extends GlucoseManager {

    public RecordsAccessManager(Context context, BLEDevice device) {
        super(context, device);
    }

    @Override
    public final void requestLatest() {
        if (racpCharacteristic == null) return;

        this.resetState();
        BleDeviceCallbacks mCallbacks = (BleDeviceCallbacks) this.callbacks;
        this.getBluetoothDevice();
        mCallbacks.busy = true;

        this.writeCharacteristic(this.racpCharacteristic, RecordAccessControlPointData.reportStoredRecordsFromRange(0, 0)).enqueue();
    }

    @Override
    public final void requestSync() {
        if (this.racpCharacteristic == null) return;

        this.resetState();
        BleDeviceCallbacks mCallbacks = (BleDeviceCallbacks) this.callbacks;
        this.getBluetoothDevice();
        mCallbacks.busy = true;

        BluetoothGattCharacteristic characteristic = this.racpCharacteristic;
        // A sequence number of -1 on the last persisted record is the case that falls back to the
        // count request.
        if (this.getLastPersistedRecord().sequenceNumber != -1)
            this.writeCharacteristic(characteristic, RecordAccessControlPointData.reportStoredRecordsFromRange(0, 10)).enqueue();
        else
            this.requestRecordCount();
    }
}
