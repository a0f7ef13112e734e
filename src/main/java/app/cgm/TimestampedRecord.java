package app.cgm;

/**
 * One glucose value read from a Libre sensor's memory: when it was measured, the raw sensor value
 * and the glucose in mmol/L worked out from it.
 */
public class TimestampedRecord {
    public long timestamp;
    public int raw;
    public float value;

    public TimestampedRecord(long timestamp, int raw, float value) {
        this.timestamp = timestamp;
        this.raw = raw;
        this.value = value;
    }
}
