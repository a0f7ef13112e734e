package com.lorvivel.wtf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.lorvivel.android.service.location.LorvivelLocationHandler;

/**
 * Checks of the SDK's data collection that its jobs and services share.
 */
public final class DataCollectionUtils {

    private DataCollectionUtils() {
    }

    /** Whether the keep-alive check of the collection services is off: it is while collection is switched off. */
    public static boolean isKeepAliveDisabled(Context context) {
        return !PreferenceStore.getInstance(context).isDataCollectionActive();
    }

    /**
     * Hands a fix that a location receiver got, under the action it came with, to the SDK's
     * location handler, which logs, stores and reports it.
     */
    public static void handleLocation(Context context, String action, Location location) {
        Intent intent = new Intent(action);
        intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);
        intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE", action);
        LorvivelLocationHandler.enqueueLocationUpdate(context, intent);
    }
}
