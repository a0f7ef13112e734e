package com.lorvivel.wtf;

import android.util.Log;

/**
 * Marks the steps of the SDK's sign-in screens in the debug log, each under the method that
 * reached it.
 */
public final class SdkInitHelper {

    private SdkInitHelper() {
    }

    /** Writes a debug line naming the calling class and method. */
    public static void trace() {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        Log.d("Lorvivel", caller.getClassName() + "." + caller.getMethodName());
    }
}
