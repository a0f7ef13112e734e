/*
 * Parses BLE notifications for five device families and keeps each device's exchange going from
 * inside the callback, since a parsed reply usually decides the next command written back through
 * the owner manager. The type field picks the parser. Type 0 runs a state machine keyed on the
 * reader's lastCommand string, type 1 reassembles framed CGM packets and drains a command queue,
 * type 2 reads glucose record replies and steps through sequence numbers, type 3 checks
 * checksummed meter frames, and other values update the injector's last event id. State carries
 * over between calls in the owner managers, in static fields of BluconReader, CgmPacketProcessor
 * and OAuthSigner, and in SharedPreferences.
 */
package app.ble.callback;

import app.compat.ActionRunnable;
import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import app.ble.BleDeviceCallbacks;

import app.glucose.ble.GlucoseRecord;

import app.prefs.TaggedHolder;

import app.insulin.ble.InsulinBleManager;

import app.ui2.UiHelper;
import app.ui2.AppUtils;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.comm.dto.cgm.CGMSensor;

import app.core.support.ActionHandler;

import app.veldaria.CgmPacketProcessor;
import app.veldaria.VeldaRiaBleManager;

import app.debug.HexUtils;

import app.glucose.ble.LayoutAttributes;

import app.insulin.PreferenceHelper;

import app.ble.glucose.GlucoseManager;

import app.ble.sensor.OAuthSigner;
import app.ble.sensor.SensorCommand;
import app.ble.sensor.SensorManager;

import app.insulin.ble.InsulinCheckEvent;
import app.insulin.ble.InsulinGattCallback;
import app.insulin.ble.InsulinDeviceCallbacks;

import cgm.CgmHelper;
import cgm.CgmSensorConfig;
import cgm.CgmReading;

import app.prefs.PrefsHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.TimeZone;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * Parses notifications for several device families on one callback. The type value selects the
 * parser, and owner must be the class that parser casts to: 0 BluconManager, 1 VeldaRiaBleManager,
 * 2 GlucoseManager, 3 SensorManager, any other value InsulinGattCallback. A mismatch fails with
 * ClassCastException on the first packet.
 */
public final class DeviceDataCallback implements DataReceivedCallback {
    /**
     * Fixed at construction, so one instance keeps one parser for its whole life.
     */
    public final int type;
    /**
     * Typed as Object because each parser casts it again on every packet instead of keeping a
     * typed reference.
     */
    public final Object owner;

