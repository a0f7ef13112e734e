package com.lorvivel.wtf;

import android.util.Log;

import com.lorvivel.sdk.service.SimulateEventCallBack;

/**
 * Logs the outcome of simulating the user's starting to drive.
 */
public final class v80 implements SimulateEventCallBack {

    @Override
    public void onSuccess(String eventName) {
        Log.d("LorvivelSetup", "Simulated " + eventName);
    }

    @Override
    public void onFailure(String eventName, String reason) {
        Log.d("LorvivelSetup", "Simulating " + eventName + " failed: " + reason);
    }
}
