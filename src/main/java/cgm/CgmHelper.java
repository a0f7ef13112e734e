package cgm;

import android.content.Context;
import android.content.SharedPreferences;

import app.cgm.TimestampedRecord;
import app.database.EntryStore;
import app.database.LogEntry;
import app.glucose.ble.GlucoseRecord;
import app.ui2.AppUtils;

import com.garrotix.comm.dto.cgm.CGMData;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Reading of FreeStyle Libre sensor memory (344 bytes: a 24-byte header, a 296-byte body and a
 * 24-byte footer, each starting with its CRC) from the NFC scan and the Blucon and Veldaria
 * bridges, and storing of the readings as sensor log entries. The latest reading is kept in the
 * "CGM_PREFS" preferences the screens read.
 */
public class CgmHelper {

    /**
     * Sample type of the GlucoseRecords made from sensor readings. It lies outside the type codes
     * of glucose meters (1 to 10), so storeReadings can tell sensor readings from meter readings.
     */
    public static final int SENSOR_TYPE = 15;

    /** Raw sensor value per mg/dL. */
    public static final float RAW_PER_MGDL = 8.5f;

    /** Last time of each throttled action, by key. */
    public static final HashMap<String, Long> throttleMap = new HashMap<>();

    /** The sensor in use; loaded by initialize. */
    public static CgmSensorConfig config = new CgmSensorConfig();

    private static final String PREFS = "CGM_PREFS";

    public static synchronized void initialize(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("CGM_PREF_SENSOR_CONFIG", null);
        if (json != null) {
            CgmSensorConfig loaded = new Gson().fromJson(json, CgmSensorConfig.class);
            if (loaded != null) {
                config = loaded;
            }
        }
    }

    private static void saveConfig(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("CGM_PREF_SENSOR_CONFIG", new Gson().toJson(config)).apply();
    }

    public static void saveSerial(Context context, byte[] serial) {
        config.serial = AppUtils.toHex(serial);
        saveConfig(context);
    }

    public static void savePatchInfo(Context context, byte[] patchInfo) {
        config.patchInfo = AppUtils.toHex(patchInfo);
        saveConfig(context);
    }

    /**
     * True, and the time recorded, when the action under key last ran more than the given seconds
     * ago or never ran.
     */
    public static synchronized boolean checkRetryAllowed(int seconds, String key) {
        long now = System.currentTimeMillis();
        Long last = throttleMap.get(key);
        if (last != null && now - last < seconds * 1000L) {
            return false;
        }
        throttleMap.put(key, now);
        return true;
    }

    /** The bridge restarted: throttled actions may run again at once. */
    public static synchronized void onBridgeReset(Context context) {
        throttleMap.clear();
    }

    /** Records that the bridge found no sensor. */
    public static void markSensorMissing(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("CGM_PREF_SENSOR_MISSING_TIME", System.currentTimeMillis()).apply();
    }

    /** Records that the bridge reported a low battery. */
    public static void notifyLowBattery(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("CGM_PREF_BRIDGE_BATTERY_LOW_TIME", System.currentTimeMillis()).apply();
    }

    /** The sensor age is read again at most once an hour. */
    public static boolean shouldReadSensorAge(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long last = prefs.getLong("CGM_PREF_SENSOR_AGE_TIME", 0L);
        long now = System.currentTimeMillis();
        if (now - last < 3600000L) {
            return false;
        }
        prefs.edit().putLong("CGM_PREF_SENSOR_AGE_TIME", now).apply();
        return true;
    }

    /**
     * Libre CRC-16 of bytes from..to-1: CCITT polynomial, initial value 0xFFFF, bits reversed at
     * the end.
     */
    public static int crc16(byte[] data, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc = ((crc >> 8) | (crc << 8)) & 0xFFFF;
            crc ^= data[i] & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        int reversed = 0;
        for (int bit = 0; bit < 16; bit++) {
            reversed = (reversed << 1) | ((crc >> bit) & 1);
        }
        return reversed;
    }

    private static boolean blockValid(byte[] data, int start, int end) {
        int stored = ((data[start + 1] & 0xFF) << 8) | (data[start] & 0xFF);
        return stored == crc16(data, start + 2, end);
    }

    /** True when the header, body and footer CRCs of the 344-byte memory match. */
    public static boolean isValidData(byte[] data) {
        return data != null && data.length >= 344
                && blockValid(data, 0, 24) && blockValid(data, 24, 320) && blockValid(data, 320, 344);
    }

    private static TimestampedRecord record(byte[] data, int offset, long time) {
        int raw = ((data[offset + 1] & 0x1F) << 8) | (data[offset] & 0xFF);
        return new TimestampedRecord(time, raw, raw / RAW_PER_MGDL / 18.018f);
    }

