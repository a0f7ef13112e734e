package com.lorvivel.wtf;

import android.util.Log;

import com.lorvivel.sdk.service.SimulateEventCallBack;

/**
 * Logs the outcome of simulating an event from the setup screen.
 */
public abstract class SimulationLogger implements SimulateEventCallBack {

    @Override
    public void onSuccess(String eventName) {
        Log.d("LorvivelSetup", "Simulated " + eventName);
    }

    @Override
    public void onFailure(String eventName, String reason) {
        Log.d("LorvivelSetup", "Simulating " + eventName + " failed: " + reason);
    }
}
