package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.utils.Logger;

/**
 * Records the SDK's events (such as a scan) in its log.
 */
public final class EventTracker {

    private EventTracker() {
    }

    public static void track(Context context, String event) {
        Logger.log(context, Logger.Level.INFO, Logger.Category.DATA, Logger.Type.DEFAULT, "EventTracker", "track()", event);
    }
}
