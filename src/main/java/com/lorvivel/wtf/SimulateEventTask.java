package com.lorvivel.wtf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorvivel.sdk.service.SimulateEventCallBack;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Asks the SDK's server, on a thread of its own, to simulate an event for the user in a time
 * window (seconds); the server sends the event back. The result reaches the callback on the main
 * looper.
 */
public final class SimulateEventTask {

    private final long startTime;
    private final long endTime;
    private final String eventName;
    private final SimulateEventCallBack callback;

    public SimulateEventTask(long startTime, long endTime, String eventName, SimulateEventCallBack callback) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.eventName = eventName;
        this.callback = callback;
    }

    /** Sends the request; each of params goes along as a query value. */
    public void execute(final Context context, final JSONObject params) {
        TaskRunner.getInstance().execute(context, "SimulateEventTask", new Runnable() {
            @Override
            public void run() {
                String failure = null;
                try {
                    List<String> query = new ArrayList<>();
                    for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        query.add(key);
                        query.add(params.optString(key));
                    }
                    query.add("eventName");
                    query.add(eventName);
                    query.add("start");
                    query.add(String.valueOf(startTime));
                    query.add("end");
                    query.add(String.valueOf(endTime));
                    HttpExecutor.send(context, EnvironmentHolder.getEnvironment(context), 1,
                            PreferenceStore.getInstance(context).getAccessToken(), "/api/v1/events/simulate",
                            query.toArray(new String[0]));
                } catch (Exception e) {
                    failure = String.valueOf(e.getMessage());
                }
                final String reason = failure;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (reason == null) {
                            callback.onSuccess(eventName);
                        } else {
                            callback.onFailure(eventName, reason);
                        }
                    }
                });
            }
        });
    }
}
