package com.lorvivel.wtf;

import android.content.Context;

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
}
