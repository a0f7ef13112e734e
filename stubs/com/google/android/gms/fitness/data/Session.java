/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/**
 * A workout session: name, description, identifier, activity and time range.
 */
public final class Session {
    private final String name;
    private final String description;
    private final String identifier;
    private final String activity;
    private final String appPackageName;
    private final long startMillis;
    private final long endMillis;

    Session(Builder builder, String appPackageName) {
        this.name = builder.name;
        this.description = builder.description;
        this.identifier = builder.identifier;
        this.activity = builder.activity;
        this.appPackageName = appPackageName;
        this.startMillis = builder.startMillis;
        this.endMillis = builder.endMillis;
    }

    /** The same session as the Fit store keeps it: with the package of the app that wrote it. */
    public Session writtenBy(String packageName) {
        return new Session(new Builder().setName(name).setDescription(description).setIdentifier(identifier)
                .setActivity(activity).setStartTime(startMillis, TimeUnit.MILLISECONDS)
                .setEndTime(endMillis, TimeUnit.MILLISECONDS), packageName);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getActivity() {
        return activity;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /** Builds a session. */
    public static final class Builder {
        String name;
        String description;
        String identifier;
        String activity;
        long startMillis;
        long endMillis;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            this.startMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            this.endMillis = unit.toMillis(time);
            return this;
        }

        public Session build() {
            return new Session(this, null);
        }
    }
}
