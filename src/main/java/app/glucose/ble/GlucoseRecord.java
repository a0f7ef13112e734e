/*
 * Holds one parsed glucose reading with its timestamp and optional context; sequenceNumber stays
 * -1 until a measurement sets it.
 */
package app.glucose.ble;

import java.util.Calendar;

public final class GlucoseRecord {
    public final int userId;
    public long sequenceNumber;
    public Calendar timestamp;
    public LayoutAttributes context;
    public float concentration;
    public int type;
    public int sensorLocation;
    public boolean marked;

    public GlucoseRecord(final int userId) {
        this.sequenceNumber = -1L;
        this.marked = false;
        this.userId = userId;
    }
}
