/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * A session to insert with its data sets.
 */
public final class SessionInsertRequest {
    public final Session session;
    public final List<DataSet> dataSets;

    SessionInsertRequest(Builder builder) {
        this.session = builder.session;
        this.dataSets = new ArrayList<>(builder.dataSets);
    }

    /** Builds an insert request. */
    public static final class Builder {
        Session session;
        final List<DataSet> dataSets = new ArrayList<>();

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            dataSets.add(dataSet);
            return this;
        }

        public SessionInsertRequest build() {
            return new SessionInsertRequest(this);
        }
    }
}
