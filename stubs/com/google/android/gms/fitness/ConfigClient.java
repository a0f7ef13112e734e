/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Fit account configuration.
 */
public class ConfigClient {
    /** Disconnects the app from Fit; the data stays in the store. */
    public Task<Void> disableFit() {
        return Tasks.forResult(null);
    }
}
