/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A history read: data types over a time range.
 */
public final class DataReadRequest {
    public final List<DataType> dataTypes;
    public final long startMillis;
    public final long endMillis;

    DataReadRequest(Builder builder) {
        this.dataTypes = new ArrayList<>(builder.dataTypes);
        this.startMillis = builder.startMillis;
        this.endMillis = builder.endMillis;
    }

    /** Builds a read request. */
    public static final class Builder {
        final List<DataType> dataTypes = new ArrayList<>();
        long startMillis;
        long endMillis;

        public Builder read(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            this.startMillis = unit.toMillis(start);
            this.endMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
