package com.garrotix.utils;

import android.app.Activity;

import com.garrotix.MainApplication;

/**
 * Reports screens starting and stopping to the application's tracker.
 */
public final class ActivityTracker {

    private ActivityTracker() {
    }

    public static void activityStarted(Activity activity) {
        MainApplication.activityTracker.activityStarted();
    }

    public static void activityStopped(Activity activity) {
        MainApplication.activityTracker.activityPaused();
    }
}
