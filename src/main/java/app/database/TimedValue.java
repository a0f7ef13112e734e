/*
 * Immutable millisecond timestamp paired with a float value; InsulinActivity builds these as
 * points of its activity curve.
 */
package app.database;

public final class TimedValue implements Comparable {

    public final long timeMillis;
    public final float value;

    public TimedValue(long millis, float val) {
        this.timeMillis = millis;
        value = val;
    }

    @Override
    public final int compareTo(Object arg0) {
        return Long.valueOf(timeMillis).compareTo((Long) arg0);
    }
}
