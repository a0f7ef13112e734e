/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness.data;

import java.util.Map;

/**
 * The value of one field of a data point.
 */
public final class Value {
    private final Object value;

    Value(Object value) {
        this.value = value;
    }

    public boolean isSet() {
        return value != null;
    }

    public int asInt() {
        return ((Number) value).intValue();
    }

    public float asFloat() {
        return ((Number) value).floatValue();
    }

    public String asString() {
        return (String) value;
    }

    public String asActivity() {
        return (String) value;
    }

    /** One entry of a map value, or null when the key (or the map) is missing. */
    public Float getKeyValue(String key) {
        return value instanceof Map ? (Float) ((Map<?, ?>) value).get(key) : null;
    }
}
