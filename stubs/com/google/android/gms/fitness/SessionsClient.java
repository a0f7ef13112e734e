/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; Google Fit is never available here.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Task;

/**
 * Fit session reads and writes; each one fails.
 */
public class SessionsClient {
    public Task<SessionReadResponse> readSession(SessionReadRequest request) {
        return Fitness.unavailable();
    }

    public Task<Void> insertSession(SessionInsertRequest request) {
        return Fitness.unavailable();
    }
}