    public DeviceDataCallback(Object owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        // Cases 0 to 3 end in return; any other type falls out of the switch into the injector
        // handling below it.
        switch (type) {
            case 0: {
                data.toString();
                byte[] value = data.getValue();
                // A "cb010000" reply always gets a fresh reader, which discards its per-instance
                // state such as lastCommand. The statics isActive, isConnected and packetCount
                // live on BluconReader and survive.
                if (
                        BluconReader.bytesToHex(value).toLowerCase()
                        .equals("cb010000")
                ) {
                    ((BluconManager) owner).cgmReader = new BluconReader(
                            ((BluconManager) owner).context,
                            ((BluconManager) owner).device.getUserId(),
                            ((BluconManager) owner).records
                    );
                }
                // Builds the reader on the first packet. When the reply was "cb010000" the block
                // above has already replaced it, so this one runs only while no reader exists yet.
                if (((BluconManager) owner).cgmReader == null) {
                    ((BluconManager) owner).cgmReader = new BluconReader(
                            ((BluconManager) owner).context,
                            ((BluconManager) owner).device.getUserId(),
                            ((BluconManager) owner).records
                    );
                }
                // Shorter packets are dropped without touching state or writing a command.
                if (value.length >= 3) {
                    byte header = value[0];
                    // only 0xCB and 0x8B replies are handled
                    if (header == -53 || header == -117) {
                        // The lock is on the reader instance. A reset reply swaps in a new reader,
                        // so later packets lock a different object from earlier ones.
                        BluconReader reader = ((BluconManager) owner).cgmReader;
                        // Starts true. Branches of the chain below that finish normally copy
                        // errorReported into it; branches that leave it alone end in the state 5
                        // and missing-sensor path at the end.
                        boolean sensorUnavailable = true;
                        byte[] bs;
                        synchronized (reader) {
                            // The sensor returned here is the object that the patch-info and
                            // sensor-age branches change and save; it is fetched again on every
                            // packet.
                            CGMSensor sensor = CGMSensor.updateState(reader.context, 0);
                            boolean errorReported = false;
                            System.currentTimeMillis();
                            // Read from preferences on each packet; 0 when no reading time was
                            // ever stored.
                            BluconReader.lastSyncTime = reader.context.getSharedPreferences("PREF_BLUCON", Context.MODE_PRIVATE)
                                    .getLong("blukon-time-of-last-reading", 0L);
                            // Adding 30 seconds before dividing by 60 rounds to the nearest
                            // minute: 449 s gives 479/60 = 7, while 450 s gives 480/60 = 8. With
                            // lastSyncTime 0 the result is millions of minutes, which is above the
                            // 480 history limit below.
                            reader.minutesSinceLastReading =
                                    (int) (((System.currentTimeMillis() - BluconReader.lastSyncTime) / 1000L + 30L) / 60L);
                            if (reader.context.getSharedPreferences("PREF_BLUCON", Context.MODE_PRIVATE)
                                    .getBoolean("retrieve_blukon_history", false) && BluconReader.lastSyncTime > 0L) {
                                int minutes = reader.minutesSinceLastReading;
                            }
                            String reply = BluconReader.bytesToHex(value).toLowerCase();
                            // Permits the write at the end. It turns true for "cb010000", "8b0a00"
                            // and "8b1a02" replies and for any chain branch that reaches the end
                            // without breaking.
                            boolean respond;
                            if (reply.equalsIgnoreCase("cb010000")) {
                                reader.lastCommand = "";
                                respond = true;
                            } else {
                                respond = false;
                            }
                            // Accepts this reply as a step forward only after the "810a00" command
                            // set by the patch-info branch; after any other command it clears
                            // lastCommand.
                            if (reply.startsWith("8b0a00")) {
                                if (reader.lastCommand.startsWith("810a00")) {
                                    reader.lastCommand = "010d0b00";
                                } else {
                                    reader.lastCommand = "";
                                }
                                respond = true;
                            }
                            // Every "8b1a02" reply clears both static flags and sets the next
                            // command to "010c0e00". Sub-codes 0f mark the sensor missing, and 11
                            // stores battery value 1 and sets errorReported. After "010c0e00" is
                            // written, persistLatestRecord runs further down.
                            if (reply.startsWith("8b1a02")) {
                                reply.substring(6);
                                reply.startsWith("8b1a020014");
                                if (reply.startsWith("8b1a02000f")) {
                                    CGMSensor.updateState(reader.context, 2);
                                    CgmHelper.markSensorMissing(reader.context);
                                }
                                if (reply.startsWith("8b1a020011")) {
                                    TaggedHolder editor = PrefsHelper.edit(reader.context, "PREF_BLUCON");
                                    editor.putIntPref(1, "bridge_battery");
                                    editor.commitEdits();
                                    // Because sensorUnavailable later copies this flag, the reply
                                    // still ends in state 5 and the missing-sensor call instead of
                                    // the battery value 100.
                                    errorReported = true;
                                }
                                reply.startsWith("8b1a020009");
                                BluconReader.isActive = false;
                                BluconReader.isConnected = false;
                                reader.lastCommand = "010c0e00";
                                CgmHelper.onBridgeReset(reader.context);
                                respond = true;
                            }
                            // Labelled block: break chain skips the respond = true at its end, but
                            // respond may already be true from the checks above. Branch order
                            // matters, since the "010d0e0103" test must come before the broader
                            // "010d0e01" prefix test.
                            chain: {
                                // A reset reply with no pending command asks for patch info, but
                                // only when the one-unit retry throttle allows it. Otherwise
                                // lastCommand stays empty and nothing is written, because the
                                // write needs a non-empty command.
                                if (reader.lastCommand.equals("") && reply.equalsIgnoreCase("cb010000")) {
                                    if (CgmHelper.checkRetryAllowed(1, "blukon-request_patch_info")) {
                                        reader.lastCommand = "010d0900";
                                    }
                                    sensorUnavailable = errorReported;
                                } else if (reader.lastCommand.startsWith("010d0900") && reply.startsWith("8bd9")) {
                                    // Byte 17 is read below, so a reply of 18 bytes or more is
                                    // needed.
                                    if (value.length < 18) {
                                        sensorUnavailable = errorReported;
                                        break chain;
                                    }
                                    CgmHelper.savePatchInfo(reader.context, value);
                                    Context context = reader.context;
                                    // Maps byte 17 to a stored sensor state; values outside 1 to 6
                                    // leave the state that updateState returned.
                                    switch (value[17]) {
                                        case 1:
                                            sensor.state = 7;
                                            break;
                                        case 2:
                                            sensor.state = 9;
                                            break;
                                        case 3:
                                            sensor.state = 0;
                                            break;
                                        case 4:
                                            sensor.state = 1;
                                            break;
                                        case 5:
                                            sensor.state = 6;
                                            break;
                                        case 6:
                                            sensor.state = 8;
                                            break;
                                        default:
                                            break;
                                    }
                                    // A sensor in state 0 whose startTime is at least 3 600 000 ms
                                    // (one hour) in the past is moved to state 9. For example, a
                                    // start 90 minutes ago turns state 0 into 9.
                                    if (sensor.state == 0
                                            && System.currentTimeMillis() - sensor.startTime >= 3600000L) {
                                        sensor.state = 9;
                                    }
                                    sensor.save(context);
                                    // This value is written out, and the "8b0a00" check above
                                    // later turns it into "010d0b00".
                                    reader.lastCommand = "810a00";
                                    sensorUnavailable = errorReported;
                                } else if (reader.lastCommand.startsWith("010d0b00") && reply.startsWith("8bdb")) {
                                    reply.equals("8bdb0101041711");
                                    reader.lastCommand = "010d0a00";
                                    sensorUnavailable = errorReported;
                                } else if (reader.lastCommand.startsWith("010d0a00") && reply.startsWith("8bda")) {
                                    reply.equals("8bdaaa");
                                    if (reply.equals("8bda02")) {
                                        TaggedHolder editor = PrefsHelper.edit(reader.context, "PREF_BLUCON");
                                        editor.putIntPref(5, "bridge_battery");
                                        editor.commitEdits();
                                    } else {
                                        sensorUnavailable = errorReported;
                                    }
                                    if (CgmHelper.shouldReadSensorAge(reader.context)) {
                                        reader.lastCommand = "010d0e0127";
                                    } else {
                                        reader.context.getSharedPreferences("PREF_BLUCON", Context.MODE_PRIVATE)
                                                .getBoolean("external_blukon_algorithm", false);
                                        reader.lastCommand = "010d0f02002b";
                                        BluconReader.packetCount = 0;
                                    }
                                } else if (reader.lastCommand.startsWith("010d0e0127") && reply.startsWith("8bde")) {
                                    // Bytes 7 and 8 are read, so at least 9 bytes are needed.
                                    if (value.length < 9) {
                                        sensorUnavailable = errorReported;
                                        break chain;
                                    }
                                    // sensor age in minutes, little endian
                                    int ageHigh = (value[8] & 0xff) << 8;
                                    // Byte 7 is the low half. For bytes 0x10 and 0x27 the age is
                                    // 0x2710 = 10000 minutes, so the start time is set about 6.9
                                    // days before the current minute.
                                    int ageMinutes = value[7] & 0xff | ageHigh;
                                    Calendar start = Calendar.getInstance();
                                    // The start time lands on a whole minute, ageMinutes before
                                    // now.
                                    start.set(Calendar.MILLISECOND, 0);
                                    start.set(Calendar.SECOND, 0);
                                    start.add(Calendar.MINUTE, -ageMinutes);
                                    sensor.startTime = start.getTimeInMillis();
                                    sensor.save(reader.context);
                                    reader.context.getSharedPreferences("PREF_BLUCON", Context.MODE_PRIVATE)
                                            .getBoolean("external_blukon_algorithm", false);
                                    reader.lastCommand = "010d0f02002b";
                                    BluconReader.packetCount = 0;
                                    sensorUnavailable = errorReported;
                                } else if (reader.lastCommand.startsWith("010d0e0103") && BluconReader.isConnected
                                        && reply.startsWith("8bde")) {
                                    if (value.length < 6) {
                                        sensorUnavailable = errorReported;
                                        break chain;
                                    }
                                    int minutes = reader.minutesSinceLastReading;
                                    // History is read only when the last reading was 8 to 479
                                    // minutes ago.
                                    if (minutes > 7 && minutes < 480) {
                                        reader.readHistory = true;
                                    } else {
                                        reader.readHistory = false;
                                    }
                                    // The low nibble of byte 5 is a trend index from 0 to 15.
                                    // Index 1 gives offset 4, so block 3 and byte 4. Index 0 gives
                                    // -2, which is below 4, so it is moved to 94, giving block 14
                                    // and byte 6. Index 15 gives 88, so block 14. Blocks stay
                                    // between 3 and 14, so the hex suffix below is one digit and
                                    // the command keeps an even length.
                                    int index = value[5] & 0xf;
                                    int base = index * 6;
                                    int offset = base - 2;
                                    if (offset < 4) {
                                        offset = base + 94;
                                    }
                                    int block = offset / 8 + 3;
                                    int byteOffset = reader.byteOffset = offset % 8;
                                    reader.blockNumber = block;
                                    reader.savedByteOffset = byteOffset;
                                    if (!reader.readHistory) {
                                        // For block 14 the command becomes "010d0e010e".
                                        reader.lastCommand = "010d0e010" + Integer.toHexString(reader.blockNumber);
                                        reader.byteOffset = reader.savedByteOffset;
                                    } else {
                                        // Since readHistory means minutes is between 8 and 479,
                                        // one of the three steps always applies: above 17 gives
                                        // 15, 13 to 17 gives 10, and 8 to 12 gives 5.
                                        reader.historyMinutes = minutes;
                                        if (minutes > 17) {
                                            reader.historyMinutes = 15;
                                        } else if (minutes > 12) {
                                            reader.historyMinutes = 10;
                                        } else if (minutes > 7) {
                                            reader.historyMinutes = 5;
                                        }
                                        // step back through the ring of 16 trend entries
                                        for (int step = 0; step < reader.historyMinutes; step++) {
                                            if (--index < 0) {
                                                index = 15;
                                            }
                                        }
                                        // The same offset rule as above is applied to the index
                                        // after stepping back. For example, index 2 stepped back
                                        // 15 times wraps to 3, giving offset 16, block 5 and byte
                                        // 0.
                                        int historyBase = index * 6;
                                        int historyOffset = historyBase - 2;
                                        if (historyOffset < 4) {
                                            historyOffset = historyBase + 94;
                                        }
                                        int historyBlock = historyOffset / 8 + 3;
                                        reader.byteOffset = historyOffset % 8;
                                        reader.lastCommand = "010d0e010" + Integer.toHexString(historyBlock);
                                    }
                                    BluconReader.isConnected = false;
                                    BluconReader.isActive = true;
                                    sensorUnavailable = errorReported;
                                } else if (reader.lastCommand.startsWith("010d0e01") && BluconReader.isActive
                                        && reply.startsWith("8bde")) {
                                    String blockHex = reader.lastCommand.substring(8);
                                    System.currentTimeMillis();
                                    if (!blockHex.isEmpty()) {
                                        try {
                                            Integer.parseInt(blockHex, 16);
                                        } catch (NumberFormatException e) {}
                                    }
                                    int dataOffset = reader.byteOffset;
                                    // Bytes byteOffset+3 and byteOffset+4 are read, so the reply
                                    // must be longer than byteOffset+4; a negative offset is
                                    // rejected too.
                                    if (dataOffset < 0 || value.length <= dataOffset + 4) {
                                        sensorUnavailable = errorReported;
                                        break chain;
                                    }
                                    byte low = value[dataOffset + 4];
                                    byte high = value[dataOffset + 3];
                                    sensorUnavailable = errorReported;
                                } else if (!reader.lastCommand.startsWith("010d0f02002b")
                                        && (!reader.lastCommand.isEmpty() || BluconReader.packetCount <= 0)
                                        || !reply.startsWith("8bdf")) {
                                    if (reply.startsWith("cb020000")) {
                                        TaggedHolder editor = PrefsHelper.edit(reader.context, "PREF_BLUCON");
                                        editor.putIntPref(3, "bridge_battery");
                                        editor.commitEdits();
                                    } else {
                                        if (!reply.startsWith("cbdb0000")) {
                                            sensorUnavailable = errorReported;
                                            break chain;
                                        }
                                        TaggedHolder editor = PrefsHelper.edit(reader.context, "PREF_BLUCON");
                                        editor.putIntPref(2, "bridge_battery");
                                        editor.commitEdits();
                                    }
                                } else {
                                    // The appendPacket result chooses sensor state 0 or 8.
                                    if (reader.appendPacket(value)) {
                                        CGMSensor.updateState(reader.context, 0);
                                    } else {
                                        CGMSensor.updateState(reader.context, 8);
                                    }
                                    sensorUnavailable = errorReported;
                                }
                                respond = true;
                            }
                            // The battery value 100 is written only when the branch copied an
                            // errorReported of false into this flag; otherwise the sensor is set
                            // to state 5 and marked missing.
                            if (!sensorUnavailable) {
                                TaggedHolder editor = PrefsHelper.edit(reader.context, "PREF_BLUCON");
                                editor.putIntPref(100, "bridge_battery");
                                editor.commitEdits();
                            } else {
                                CGMSensor.updateState(reader.context, 5);
                                CgmHelper.markSensorMissing(reader.context);
                            }
                            // Decodes two hex characters per byte, so "010d0900" becomes {0x01,
                            // 0x0d, 0x09, 0x00}. If decoding throws, bs becomes an empty array,
                            // not null, so a write still follows.
                            if (reader.lastCommand.length() > 0 && respond) {
                                String command = reader.lastCommand;
                                try {
                                    int length = command.length();
                                    bs = new byte[length / 2];
                                    for (int i = 0; i < length; i += 2) {
                                        bs[i / 2] = (byte) ((Character.digit(command.charAt(i), 16) << 4)
                                                + Character.digit(command.charAt(i + 1), 16));
                                    }
                                } catch (Exception e) {
                                    e.toString();
                                    bs = new byte[0];
                                }
                            } else {
                                // Clears lastCommand when nothing is sent, so the next reset reply
                                // takes the first chain branch again.
                                reader.lastCommand = "";
                                bs = null;
                            }
                        }
                        // The write happens after the lock is released. The owner's current reader
                        // is then checked again to decide whether the latest record is persisted
                        // after the "010c0e00" command.
                        if (bs != null) {
                            BluconManager manager = (BluconManager) owner;
                            manager.writeCharacteristic(manager.notificationCharacteristic, bs).enqueue();
                            if (((BluconManager) owner).cgmReader.lastCommand.equals("010c0e00")) {
                                BleDeviceCallbacks callbacks =
                                        (BleDeviceCallbacks) BluconManager.getCallbacks((BluconManager) owner);
                                ((BluconManager) owner).getBluetoothDevice();
                                callbacks.persistLatestRecord();
                            }
                        }
                    }
                }
                return;
            }
            case 1:
                handleVeldaRiaPacket(device, data);
                return;
            case 2:
                handleRecordPacket(device, data);
                return;
            case 3:
                handleVerioPacket(device, data);
                return;
        }

        data.toString();

        // Injector path. The event is parsed against manager.injectionType, and that field is then
        // reused to hold the latest event sequence.
        InsulinGattCallback callback = (InsulinGattCallback) owner;
        InsulinBleManager manager = callback.manager;

        InsulinCheckEvent event = InsulinBleManager.parseEvent(
                manager,
                data,
                manager.injectionType
        );

        boolean isErrorEvent = event.eventType == 2;
        boolean isEmpty = event.empty;

        // Empty events and events of type 2 flush pending events and store the id under the basal
        // key if the device info contains "BASAL", or the bolus key otherwise. For an empty event
        // that is not type 2, the stored id is the previous injectionType unchanged.
        if (isEmpty || isErrorEvent) {
            InsulinDeviceCallbacks callbacks = (InsulinDeviceCallbacks) InsulinBleManager.getCallbacks(manager);
            manager.getBluetoothDevice();
            callbacks.flushPendingEvents();
            boolean isBasal = manager.device.getInfo().contains("BASAL");

            if (isErrorEvent) {
                manager.injectionType = event.sequence;
            }
            Context context = manager.context;
            int lastEventId = manager.injectionType;
            TaggedHolder editor = PrefsHelper.edit(context, "INSULIN_INJECTOR_PREFS");
            editor.putIntPref(lastEventId, isBasal ? "INSULIN_INJECTOR_PREF_LAST_BASAL_EVENT_ID"
                    : "INSULIN_INJECTOR_PREF_LAST_BOLUS_EVENT_ID");
            editor.commitEdits();
        } else {
            // Ordinary events only advance the sequence; nothing is written to preferences.
            manager.injectionType = event.sequence;
        }
    }

