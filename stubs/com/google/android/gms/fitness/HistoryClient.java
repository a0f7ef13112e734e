/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; Google Fit is never available here.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;

/**
 * Fit history reads and writes; each one fails.
 */
public class HistoryClient {
    public Task<Void> insertData(DataSet dataSet) {
        return Fitness.unavailable();
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        return Fitness.unavailable();
    }

    public Task<Void> deleteData(DataDeleteRequest request) {
        return Fitness.unavailable();
    }
}
