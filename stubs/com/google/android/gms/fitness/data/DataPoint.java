/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One reading: a time or time interval and field values, from a data source.
 */
public final class DataPoint {
    private final DataSource dataSource;
    private final long startNanos;
    private final long endNanos;
    private final Map<String, Object> values;

    DataPoint(Builder builder) {
        this.dataSource = builder.dataSource;
        this.startNanos = builder.startNanos;
        this.endNanos = builder.endNanos;
        this.values = builder.values;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getOriginalDataSource() {
        return dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public long getTimestamp(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public Value getValue(Field field) {
        return new Value(values.get(field.getName()));
    }

    /** Builds a data point. */
    public static final class Builder {
        final DataSource dataSource;
        long startNanos;
        long endNanos;
        final Map<String, Object> values = new HashMap<>();

        Builder(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            this.startNanos = unit.toNanos(start);
            this.endNanos = unit.toNanos(end);
            return this;
        }

        public Builder setTimestamp(long time, TimeUnit unit) {
            this.startNanos = unit.toNanos(time);
            this.endNanos = this.startNanos;
            return this;
        }

        public Builder setActivityField(Field field, String activity) {
            values.put(field.getName(), activity);
            return this;
        }

        public Builder setField(Field field, String value) {
            values.put(field.getName(), value);
            return this;
        }

        public Builder setField(Field field, int value) {
            values.put(field.getName(), value);
            return this;
        }

        public Builder setField(Field field, float value) {
            values.put(field.getName(), value);
            return this;
        }

        public Builder setField(Field field, Map<String, Float> value) {
            values.put(field.getName(), new HashMap<>(value));
            return this;
        }

        public DataPoint build() {
            return new DataPoint(this);
        }
    }
}
