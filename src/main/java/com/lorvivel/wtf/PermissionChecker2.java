package com.lorvivel.wtf;

import android.Manifest;
import android.content.Context;

import androidx.core.content.PermissionChecker;

/**
 * Permission checks of the SDK's scans.
 */
public final class PermissionChecker2 {

    private PermissionChecker2() {
    }

    /** Whether the app holds fine or coarse location, which Wi-Fi and Bluetooth scans need. */
    public static boolean hasLocationPermissions(Context context) {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
    }
}
