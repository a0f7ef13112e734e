package com.garrotix.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.insulin.PreferenceHelper;

/**
 * Helpers of the assistant's setup screen: the screen view for analytics, and the lock of the
 * switches that need a paid plan.
 */
public final class xm0 {

    private xm0() {
    }

    /** Logs that the screen of that name was opened. */
    public static void K(String screenName, Activity activity) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /** Locks the switch (off and disabled) while the plan check of UiHelper.updateLockState locks. */
    public static void h0(Context context, CheckBox checkBox) {
        boolean locked = PreferenceHelper.hasPendingUpload(context);
        if (locked) {
            checkBox.setChecked(false);
        }
        checkBox.setEnabled(!locked);
    }
}
