package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.utils.Logger;

/**
 * Records an uncaught exception in the SDK's log.
 */
public final class ErrorReporter {

    public void report(Context context, Throwable throwable) {
        Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, "ErrorReporter", "uncaughtException()", throwable);
    }
}
