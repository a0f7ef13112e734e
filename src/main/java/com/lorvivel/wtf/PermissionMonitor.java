package com.lorvivel.wtf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.lorvivel.android.utils.Logger;

/**
 * Checks the permissions the SDK's collection rests on and logs what it finds.
 */
public final class PermissionMonitor {

    private static final PermissionMonitor INSTANCE = new PermissionMonitor();

    private PermissionMonitor() {
    }

    public static PermissionMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the app may read the user's physical activity (a runtime permission from Android 10
     * on, granted with the install before); the SDK's log records the answer.
     */
    public boolean checkActivityRecognitionPermission(Context context) {
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        Logger.log(context, Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "PermissionMonitor",
                "checkActivityRecognitionPermission()", "granted: " + granted);
        return granted;
    }
}
