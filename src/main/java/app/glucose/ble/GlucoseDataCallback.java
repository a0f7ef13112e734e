/*
 * Parses the three kinds of Glucose Service notification that GlucoseManager subscribes to, and
 * turns them into records and follow-up actions. A measurement builds a GlucoseRecord, stores it
 * in the manager's records under its sequence number, and posts a PostedTask that may persist it.
 * A later context notification looks that record up by the same number and attaches a
 * LayoutAttributes to it. RACP responses either ask for all stored records, persist, or clear the
 * shared busy flag, which the manager's request methods set before they write to the RACP
 * characteristic.
 */
package app.glucose.ble;

import android.bluetooth.BluetoothDevice;

import app.ble.BleDeviceCallbacks;
import app.ble.records.RecordsAccessManager;

import java.util.Calendar;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.common.data.RecordAccessControlPointData;
import no.nordicsemi.android.ble.data.Data;

/**
 * GlucoseManager creates one instance per kind, 0, 1 and 2, and GlucoseGattCallback attaches each
 * one to the matching characteristic.
 */
public final class GlucoseDataCallback implements DataReceivedCallback {
    // 0 = measurement, 1 = measurement context, otherwise record access control point
    public final int kind;
    public final GlucoseManager device;
    
    public GlucoseDataCallback(GlucoseManager device, int kind) {
        this.kind = kind;
        this.device = device;
    }
    
