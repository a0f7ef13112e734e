package com.lorvivel.wtf;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvivel.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Queues tagged engagements in the SDK's preferences ("PENDING_ENGAGEMENTS"), where the SDK's
 * engagements sync picks them up.
 */
public final class EngagementSender {

    public void send(Context context, EngagementPayload payload) {
        SharedPreferences preferences = PreferenceStore.getInstance(context).preferences;
        synchronized (PreferenceStore.LOCK) {
            try {
                JSONArray pending = new JSONArray(preferences.getString("PENDING_ENGAGEMENTS", "[]"));
                pending.put(payload.toJson());
                preferences.edit().putString("PENDING_ENGAGEMENTS", pending.toString()).apply();
            } catch (JSONException e) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.ENGAGEMENT, "EngagementSender", "send()", e);
            }
        }
    }
}
