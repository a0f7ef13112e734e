package com.lorvivel.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Small checks of the device the SDK runs on.
 */
public final class Utils {

    private Utils() {
    }

    /** Whether an app with that package name is installed. */
    public static boolean isPackageInstalled(String packageName, Context context) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