    /**
     * Reads the sensor state, age, trend and history values of the memory, read at time now.
     */
    public static CgmReading parseReading(byte[] data, long now) {
        CgmReading reading = new CgmReading();
        reading.sensorStatus = data[4] & 0xFF;
        reading.sensorAgeMinutes = ((data[317] & 0xFF) << 8) | (data[316] & 0xFF);
        reading.sensorStartTime = reading.sensorStatus == 1 ? -1 : now - reading.sensorAgeMinutes * 60000L;

        int trendIndex = data[26] & 0xFF;
        for (int i = 0; i < 16; i++) {
            int index = ((trendIndex - 1 - i) % 16 + 16) % 16;
            reading.primaryRecords.add(record(data, 28 + index * 6, now - i * 60000L));
        }
        int historyIndex = data[27] & 0xFF;
        int sinceHistory = reading.sensorAgeMinutes % 15;
        for (int i = 0; i < 32; i++) {
            int index = ((historyIndex - 1 - i) % 32 + 32) % 32;
            reading.secondaryRecords.add(record(data, 124 + index * 6, now - (sinceHistory + i * 15) * 60000L));
        }

        // Change over the last 15 minutes, per minute.
        TimestampedRecord newest = reading.primaryRecords.get(0);
        TimestampedRecord oldest = reading.primaryRecords.get(15);
        reading.trend = (newest.value - oldest.value) / 15f;
        return reading;
    }

    /**
     * Adds the reading's values as sensor GlucoseRecords to the records (keyed by time) and to the
     * CGM data, and keeps the newest value and trend in the preferences. withHistory adds the
     * 15-minute history as well.
     */
    public static void addReadings(Context context, int userId, CGMData cgmData, Map records, CgmReading reading, boolean withHistory) {
        if (reading == null || reading.sensorStatus != 3 && reading.sensorStatus != 2) {
            return;
        }
        for (TimestampedRecord value : reading.primaryRecords) {
            addRecord(userId, cgmData, records, value);
        }
        if (withHistory) {
            for (TimestampedRecord value : reading.secondaryRecords) {
                addRecord(userId, cgmData, records, value);
            }
        }
        TimestampedRecord newest = reading.primaryRecords.get(0);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putFloat("CGM_PREF_LAST_TREND", reading.trend)
                .putLong("CGM_PREF_LAST_GLUCOSE_TIME", newest.timestamp)
                .putFloat("CGM_PREF_LAST_GLUCOSE_ESTIMATION", newest.value)
                .putFloat("CGM_PREF_LAST_GLUCOSE_RAW_ESTIMATION", newest.value)
                .apply();
    }

    private static void addRecord(int userId, CGMData cgmData, Map records, TimestampedRecord value) {
        if (value.raw == 0) {
            return;
        }
        GlucoseRecord record = new GlucoseRecord(userId);
        record.sequenceNumber = value.timestamp;
        record.timestamp = Calendar.getInstance();
        record.timestamp.setTimeInMillis(value.timestamp);
        // mol/L, as glucose meters report it
        record.concentration = value.value / 1000f;
        record.type = SENSOR_TYPE;
        records.put(value.timestamp, record);
        if (cgmData != null) {
            cgmData.addSingleData(value.timestamp, value.value);
        }
    }

    /**
     * Saves the records as log entries of the current user, skipping times that already hold an
     * entry; sensor readings become sensor entries. Returns the number of entries saved.
     */
    public static int storeReadings(Context context, String sourceName, Map records) {
        EntryStore store = EntryStore.getInstance(context);
        int saved = 0;
        for (Object value : records.values()) {
            GlucoseRecord record = (GlucoseRecord) value;
            long time = record.timestamp.getTimeInMillis();
            if (store.getEntryAtTime(time) != null) {
                continue;
            }
            LogEntry entry = new LogEntry(time);
            entry.glucose = record.concentration * 1000f;
            entry.isSensor = record.type == SENSOR_TYPE;
            entry.sourceName = sourceName;
            store.saveEntry(entry);
            saved++;
        }
        return saved;
    }

    /** Arrow for a glucose change in mmol/L per minute. */
    public static String getTrendArrow(float trend) {
        if (trend >= 0.11f) return "⇈";
        if (trend >= 0.055f) return "↑";
        if (trend >= 0.028f) return "↗";
        if (trend > -0.028f) return "→";
        if (trend > -0.055f) return "↘";
        if (trend > -0.11f) return "↓";
        return "⇊";
    }
}
