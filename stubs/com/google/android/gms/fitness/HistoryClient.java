/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fit history: writes data sets to the store, reads them back by type and time, deletes them.
 */
public class HistoryClient {
    private final Context context;

    HistoryClient(Context context) {
        this.context = context;
    }

    public Task<Void> insertData(DataSet dataSet) {
        synchronized (Fitness.dataSets) {
            Fitness.dataSets.add(dataSet);
        }
        return Tasks.forResult(null);
    }

    /** The stored data sets of the requested types, with their points that start in the range. */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        List<DataSet> found = new ArrayList<>();
        synchronized (Fitness.dataSets) {
            for (DataSet dataSet : Fitness.dataSets) {
                if (!isRequested(request.dataTypes, dataSet.getDataSource().getDataType())) continue;
                DataSet.Builder inRange = DataSet.builder(dataSet.getDataSource());
                for (DataPoint point : dataSet.getDataPoints()) {
                    long start = point.getStartTime(TimeUnit.MILLISECONDS);
                    if (start >= request.startMillis && start <= request.endMillis) inRange.add(point);
                }
                found.add(inRange.build());
            }
        }
        return Tasks.forResult(new DataReadResponse(found));
    }

    /**
     * Drops this app's data sets with a point in the interval (with deleteAllData), and its
     * sessions there (with deleteAllSessions); other apps' data stays, as in Fit.
     */
    public Task<Void> deleteData(DataDeleteRequest request) {
        synchronized (Fitness.dataSets) {
            for (Iterator<DataSet> it = Fitness.dataSets.iterator(); it.hasNext(); ) {
                DataSet dataSet = it.next();
                if (!context.getPackageName().equals(dataSet.getDataSource().getAppPackageName())) continue;
                for (DataPoint point : dataSet.getDataPoints()) {
                    long start = point.getStartTime(TimeUnit.MILLISECONDS);
                    if (request.allData && start >= request.startMillis && start <= request.endMillis) {
                        it.remove();
                        break;
                    }
                }
            }
        }
        if (request.allSessions) {
            new SessionsClient(context).delete(request.startMillis, request.endMillis);
        }
        return Tasks.forResult(null);
    }

    private static boolean isRequested(List<DataType> types, DataType type) {
        for (DataType requested : types) {
            if (requested.getName().equals(type.getName())) return true;
        }
        return false;
    }
}
