package com.lorvivel.wtf;

import android.content.Context;
import android.os.Bundle;

import com.lorvivel.android.utils.Logger;

/**
 * Takes a state alert (a permission or sensor state the SDK needs) that its job hands on; it is
 * logged when the app lets the SDK handle such alerts ("LORVIVEL_HANDLES_STATE_ALERT").
 */
public final class StateAlertHandler {

    private StateAlertHandler() {
    }

    public static void handle(Context context, Bundle alert) {
        if (PreferenceStore.getInstance(context).preferences.getBoolean("LORVIVEL_HANDLES_STATE_ALERT", false)) {
            Logger.log(context, Logger.Level.INFO, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, "StateAlertHandler", "handle()", alert.toString());
        }
    }
}
