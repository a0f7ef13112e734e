package com.lorvivel.android.statealert;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvivel.wtf.PreferenceStore;

/**
 * Opens the SDK's permission dialog (the system's request for the permissions the SDK still lacks) and
 * removes the notification that reminds of a permission once it is granted.
 */
public final class StateAlertManager {

    /** The request code the SDK's screens read the permission result under. */
    public static final int PERMISSION_REQUEST_CODE = 1789;

    private static final StateAlertManager INSTANCE = new StateAlertManager();

    private StateAlertManager() {
    }

    public static StateAlertManager getInstance() {
        return INSTANCE;
    }

    /**
     * Asks for the permissions that are not granted yet, unless the user declined the dialog for
     * good ("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG" off); returns whether the dialog opened.
     */
    public boolean openPermissionDialog(Activity activity, String[] permissions) {
        boolean missing = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing = true;
            }
        }
        if (!missing || !PreferenceStore.getInstance(activity).preferences
                .getBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", true)) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
        return true;
    }

    /** Removes the reminder notification of that permission (its id is the permission's hash). */
    public void removeNotification(Context context, String permission) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(permission.hashCode());
    }
}
