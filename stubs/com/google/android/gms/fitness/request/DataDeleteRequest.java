/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

/**
 * A delete over a time interval: all data and/or all sessions.
 */
public final class DataDeleteRequest {
    public final long startMillis;
    public final long endMillis;
    public final boolean allData;
    public final boolean allSessions;

    DataDeleteRequest(Builder builder) {
        this.startMillis = builder.startMillis;
        this.endMillis = builder.endMillis;
        this.allData = builder.allData;
        this.allSessions = builder.allSessions;
    }

    /** Builds a delete request. */
    public static final class Builder {
        long startMillis;
        long endMillis;
        boolean allData;
        boolean allSessions;

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            this.startMillis = unit.toMillis(start);
            this.endMillis = unit.toMillis(end);
            return this;
        }

        public Builder deleteAllData() {
            this.allData = true;
            return this;
        }

        public Builder deleteAllSessions() {
            this.allSessions = true;
            return this;
        }

        public DataDeleteRequest build() {
            return new DataDeleteRequest(this);
        }
    }
}
