package com.lorvivel.wtf;

/**
 * A time in seconds that a situation is asked for, and whether the situations around it are asked
 * for too.
 */
public final class TimeRange {

    public final long timestamp;
    public final boolean around;

    public TimeRange(long timestamp, boolean around) {
        this.timestamp = timestamp;
        this.around = around;
    }
}
