/*
 * Rebuilds the sensor's 344-byte memory dump from numbered BLE packets and turns the complete dump
 * into a reading. The buffer, block counter and connection flags are static, so all readers share
 * them. Once all 43 eight-byte blocks are in, appendPacket validates the dump, parses it with a
 * single timestamp, records that time in preferences and hands the reading to CgmHelper along with
 * the shared pendingReads map.
 */
package app.ble.callback;

import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import cgm.CgmHelper;
import cgm.CgmReading;
import app.debug.HexUtils;

import android.content.Context;
import android.text.format.DateFormat;

import com.garrotix.comm.dto.cgm.CGMData;

import java.util.HashMap;
import java.util.LinkedHashMap;

public final class BluconReader {

    /**
     * Indexed by a 4-bit value to give its hex character.
     */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * 43 blocks of 8 bytes each.
     */
    public static final byte[] packetBuffer = new byte[344];
    /**
     * The number of 8-byte blocks stored so far, which is also the block index the next packet
     * must carry.
     */
    public static int packetCount = 0;

    public static long lastSyncTime = 0;

    public static boolean isActive = false;
    public static boolean isConnected = false;

    public final Context context;
    public final LinkedHashMap pendingReads;
    public final int sensorType;
    public final CGMData cgmData;
    public int sequence;
    public int pageIndex = 0;
    public int retryCount = 0;
    public boolean sessionActive = false;
    public String lastCommand = "";
    public int frameCount = 0;
    public int errorCount = 0;

    /** Scratch state of the reply handler in DeviceDataCallback. */
    public int minutesSinceLastReading = 0;
    public int byteOffset = 0;
    public int blockNumber = 0;
    public int savedByteOffset = 0;
    public int historyMinutes = 0;
    public boolean readHistory = false;

    static {
        new HashMap<Object, Object>();
    }

    public BluconReader(Context context, int sensorType, LinkedHashMap pendingReads) {
        this.sensorType = sensorType;
        this.context = context;
        this.pendingReads = pendingReads;
        this.cgmData = new CGMData(context);
        // Each new reader resets the stored bridge battery and sensor age to 0 before reset runs.
        final TaggedHolder batteryPrefs = PrefsHelper.edit(context, "PREF_BLUCON");
        batteryPrefs.putIntPref(0, "bridge_battery");
        batteryPrefs.commitEdits();
        final TaggedHolder sensorAgePrefs = PrefsHelper.edit(context, "PREF_BLUCON");
        sensorAgePrefs.putIntPref(0, "nfc_sensor_age");
        sensorAgePrefs.commitEdits();
        CgmHelper.initialize(context);
        reset();
    }

    /**
     * Each byte becomes two characters, high nibble first. For example {0x1F, 0xA0} gives "1FA0",
     * and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for(int i = 0; i < bytes.length; ++i) {
            int v = bytes[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[v >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Because it clears static flags and the static counter, this resets state that every reader
     * shares.
     */
    private void reset() {
        isActive = false;
        isConnected = false;
        sessionActive = false;
        packetCount = 0;
        pendingReads.clear();
    }

    // Collects the 344-byte sensor dump in 8-byte blocks; once all 43 blocks are in, the reading is parsed and dispatched.
    public final boolean appendPacket(byte[] data) {
        // Once all 43 blocks are stored, further packets are rejected until packetCount is reset.
        if(packetCount > 42) return false;
        // Bytes 0 to 3 are a header, and byte 2 holds the block index.
        int dataLength = data.length - 4;
        // A repeated or out-of-order packet is rejected.
        if(data[2] != packetCount) return false;
        // Example: at packetCount 42, an 8-byte payload ends at 344 and fits, but a 16-byte one
        // would reach 352 and is refused.
        if((packetCount * 8) + dataLength > 344) return false;
        System.arraycopy(data, 4, packetBuffer, packetCount * 8, dataLength);
        // The count advances by whole blocks, so a 16-byte payload moves it from 5 to 7.
        packetCount += dataLength / 8;
        if(packetCount >= 43) {
            long now = System.currentTimeMillis();
            lastCommand = "010c0e00";
            HexUtils.hexDump(344, packetBuffer);
            // On failure packetCount stays at 43, so later calls return false at the first check.
            if(!CgmHelper.isValidData(packetBuffer)) {
                HexUtils.hexDump(344, packetBuffer);
                return false;
            }

            // The single now value is used both for parsing and for the stored time of last
            // reading.
            CgmReading reading = CgmHelper.parseReading(packetBuffer, now);
            HexUtils.logTimestamps(context, reading);
            final TaggedHolder lastReadingPrefs = PrefsHelper.edit(context, "PREF_BLUCON");
            lastReadingPrefs.putLongPref(now, "blukon-time-of-last-reading");
            lastReadingPrefs.commitEdits();
            DateFormat.format("yyyy-MM-dd kk:mm:ss", now).toString();
            CgmHelper.addReadings(context, sensorType, cgmData, pendingReads, reading, false);
        } else {
            // lastCommand holds the fixed command string only on the call that completes the dump.
            lastCommand = "";
        }
        // true means the packet was accepted, whether or not the dump is complete yet.
        return true;
    }
}
