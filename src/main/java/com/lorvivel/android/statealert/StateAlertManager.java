package com.lorvivel.android.statealert;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for the Android permissions the SDK needs, and removes the notification that
 * reminds of a permission once it is granted.
 */
public final class StateAlertManager {

    private static final StateAlertManager INSTANCE = new StateAlertManager();

    private StateAlertManager() {
    }

    public static StateAlertManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the system's permission dialog for those not yet granted (request code 1789, answered in
     * the activity's onRequestPermissionsResult); false when all are granted and no dialog opens.
     */
    public boolean openPermissionDialog(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1789);
        return true;
    }

    /** Removes the reminder notification of that permission (its id is the permission's hash). */
    public void removeNotification(Context context, String permission) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(permission.hashCode());
    }
}
