/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;

import java.util.HashMap;
import java.util.Map;

/**
 * The data types and access levels the app asks for.
 */
public final class FitnessOptions implements com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    public final Map<DataType, Integer> access;

    FitnessOptions(Map<DataType, Integer> access) {
        this.access = access;
    }

    @Override
    public int getExtensionType() {
        return FITNESS;
    }

    @Override
    public android.os.Bundle toBundle() {
        return new android.os.Bundle();
    }

    @Override
    public java.util.List<com.google.android.gms.common.api.Scope> getImpliedScopes() {
        return new java.util.ArrayList<>();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Collects data types; a type added for writing keeps write access. */
    public static final class Builder {
        private final Map<DataType, Integer> access = new HashMap<>();

        public Builder addDataType(DataType type) {
            return addDataType(type, ACCESS_READ);
        }

        public Builder addDataType(DataType type, int accessType) {
            Integer old = access.get(type);
            access.put(type, old == null ? accessType : Math.max(old, accessType));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(new HashMap<>(access));
        }
    }
}