    @Override
    public final void onDataReceived(BluetoothDevice device, Data data) {
        switch (this.kind) {
            case 0: {
                data.toString();
                // The flags byte is at offset 0. Each bit gates an optional field, and offset
                // advances only for fields whose bit is set, so a misread bit shifts every later
                // read.
                int k = data.getIntValue(17, 0); // 0x11
                boolean timeOffsetPresent = (k & 0x1) > 0;
                boolean typeAndLocationPresent = (k & 0x2) > 0;
                boolean sampleTypeSampleLocationValuesAreInContextOfCommonUnitsAndMolarMass = (k & 0x4) > 0;
                boolean sensorStatusAnnunciationPresent = (k & 0x8) > 0;
                boolean contextInfoFollows = (k & 0x10) > 0; // 0x10
                
                GlucoseManager manager = this.device;
                GlucoseRecord record = new GlucoseRecord(manager.device.getUserId());
                record.sequenceNumber = data.getIntValue(18, 1).intValue(); // 0x12
                
                // The base layout is the sequence number at bytes 1-2, the year at 3-4, then
                // month, day, hour, minute and second at 5 to 9. That is why optional fields start
                // at offset 10.
                final int year = data.getIntValue(18, 3); // 0x12
                // Calendar months are zero-based, so a month byte of 5 becomes 4, which is
                // Calendar.MAY.
                final int month = data.getIntValue(17, 5).intValue() - 1; // 0x11
                final int day = data.getIntValue(17, 6); // 0x11
                final int hour = data.getIntValue(17, 7); // 0x11
                final int minute = data.getIntValue(17, 8); // 0x11
                final int seconds = data.getIntValue(17, 9).intValue(); // 0x11
                
                Calendar calendarInstance = Calendar.getInstance();
                // clear() drops the current time's milliseconds and other fields, so two readings
                // with the same second give the same getTimeInMillis.
                calendarInstance.clear();
                calendarInstance.set(year, month, day, hour, minute, seconds);
                record.timestamp = calendarInstance;
                
                // For a RecordsAccessManager the key becomes the epoch milliseconds of the base
                // time, computed before any time offset is applied.
                if (manager instanceof RecordsAccessManager) {
                    record.sequenceNumber = calendarInstance.getTimeInMillis();
                }
                
                int offset = 10;
                // record.timestamp holds this same Calendar object, so the offset added below
                // changes the stored timestamp too.
                if (timeOffsetPresent) {
                    int timeOffset = data.getIntValue(34, offset).intValue(); // 0x22
                    offset += 2;
                    // An offset of -60 moves the timestamp back one hour.
                    calendarInstance.add(Calendar.MINUTE, timeOffset);
                }
                
                if (typeAndLocationPresent) {
                    record.concentration = data.getFloatValue(50, offset); // 0x32
                    // Non-finite SFLOAT results are stored as 0.0f, so the record holds only
                    // finite concentrations.
                    if (Float.isNaN(record.concentration) || record.concentration == Float.POSITIVE_INFINITY || record.concentration == Float.NEGATIVE_INFINITY) {
                        record.concentration = 0.0f;
                    }
                    
                    // type is only ever 1 or 0, taken from flag bit 0x4 and not from a payload
                    // byte.
                    record.type = sampleTypeSampleLocationValuesAreInContextOfCommonUnitsAndMolarMass ? 1 : 0;
                    // Only the high four bits of the byte after the SFLOAT are kept. The 2-byte
                    // SFLOAT plus this byte make the 3-byte step.
                    record.sensorLocation = (data.getIntValue(17, offset + 2).intValue() >> 4) & 0xf; // 0x11
                    offset += 3;
                }
                
                if (sensorStatusAnnunciationPresent) {
                    // not used
                    data.getIntValue(18, offset).intValue(); // 0x12
                }
                
                // The record is stored before the task is posted, so both the context handler and
                // the posted task can find it by this key.
                manager.records.put(record.sequenceNumber, record);
                
                // The task runs later on the handler's thread. contextInfoFollows (bit 0x10) tells
                // it whether to wait for a context notification instead of persisting.
                PostedTask task = new PostedTask(0, this, contextInfoFollows);
                manager.handler.post(task);
                break;
            }

            case 1: {
                data.toString();
                int k = data.getIntValue(17, 0); // 0x11
                boolean typeAndLocationPresent = (k & 0x1) > 0;
                boolean locationPresent = (k & 0x2) > 0;
                boolean sampleTypeSampleLocationValuesAreInContextOfCommonUnitsAndMolarMass = (k & 0x4) > 0;
                boolean sensorStatusAnnunciationPresent = (k & 0x8) > 0;
                boolean medicationPresent = (k & 0x10) > 0; // 0x10
                boolean concentrationPresent = (k & 0x40) > 0; // 0x40
                boolean extendedFlagsPresent = (k & 0x80) > 0; // 0x80
                
                // The context is matched by this 16-bit number. When measurements were keyed by
                // milliseconds, or no measurement arrived, the lookup finds nothing and the
                // notification is dropped.
                int sequenceNumber = data.getIntValue(18, 1).intValue(); // 0x12
                GlucoseManager manager = this.device;
                GlucoseRecord record = (GlucoseRecord) manager.records.get(Long.valueOf(sequenceNumber));
                if (record == null) {
                    return;
                }
                
                // Any earlier context on the record is replaced, not merged.
                LayoutAttributes layoutAttributes = new LayoutAttributes();
                record.context = layoutAttributes;
                
                // Parse extended Flags
                int offset = 3;
                // Offset 3 follows the flags byte and the sequence number. When the extended-flags
                // byte is present, it is skipped unread.
                if (extendedFlagsPresent)
                    offset = 4;
                
                // Bit 0x1 reads a byte into mode and the SFLOAT after it into amount, three bytes
                // in all.
                if (typeAndLocationPresent) {
                    layoutAttributes.mode = data.getIntValue(17, offset).intValue(); // 0x11
                    layoutAttributes.amount = data.getFloatValue(50, offset + 1); // 0x32
                    offset += 3;
                }
                
                if (locationPresent) {
                    layoutAttributes.location = data.getIntValue(17, offset).intValue(); // 0x11
                    offset++;
                }
                
                // These unused fields are still stepped over, so that concentration, read last,
                // lands at the right offset.
                if (sampleTypeSampleLocationValuesAreInContextOfCommonUnitsAndMolarMass) {
                    // not used
                    data.getIntValue(17, offset).intValue(); // 0x11
                    offset++;
                }
                
                if (sensorStatusAnnunciationPresent) {
                    // not used
                    data.getIntValue(18, offset).intValue(); // 0x12
                    data.getIntValue(17, offset + 2).intValue(); // 0x11
                    offset += 3;
                }
                
                if (medicationPresent) {
                    // not used
                    data.getIntValue(17, offset).intValue(); // 0x11
                    data.getFloatValue(50, offset + 1).floatValue(); // 0x32
                    offset += 3;
                }
                
                // For example, with only bits 0x1 and 0x40 set and no extended flags,
                // concentration is read at offset 3 + 3 = 6.
                if (concentrationPresent) {
                    layoutAttributes.concentration = data.getFloatValue(50, offset); // 0x32
                }
                
                BleDeviceCallbacks callbacks = (BleDeviceCallbacks) GlucoseManager.getContextCallbacks(manager);
                manager.getBluetoothDevice();
                // While a request is running (busy set by GlucoseManager), the record is left for
                // the RACP response branch to persist.
                if (!callbacks.busy) {
                    callbacks.persistLatestRecord();
                }
                break;
            }

            default: {
                data.toString();
                // The first byte selects the branch. Only 5 and 6 are acted on, and any other
                // value is ignored.
                int op = data.getIntValue(17, 0); // 0x11
                
                GlucoseManager manager = this.device;
                if (op == 5) {
                    // The count is the 16-bit value at offset 2, after two header bytes.
                    int count = data.getIntValue(18, 2).intValue(); // 0x12
                    
                    BleDeviceCallbacks callbacks1 = (BleDeviceCallbacks) GlucoseManager.getReportAllCallbacks(manager);
                    manager.getBluetoothDevice();
                    callbacks1.getClass();
                    // A positive count triggers a second RACP write asking for every stored
                    // record, whose measurements then arrive on the measurement callback. A count
                    // of zero persists straight away.
                    if (count > 0) {
                        manager.writeCharacteristic(manager.racpCharacteristic, RecordAccessControlPointData.reportAllStoredRecords()).enqueue();
                    } else {
                        BleDeviceCallbacks callbacks = (BleDeviceCallbacks) GlucoseManager.getEmptyCountCallbacks(manager);
                        manager.getBluetoothDevice();
                        callbacks.persistLatestRecord();
                    }
                } else if (op == 6) {
                    // errorCode is read but unused; only the byte at offset 3 picks the branch.
                    int errorCode = data.getIntValue(17, 2).intValue(); // 0x11
                    int ack = data.getIntValue(17, 3).intValue(); // 0x11
                    
                    // Values 1 and 6 persist the latest record. Value 2 and every other value only
                    // clear busy, so nothing is saved.
                    if (ack == 1) {
                        BleDeviceCallbacks callbacks1 = (BleDeviceCallbacks) GlucoseManager.getAbortCallbacks(manager);
                        manager.getBluetoothDevice();
                        callbacks1.persistLatestRecord();
                    } else if (ack == 2) {
                        BleDeviceCallbacks callbacks2 = (BleDeviceCallbacks) GlucoseManager.getNoRecordsCallbacks(manager);
                        manager.getBluetoothDevice();
                        callbacks2.busy = false;
                    } else if (ack != 6) {
                        BleDeviceCallbacks callbacks4 = (BleDeviceCallbacks) GlucoseManager.getOperatorCallbacks(manager);
                        manager.getBluetoothDevice();
                        callbacks4.busy = false;
                    } else {
                        BleDeviceCallbacks callbacks3 = (BleDeviceCallbacks) GlucoseManager.getAbortAllCallbacks(manager);
                        manager.getBluetoothDevice();
                        callbacks3.persistLatestRecord();
                    }
                }
                break;
            }
            
        }
    }
}
