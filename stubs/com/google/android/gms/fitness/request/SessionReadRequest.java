/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

/**
 * A session read over a time interval, optionally from all apps.
 */
public final class SessionReadRequest {
    public final long startMillis;
    public final long endMillis;
    public final boolean allApps;

    SessionReadRequest(Builder builder) {
        this.startMillis = builder.startMillis;
        this.endMillis = builder.endMillis;
        this.allApps = builder.allApps;
    }

    /** Builds a session read request. */
    public static final class Builder {
        long startMillis;
        long endMillis;
        boolean allApps;

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            this.startMillis = unit.toMillis(start);
            this.endMillis = unit.toMillis(end);
            return this;
        }

        public Builder readSessionsFromAllApps() {
            this.allApps = true;
            return this;
        }

        public SessionReadRequest build() {
            return new SessionReadRequest(this);
        }
    }
}