    private void handleVerioPacket(
            @NonNull BluetoothDevice device,
            @NonNull Data data
    ) {
        // Captured before parsing, so an acknowledgement that clears responsePending in this call
        // still does not trigger sending the next queued command until the next notification.
        boolean bl = ((SensorManager) owner).responsePending;
        AppUtils.toHex(data.getValue());
        SensorManager manager = (SensorManager) owner;
        byte[] value = data.getValue();
        GlucoseRecord record = null;
        // The class lock guards the static meter fields such as meterTimeOffset, recordCount and
        // requestedRecord.
        synchronized (OAuthSigner.class) {
            parse: {
                if (value.length == 1) {
                    // single byte acknowledgement
                    if ((value[0] & ~0x7e) == -127) {
                        manager.responsePending = false;
                        AppUtils.toHex(value);
                        break parse;
                    }
                } else if (value.length > 5) {
                    if (value[0] != 1) {
                        byte flags = value[1];
                    }
                    if (value[2] != value.length - 1) {
                        break parse;
                    }
                    byte[] checksum = OAuthSigner.computeChecksum(value, true);
                    if (checksum[0] == value[value.length - 2] && checksum[1] == value[value.length - 1]) {
                        byte responseType = value[5];
                        if (responseType == 6) {
                            // The payload starts at byte 6 and leaves out 3 trailing bytes, so a
                            // 13-byte frame carries 4 payload bytes.
                            int payloadLength = Math.max(0, value.length - 9);
                            byte[] payload = new byte[payloadLength];
                            System.arraycopy(value, 6, payload, 0, payloadLength);
                            ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                            // A 4-byte value above 100000 is treated as meter time in seconds and
                            // stored as an offset from the phone clock; smaller values are kept as
                            // a counter. Record times below add that offset back using the same
                            // constant.
                            if (payloadLength == 4) {
                                long l = buffer.getInt(0);
                                if (l > 100000L) {
                                    OAuthSigner.meterTimeOffset = System.currentTimeMillis() - (l + 946684799L) * 1000L;
                                } else {
                                    OAuthSigner.meterCounter = (int) l;
                                }
                            } else if (payloadLength == 2) {
                                OAuthSigner.recordCount = buffer.getShort(0);
                                OAuthSigner.requestRecords(manager);
                            } else if (payloadLength == 11) {
                                if (OAuthSigner.requestedRecord > 0) {
                                    if (OAuthSigner.meterTimeOffset != null) {
                                        long time = (buffer.getInt(0) + 946684799L) * 1000L + OAuthSigner.meterTimeOffset;
                                        android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", time).toString();
                                        short glucose = buffer.getShort(4);
                                        OAuthSigner.setLastGlucose(glucose * 0.0554994394556615);
                                        OAuthSigner.lastRecordId = OAuthSigner.requestedRecord;
                                        record = new GlucoseRecord(manager.device.getUserId());
                                        // For glucose 120 the stored concentration is 120 / 100000
                                        // = 0.0012.
                                        record.concentration = glucose / 100000.0F;
                                        (record.timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"))).setTimeInMillis(time);
                                        record.type = 0;
                                        record.sequenceNumber = OAuthSigner.lastRecordId;
                                    } else {
                                        Log.wtf("GlucoseVerio",
                                                "We don't have the meter t so cannot process any records");
                                    }
                                } else {
                                    Log.wtf("GlucoseVerio", "Received a bg record we did not request");
                                }
                            }
                            // Each type 6 response is answered with the one-byte 0x81 command
                            // before leaving the parse block.
                            manager.sendCommand(new SensorCommand(new byte[]{-127}, false));
                            break parse;
                        }
                        // For types 7 to 9 the status byte is read but leads to no further step.
                        if (responseType == 7 && value.length > 6) {
                            byte status = value[6];
                        } else if (responseType == 8 && value.length > 6) {
                            byte status = value[6];
                        } else if (responseType == 9 && value.length > 6) {
                            byte status = value[6];
                        }
                    } else {
                        Log.wtf("GlucoseVerio", "Checksum failure on packet: ".concat(AppUtils.toHex(value)));
                    }
                }
                AppUtils.toHex(value);
            }
        }
        // Stored outside the lock, keyed by the requested record number copied into
        // sequenceNumber.
        if (record != null) {
            ((SensorManager) owner).records.put(record.sequenceNumber, record);
        }
        // When the queue is empty, the latest record is persisted and the busy and initialized
        // flags are cleared before sendCommand is called with the polled value.
        if (!bl) {
            SensorCommand command = (SensorCommand) ((SensorManager) owner).commandQueue.poll();
            if (command == null) {
                BleDeviceCallbacks callbacks =
                        (BleDeviceCallbacks) SensorManager.getCallbacks((SensorManager) owner);
                ((SensorManager) owner).getBluetoothDevice();
                callbacks.persistLatestRecord();
                OAuthSigner.busy = false;
                OAuthSigner.initialized = false;
            }
            ((SensorManager) owner).sendCommand(command);
        }
    }

    private void handleRecordPacket(
            @NonNull BluetoothDevice device,
            @NonNull Data data
    ) {
        byte[] bs;

        data.toString();
        // Format 17 reads an unsigned byte and 18 reads an unsigned little-endian 16-bit value;
        // the first byte is the op code.
        int opCode = data.getIntValue(17, 1);
        GlucoseManager manager = (GlucoseManager) owner;
        switch (opCode) {
            default:{
                bs = null;
            }break;
            // Range reply: byte 3 selects the unit and bytes 4 and 5 give the limits, stored per
            // device address. For glucose a low of 7 is stored as 70.0; for ketones 30 is stored
            // as 1.0. Other units store nothing. The method returns without sending or posting.
            case 47:{
                int unitId = data.getIntValue(17, 3);
                int lowRange = data.getIntValue(17, 4);
                int highRange = data.getIntValue(17, 5);
                TaggedHolder editor = PrefsHelper.edit(manager.context);
                BLEDevice info = manager.device;
                switch (unitId) {
                    default:
                        break;
                    case 1:
                        editor.putFloat("KETONES_RANGE_LO_" + info.getAddress(), (float)lowRange / 30.0f);
                        editor.putFloat("KETONES_RANGE_HI_" + info.getAddress(), (float)highRange / 30.0f);
                        break;
                    case 0:
                        editor.putFloat("GLUCOSE_RANGE_LO_" + info.getAddress(), (float)lowRange * 10.0f);
                        editor.putFloat("GLUCOSE_RANGE_HI_" + info.getAddress(), (float)highRange * 10.0f);
                }
                editor.commitEdits();
                return;
            }
            // Count reply: a count above 0 requests the record at manager.step. A count of 0
            // leaves bs null, so the completion runnable is posted.
            case 43:{
                int plusNumber = data.getIntValue(18, 2);
                manager.state = plusNumber;
                bs = plusNumber > 0 ? GlucoseManager.buildSeqCommand(manager, manager.step) : null;
            }break;
            // Record reply that completes the request started by op code 37, which set
            // activeRequest and its timestamp.
            case 38:{
                boolean bl;
                GlucoseRecord record = manager.activeRequest;
                int concentration = data.getIntValue(18, 2);
                int time_offset = data.getIntValue(17, 4);
                int sample_location = data.getIntValue(17, 5);
                // Byte 5 packs status in bits 7 and 6 and data type in bits 5 to 2. For 0x5C,
                // status is 0x40 >> 6 = 1 and type is 0x1C >> 2 = 7.
                int status_annunciation_field = (sample_location & 0xC0) >> 6;
                int data_type_field = (sample_location & 0x3C) >> 2;
                bl = false;
                // Status 3 skips the record entirely: it is not stored, and stepping continues.
                if (status_annunciation_field != 3) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(manager.context);
                    BLEDevice info = manager.device;
                    boolean knownType = true;
                    if (data_type_field == 0) {
                        float lo = pref.getFloat("GLUCOSE_RANGE_LO_" + info.getAddress(), 0.0f);
                        float hi = pref.getFloat("GLUCOSE_RANGE_HI_" + info.getAddress(), 0.0f);
                        // Clamping happens only when both stored limits are positive. With limits
                        // 70 and 600, a raw 20 becomes 70.
                        if (lo > 0.0f && hi > 0.0f) {
                            concentration = (int) Math.max(lo, Math.min(hi, concentration));
                        }
                        if (PreferenceHelper.isGlucoseUnitMgDl()) {
                            record.type = 0;
                            record.concentration = concentration / 100000.0f;
                        } else {
                            record.type = 1;
                            record.concentration = concentration / 18000.0f;
                        }
                    } else if (data_type_field == 7) {
                        float lo = pref.getFloat("KETONES_RANGE_LO_" + info.getAddress(), 0.0f);
                        float hi = pref.getFloat("KETONES_RANGE_HI_" + info.getAddress(), 0.0f);
                        // Ketones are divided by 30, clamped, then scaled by 1/10000. A status of
                        // 1 or 2 below replaces the location 6 context that is set here.
                        float ketones = concentration / 30.0f;
                        float clamped = lo > 0.0f && hi > 0.0f ? Math.max(lo, Math.min(hi, ketones)) : ketones;
                        record.type = 1;
                        record.concentration = clamped / 10000.0f;
                        record.context = new LayoutAttributes();
                        record.context.location = 6;
                    } else {
                        knownType = false;
                    }
                    if (knownType) {
                        // Status 1 sets location 1 and status 2 sets location 2. Both derive the
                        // mode from the meal-time category of the record timestamp: 0 maps to 4,
                        // 1/2/11 to 1, 3/4/12 to 2, 5/6/13 to 3, 8 to 7, and others to 0.
                        if (status_annunciation_field != 1) ; else {
                            record.context = new LayoutAttributes();
                            record.context.location = 1;
                            int n = PreferenceHelper.getMealTimeCategory(record.timestamp.getTimeInMillis(), false);
                            switch (n) {
                                default: {
                                    record.context.mode = 0;
                                    break;
                                }
                                case 0:{
                                    record.context.mode = 4;
                                    break;
                                }
                                case 1:
                                case 2:
                                case 11: {
                                    record.context.mode = 1;
                                    break;
                                }
                                case 3:
                                case 4:
                                case 12: {
                                    record.context.mode = 2;
                                    break;
                                }
                                case 5:
                                case 6:
                                case 13: {
                                    record.context.mode = 3;
                                    break;
                                }
                                case 8: {
                                    record.context.mode = 7;
                                }
                            }
                        }
                        if (status_annunciation_field != 2) ; else {
                            record.context = new LayoutAttributes();
                            record.context.location = 2;
                            int n = PreferenceHelper.getMealTimeCategory(record.timestamp.getTimeInMillis(), false);
                            switch (n) {
                                default:{
                                    record.context.mode = 0;
                                }break;
                                case 0:{
                                    record.context.mode = 4;
                                }break;
                                case 1:
                                case 2:
                                case 11:{
                                    record.context.mode = 1;
                                }break;
                                case 3:
                                case 4:
                                case 12:{
                                    record.context.mode = 2;
                                }break;
                                case 5:
                                case 6:
                                case 13:{
                                    record.context.mode = 3;
                                }break;
                                case 8:{
                                    record.context.mode = 7;
                                }
                            }
                        }
                        AppUtils.logTimestamp(record.timestamp.getTimeInMillis());
                        // The key is the timestamp in milliseconds that op code 37 put in
                        // sequenceNumber.
                        manager.records.put(manager.activeRequest.sequenceNumber, manager.activeRequest);
                        long sequenceNumber = manager.persistedRecord.sequenceNumber;
                        // When the persisted record's sequence number is between 0 and 99999, bl
                        // stops the stepping below after this record.
                        if (sequenceNumber > -1L && sequenceNumber < 100000L) {
                            bl = true;
                        }
                    }
                }
                int step = manager.step;
                byte[] commandBytes = null;
                // Steps run from 0 to state-1. With state 5, the reply for step 4 sends no
                // command, so the completion runnable is posted instead.
                if (step < manager.state - 1 && !bl) {
                    manager.step = step + 1;
                    byte [] commandBytes2 = GlucoseManager.buildSeqCommand(manager, manager.step);
                    commandBytes = commandBytes2;
                }
                bs = commandBytes;
            }break;
            // Device time reply: a difference of more than 3 600 000 ms from the phone clock
            // replaces notification 12 with one showing both times in the user's date and time
            // format. No command follows.
            case 35:{
                Calendar calendar = DeviceDataCallback.parseTimestamp(data);
                Calendar localTime = Calendar.getInstance();
                if (Math.abs(calendar.getTimeInMillis() - localTime.getTimeInMillis()) > 3600000L) {
                    Context context = manager.context;
                    DateFormat dateFormat = new SimpleDateFormat(PreferenceHelper.getDateFormat() + " " + PreferenceHelper.getTimeFormatPattern(context));
                    String oldDeviceTimeComplete = dateFormat.format(calendar.getTime());
                    String newDeviceTimeComplete = dateFormat.format(Calendar.getInstance().getTime());
                    NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
                    String message = context.getString(
                            2131887430,
                            "<b>" + oldDeviceTimeComplete + "</b>",
                            "<b>" + newDeviceTimeComplete + "</b>"
                    );
                    bts.bigText(UiHelper.toSpanned(message));
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(
                            context,
                            "reminders_channel"
                    );
                    builder.setSmallIcon(2131231144);
                    builder.setColor(ContextCompat.getColor(context, 2131100533));
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setContentTitle(UiHelper.toSpanned("<font color=\"" +
                                            UiHelper.getHexColor(context, 2131099655) + "\">" +
                                            context.getString(2131887429) + "</font>"));
                    builder.setContentText(UiHelper.toSpanned(message));
                    builder.setStyle(bts);
                    NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNM.cancel(12);
                    mNM.notify(12, builder.build());
                }
                return;
            }
            // Starts a record request. sequenceNumber holds the timestamp in milliseconds, and the
            // request is sent only if it differs from the persisted record's.
            case 37:{
                Calendar calendar = DeviceDataCallback.parseTimestamp(data);
                manager.activeRequest = new GlucoseRecord(manager.device.getUserId());
                manager.activeRequest.sequenceNumber = calendar.getTimeInMillis();
                GlucoseRecord record = manager.activeRequest;
                record.timestamp = calendar;
                if (record.sequenceNumber != manager.persistedRecord.sequenceNumber) {
                    calendar.toString();
                    int step = manager.step;
                    bs = new byte[]{81, 38, 0, 0, 0, 0, -93, 0};
                    // The step goes into bytes 2 and 3, low byte first: step 258 gives 0x02 and
                    // 0x01.
                    bs[2] = (byte)(step & 255);
                    bs[3] = (byte)(step >> 8 & 255);
                } else {
                    bs = null;
                }
            }break;
        }
        // A null command means this exchange step is finished, so ActionRunnable with code 2 is
        // posted on the manager's handler instead of a write.
        if (bs == null) {
            manager.handler.post(new ActionRunnable(this, 2));
        } else {
            manager.sendCommand(bs);
        }
    }

