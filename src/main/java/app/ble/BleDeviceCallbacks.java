/*
 * Receives connection events from the Nordic BLE manager for a glucose meter and persists the
 * newest readings. On connect it builds a TaskThread around a sync action but starts it only once
 * the device reports ready. Link loss interrupts and drops that thread, and before Android O it
 * also forces a disconnect and a reconnect. persistLatestRecord picks the record with the highest
 * sequence number above the last persisted one, removes older records from the manager's map,
 * stores the chosen number per device address in preferences, then passes the remaining map to
 * CgmHelper.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import cgm.CgmHelper;
import app.fendaria.ActionRunnable;
import app.compat.ActionRunnable2;
import app.glucose.ble.GlucoseRecord;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;

import com.google.gson.Gson;
import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.comm.dto.ble.BLEPersistedRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public final class BleDeviceCallbacks implements BleManagerCallbacks {
    public final Context context;
    public final BaseBleManager manager;
    /**
     * Cleared when records are persisted, on disconnect and on link loss.
     */
    public boolean busy = false;
    /**
     * Created in onDeviceConnected and started in onDeviceReady, so a fresh connection gets a new
     * thread; link loss interrupts it and sets it to null.
     */
    public TaskThread syncThread;

    public BleDeviceCallbacks(Context context, BaseBleManager manager) {
        this.context = context;
        this.manager = manager;
    }

    /**
     * Example: last persisted sequence 5 and records 4, 6 and 7 give removal of 4, selection of 7,
     * 7 saved to preferences, and the map {6, 7} passed on. Removal uses sequence numbers as keys,
     * so it only takes effect when the map is keyed by them.
     */
    public final void persistLatestRecord() {
        busy = false;
        BaseBleManager bleManager = this.manager;
        LinkedHashMap latestRecords = bleManager.getRecords();
        // An empty map returns before preferences or CgmHelper are touched.
        if (latestRecords.size() == 0) {
            return;
        }

        BLEDevice device = bleManager.device;
        boolean isFourSure = device.getName().contains("4SURE");
        BLEPersistedRecord lastPersisted = bleManager.getLastPersistedRecord();
        ArrayList<Long> recordsToRemove = new ArrayList<>();
        GlucoseRecord selectedRecord = null;

        // Records are visited in the LinkedHashMap's insertion order.
        for (GlucoseRecord record : (Collection<GlucoseRecord>) latestRecords.values()) {
            // 4SURE meters: the first record is taken as is.
            if (isFourSure) {
                // This path skips the comparison with the last persisted record, so nothing is
                // removed for these meters.
                selectedRecord = record;
                break;
            }

            // With nothing persisted before, every record stays in the map and the highest
            // sequence number wins.
            if (lastPersisted != null) {
                long sequenceNumber = record.sequenceNumber;
                if (sequenceNumber <= lastPersisted.sequenceNumber) {
                    recordsToRemove.add(sequenceNumber);
                    continue;
                }
            }

            // Keeps the larger sequence number; on a tie the earlier record stays selected.
            if (selectedRecord != null && selectedRecord.sequenceNumber >= record.sequenceNumber) {
                continue;
            }

            selectedRecord = record;
        }

        // Removal happens after the loop because changing the map while iterating its values would
        // throw ConcurrentModificationException.
        for (Long key : recordsToRemove) {
            latestRecords.remove(key);
        }

        // If every record was already persisted the map is now empty, so nothing is saved or
        // stored.
        if (latestRecords.size() != 0 && selectedRecord != null) {
            String json = new Gson().toJson(new BLEPersistedRecord(selectedRecord.sequenceNumber));
            TaggedHolder prefs = PrefsHelper.edit(bleManager.context, "BLE_DEVICES_PREFS");
            // One preference key per device address holds the JSON of the newest sequence number.
            prefs.putStringIfEnabled("BLE_LAST_RECORD_" + device.getAddress(), json, true);
            prefs.commitEdits();
            latestRecords.size();
            String name = device.getName();
            // The whole remaining map is passed, not just the selected record, so in the example
            // both 6 and 7 are stored.
            CgmHelper.storeReadings(this.context, name, latestRecords);
        }
    }

    @Override
    public final void onBatteryValueReceived(BluetoothDevice device, int value) {
        BleManagerCallbacks.super.onBatteryValueReceived(device, value);
    }

    @Override
    public final void onBonded(BluetoothDevice device) {
    }

    @Override
    public final void onBondingFailed(BluetoothDevice device) {
    }

    @Override
    public final void onBondingRequired(BluetoothDevice device) {
    }

    @Override
    public final void onDeviceConnected(BluetoothDevice device) {
        ActionRunnable runnable = new ActionRunnable(new ActionRunnable2(this, 11, device, false), 11);
        // Only built here; onDeviceReady starts it once services are usable.
        syncThread = new TaskThread(runnable, 0);
    }

    @Override
    public final void onDeviceConnecting(BluetoothDevice device) {
    }

    @Override
    public final void onDeviceDisconnected(BluetoothDevice device) {
        busy = false;
    }

    @Override
    public final void onDeviceDisconnecting(BluetoothDevice device) {
    }

    @Override
    public final void onDeviceNotSupported(BluetoothDevice device) {
    }

    @Override
    public final void onDeviceReady(BluetoothDevice device) {
        TaskThread thread = syncThread;
        // Checking for NEW stops a second ready event from calling start twice, which would throw
        // IllegalThreadStateException.
        if (thread != null && thread.getState() == Thread.State.NEW) {
            syncThread.start();
        }

    }

    @Override
    public final void onError(BluetoothDevice device, String message, int errorCode) {
    }

    @Override
    public final void onLinkLossOccurred(BluetoothDevice device) {
        busy = false;
        TaskThread thread = syncThread;
        if (thread != null) {
            // Interrupting and clearing the field lets the next onDeviceConnected build a new
            // thread.
            thread.interrupt();
            syncThread = null;
        }

        // On older releases the manager is disconnected and reconnected explicitly to the stored
        // device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            BaseBleManager bleManager = manager;
            bleManager.disconnect().enqueue();
            bleManager.reconnect(bleManager.device.getDevice());
        }

    }

    @Override
    public final void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
    }

    @Override
    public final boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        return BleManagerCallbacks.super.shouldEnableBatteryLevelNotifications(device);
    }
}
