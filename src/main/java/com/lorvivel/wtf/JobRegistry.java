package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.utils.Logger;

/**
 * Records in the SDK's log that a job of the given kind runs.
 */
public final class JobRegistry {

    private JobRegistry() {
    }

    public static void register(Context context, int kind) {
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, "JobRegistry", "register()", "job kind " + kind);
    }
}
