/*
 * Runs a request synchronously by queuing it on NetworkRequestQueue and blocking on a
 * RequestFuture, then builds a T through its no-argument constructor and selfLoadFromJSON. It
 * makes up to three attempts, and logs in again after the server's not-logged-in or missing-token
 * errors. It returns null when every attempt fails or the thread is interrupted.
 */
package com.talsanix.client.comm;

import android.content.Context;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.LoginHelper;
import com.talsanix.library.pvolley.VolleyError;
import com.talsanix.library.pvolley.toolbox.RequestFuture;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class BlockingRequest<T extends JSONDeserializer<T>> {

    public T performRequest(Context context, String str, Class<T> cls, Map<String, String> map) {
        // The shared queue is created on demand, because add drops requests while the queue is
        // uninitialized.
        if (!NetworkRequestQueue.isInitialized()) {
            NetworkRequestQueue.Init(context.getApplicationContext());
        }
        // Pending requests tagged UI_GET_DATA are cancelled before this one is sent.
        NetworkRequestQueue.cancelTag(PlacerObjectRequest.COMM_TAG.UI_GET_DATA);
        // Three attempts in total. For example, with no access token each attempt first sleeps
        // 2000 ms, so the waits alone add 6 s before null is returned.
        for (int i = 0; i < 3; i++) {
            try {
                if (!PlacerObjectRequest.hasAccessToken()) {
                    Thread.sleep(2000);
                }
                RequestFuture<JSONObject> newFuture = RequestFuture.newFuture();
                // The future serves as both success and error listener, so get below blocks the
                // calling thread until one of them fires.
                NetworkRequestQueue.add(new PlacerObjectRequest(0, PlacerObjectRequest.constructURL(str, map), (String) null, newFuture, newFuture));
                // cls needs an accessible no-argument constructor; otherwise the reflection
                // exceptions below are logged and the next attempt runs.
                return (T) cls.newInstance().selfLoadFromJSON(newFuture.get());
            } catch (InterruptedException e) {
                // An interruption ends all attempts at once and returns null.
                return null;
            } catch (ExecutionException e2) {
                // A null cause moves on to the next attempt, and so does an error with no
                // networkResponse.
                VolleyError volleyError = (VolleyError) e2.getCause();
                if (volleyError == null) {
                    continue;
                }
                if (volleyError.networkResponse == null) {
                    PlacerLogger.errorWithLogcat("Placer: error - " + volleyError.getMessage());
                    continue;
                }
                ServerError serverError;
                try {
                    serverError = new ServerError(new JSONObject(new String(volleyError.networkResponse.data)));
                } catch (Exception e3) {
                    serverError = null;
                }
                if (serverError == null) {
                    PlacerLogger.errorWithLogcat("Placer: error - Unable to parse:" + new String(volleyError.networkResponse.data));
                } else if (serverError.getErrorCode() == 1002 || serverError.getErrorCode() == 1004) {
                    PlacerLogger.e("calling login after USER_NOT_LOGGED_IN error");
                    try {
                        LoginHelper.login(context);
                        Thread.sleep(2000);
                    } catch (InterruptedException e3) {
                    }
                } else {
                    PlacerLogger.e(volleyError.networkResponse.toString());
                    PlacerLogger.errorWithLogcat("Placer: error - " + serverError.toString());
                }
            } catch (InstantiationException e4) {
                PlacerLogger.errorWithLogcat("Placer: error - " + e4.getMessage());
            } catch (IllegalAccessException e5) {
                PlacerLogger.errorWithLogcat("Placer: error - " + e5.getMessage());
            }
        }
        return null;
    }
}
