/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fit sessions: writes them to the store with their data sets and reads back those of a time.
 */
public class SessionsClient {
    private final Context context;

    SessionsClient(Context context) {
        this.context = context;
    }

    /** The stored sessions that overlap the interval (of this app only, unless all apps). */
    public Task<SessionReadResponse> readSession(SessionReadRequest request) {
        List<Session> found = new ArrayList<>();
        synchronized (Fitness.sessions) {
            for (Session session : Fitness.sessions) {
                boolean overlaps = session.getStartTime(TimeUnit.MILLISECONDS) <= request.endMillis
                        && session.getEndTime(TimeUnit.MILLISECONDS) >= request.startMillis;
                if (overlaps && (request.allApps || context.getPackageName().equals(session.getAppPackageName()))) {
                    found.add(session);
                }
            }
        }
        return Tasks.forResult(new SessionReadResponse(found));
    }

    /**
     * Stores the session as written by the app its data sets come from (else this app), and the
     * data sets in the history.
     */
    public Task<Void> insertSession(SessionInsertRequest request) {
        String app = context.getPackageName();
        for (DataSet dataSet : request.dataSets) {
            if (dataSet.getDataSource().getAppPackageName() != null) app = dataSet.getDataSource().getAppPackageName();
            new HistoryClient(context).insertData(dataSet);
        }
        synchronized (Fitness.sessions) {
            Fitness.sessions.add(request.session.writtenBy(app));
        }
        return Tasks.forResult(null);
    }

    void delete(long startMillis, long endMillis) {
        synchronized (Fitness.sessions) {
            Fitness.sessions.removeIf(session -> context.getPackageName().equals(session.getAppPackageName())
                    && session.getStartTime(TimeUnit.MILLISECONDS) >= startMillis
                    && session.getStartTime(TimeUnit.MILLISECONDS) <= endMillis);
        }
    }
}
