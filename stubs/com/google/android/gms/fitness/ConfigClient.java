/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; Google Fit is never available here.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;

/**
 * Fit account configuration; disabling fails like every other call.
 */
public class ConfigClient {
    public Task<Void> disableFit() {
        return Fitness.unavailable();
    }
}