    private void handleVeldaRiaPacket(@NonNull BluetoothDevice device,
                                     @NonNull Data data) {
        byte[] value = data.getValue();
        String hex = HexUtils.bytesToHex(0, value.length, value).toLowerCase();
        CgmPacketProcessor processor = ((VeldaRiaBleManager) owner).processor;
        CGMSensor.updateState((Context) processor.result, 0);
        ActionHandler action = new ActionHandler(2);
        long currentTime = System.currentTimeMillis();
        // A gap of more than 3000 ms since the previous packet resets to the first-frame state, so
        // leftovers of a broken transfer are not treated as continuation packets. lastPacketTime
        // is static and shared.
        if (currentTime - CgmPacketProcessor.lastPacketTime > 3000) {
            CgmPacketProcessor.frameCounter = 1;
        }
        CgmPacketProcessor.lastPacketTime = currentTime;
        // Two-byte packets leave action null, so nothing is enqueued or reported, but the command
        // queue is still polled below.
        if (value.length == 2) {
            action = null;
        } else if (CgmPacketProcessor.frameCounter == 1) {
            // A single 50 (0x32) queues D3 01, D1 05 and F0, and sets the sensor to state 6.
            if (value.length == 1 && value[0] == 50) {
                CGMSensor.updateState((Context) processor.result, 6);
                byte[] cmd = new byte[2];
                cmd[0] = (byte) 0xd3;
                cmd[1] = (byte) 0x01;
                ((LinkedList) action.first).add(ByteBuffer.wrap(cmd));
                cmd = new byte[2];
                cmd[0] = (byte) 0xD1;
                cmd[1] = (byte) 0x05;
                ((LinkedList) action.first).add(ByteBuffer.wrap(cmd));
                byte[] buffer = new byte[1];
                buffer[0] = (byte)0xF0;
                ((LinkedList) action.first).add(ByteBuffer.wrap(buffer));
            } else if (value.length == 1 && value[0] == 52) {
                // A non-null second marks the action as failed, so the busy flag is cleared below
                // instead of enqueuing commands.
                action.second = "No sensor found";
                CGMSensor.updateState((Context) processor.result, 2);
                CgmHelper.markSensorMissing((Context) processor.result);
            } else if (value.length >= 18 && value[0] == (byte)0x28) {
                CGMSensor.updateState((Context) processor.result, 6);
                // The receive buffer size is the big-endian length in bytes 1 and 2 plus 6: bytes
                // 0x01 and 0x2C give 300 + 6 = 306. Frame state 2 sends the next packets to the
                // continuation branch.
                CgmPacketProcessor.receiveBuffer = new byte[((int)value[1] & 0xFF) * 256 + ((int)value[2] & 0xFF) +  6];
                CgmPacketProcessor.receivedLength = 0;
                CgmPacketProcessor.headerParsed = false;
                action.third = processor.processPacket(value);
                CgmPacketProcessor.frameCounter = 2;
            } else {
                CgmSensorConfig config = CgmHelper.config;
                // dump unknown packets at most once a second
                synchronized(CgmHelper.class) {
                    long now = System.currentTimeMillis();
                    // The "unknown-initial-packet" key in throttleMap allows a dump only when at
                    // least 1000 ms have passed since the last one.
                    if (!CgmHelper.throttleMap.containsKey("unknown-initial-packet") || (now - CgmHelper.throttleMap.get("unknown-initial-packet") >= 1000)) {
                        CgmHelper.throttleMap.put("unknown-initial-packet", now);

                        HexUtils.hexDump(value.length, value);
                    }
                }
            }
        } else if (CgmPacketProcessor.frameCounter == 2) {
            try {
                action.third = processor.processPacket(value);
            } catch(RuntimeException e) {
                // Checksum failures rebuild the list from buildInitCommands when either 60-unit
                // retry key allows it, and setting second sends this action to the busy = false
                // path. Other runtime errors are rethrown.
                if (e.getMessage().equals("checksum failed")) {
                    if (
                            CgmHelper.checkRetryAllowed(60, "tomato-full-retry") ||
                                    CgmHelper.checkRetryAllowed(60, "tomato-full-retry2")
                    ) {
                        ((LinkedList) action.first).clear();
                        ((LinkedList) action.first).addAll(CgmPacketProcessor.buildInitCommands());
                        action.second = "Checksum failed - retrying";
                    }
                } else {
                    throw e;
                }
            }
        } else {
            String state;
            switch (CgmPacketProcessor.frameCounter) {
                case 1:
                    state = "REQUEST_DATA_SENT";
                    break;
                case 2:
                    state = "RECIEVING_DATA";
                    break;
                default:
                    state = "null";
                    break;
            }
            Log.wtf("Veldaria", "Very strange, In an unexpected state " + state);
        }

        // A null second means success, and the command list in first is handed to the manager.
        if (action != null) {
            // action.second == null represents it's All Okay
            if (action.second == null) {
                ((VeldaRiaBleManager) owner).enqueueCommands((LinkedList) action.first);
            } else {
                BleDeviceCallbacks callbacks =
                        (BleDeviceCallbacks) VeldaRiaBleManager.getCallbacksFromManager(((VeldaRiaBleManager) owner));
                ((VeldaRiaBleManager) owner).getBluetoothDevice();
                callbacks.busy = false;
            }
        }

        // One queued command is written per notification.
        byte[] commandBytes = (byte[]) ((VeldaRiaBleManager) owner).commandQueue.poll();

        if (commandBytes != null) {
            ((VeldaRiaBleManager) owner).writeCharacteristic(
                    ((VeldaRiaBleManager) owner).writeGattCharacteristic,
                    commandBytes
            ).enqueue();

            // A two-byte D3 00 or D3 01 command pulls the next queued entry as well, so both are
            // written during the same notification.
            if (commandBytes.length == 2 &&
                    commandBytes[0] == (byte)0xD3 &&
                    (commandBytes[1] == (byte)0x00 || commandBytes[1] == (byte)0x01)
            ) {
                // On MM setup cmd has two parts, (D3,xx) followed by the next states command!
                commandBytes = (byte[]) ((VeldaRiaBleManager) owner).commandQueue.poll();
                ((VeldaRiaBleManager) owner).writeCharacteristic(
                        ((VeldaRiaBleManager) owner).writeGattCharacteristic,
                        commandBytes
                ).enqueue();
            }
        }

        // A finished reading in third is logged and the latest record persisted.
        if (action != null && action.third != null) {
            HexUtils.logTimestamps(((VeldaRiaBleManager) owner).context, (CgmReading) action.third);

            BleDeviceCallbacks callbacks =
                    (BleDeviceCallbacks) VeldaRiaBleManager.getCallbacksFromManager(((VeldaRiaBleManager) owner));
            ((VeldaRiaBleManager) owner).getBluetoothDevice();
            callbacks.persistLatestRecord();
        }
    }

    /**
     * Reads an unsigned-byte packed time at offsets 2 to 5. Byte 3 bits 7 to 1 hold the year minus
     * 2000 and bit 0 the month's high bit; byte 2 bits 7 to 5 hold the month's low bits and bits 4
     * to 0 the day; byte 4 holds minutes and byte 5 hours. For byte 3 = 0x31 and byte 2 = 0x4F the
     * year offset is 24, the month 8 + 2 = 10 (passed as 9, since Calendar months start at 0) and
     * the day 15. Seconds and milliseconds are zero, in the default time zone.
     */
    @NonNull
    public static Calendar parseTimestamp(@NonNull Data data) {
        int seconds = data.getIntValue(17, 2);
        int temp = data.getIntValue(17, 3);
        int minutes = data.getIntValue(17, 4);
        int hours = data.getIntValue(17, 5);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + ((temp & 0xFE) >> 1), ((temp & 0x01) << 3) + ((seconds & 0xE0) >> 5) - 1, seconds & 0x1F, hours, minutes, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
