package cgm;

import app.cgm.TimestampedRecord;

import java.util.ArrayList;

/**
 * The content of one Libre sensor memory dump: the sensor state and age, the trend values of the
 * last 16 minutes (primaryRecords, newest first) and the 15-minute history of the last 8 hours
 * (secondaryRecords, newest first).
 */
public class CgmReading {
    /** Start of the sensor, -1 when it has not started yet. */
    public long sensorStartTime;
    public int sensorAgeMinutes;
    /** Sensor status byte: 1 not started, 2 starting, 3 ready, 4 expired, 5 shut down, 6 failed. */
    public int sensorStatus;
    public final ArrayList<TimestampedRecord> primaryRecords = new ArrayList<>();
    public final ArrayList<TimestampedRecord> secondaryRecords = new ArrayList<>();

    /** Glucose change of the trend values, mmol/L per minute. */
    public float trend;
}
