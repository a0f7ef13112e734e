package com.lorvivel.wtf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.garrotix.R;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.service.SimulateEventCallBack;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends simulated events: the SDK client of the app whose credentials the SDK stored asks its
 * server to simulate the event (code and time go along), and the server sends it back.
 */
public final class EventManager {

    private static EventManager instance;

    public final Context context;

    private EventManager(Context context) {
        this.context = context;
    }

    public static synchronized EventManager getInstance(Context context) {
        if (instance == null) {
            instance = new EventManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Asks for the event; with showResult the outcome is shown to the user as a toast. */
    public void sendEvent(SimulatedEvent event, final boolean showResult) {
        SharedPreferences preferences = PreferenceStore.getInstance(context).preferences;
        LorvivelApiClient client = LorvivelApiClient.getClient(context, preferences.getString("KEY_APP_UID", ""),
                preferences.getString("KEY_APP_SECRET", ""));
        JSONObject params = new JSONObject();
        try {
            params.put("code", event.code);
            params.put("timestamp", event.timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        client.simulateAnEvent(event.name, params, new SimulateEventCallBack() {
            @Override
            public void onSuccess(String eventName) {
                if (showResult) {
                    Toast.makeText(context, context.getString(R.string.lorvivel_sdk_event_simulated, eventName), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String eventName, String reason) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "EventManager",
                        "sendEvent()", eventName + ": " + reason);
                if (showResult) {
                    Toast.makeText(context, context.getString(R.string.lorvivel_sdk_event_simulation_failed, eventName, reason), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
