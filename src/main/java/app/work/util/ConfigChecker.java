package app.work.util;

import android.content.Context;

import androidx.work.impl.utils.ProcessUtils;

import app.work.Configuration2;

/**
 * Tells whether this is the app's default process, the only one where work is scheduled.
 */
public final class ConfigChecker {
    private ConfigChecker() {
    }

    public static boolean check(Context context, Configuration2 configuration) {
        String processName = ProcessUtils.getProcessName(context);
        return processName != null && processName.equals(context.getApplicationInfo().processName);
    }
}
