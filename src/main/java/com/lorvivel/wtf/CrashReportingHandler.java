package com.lorvivel.wtf;

import android.content.Context;

/**
 * Reports an uncaught exception through the collector's error reporter, then hands it to the
 * handler that was in place before.
 */
public final class CrashReportingHandler implements Thread.UncaughtExceptionHandler {

    private final BackgroundCollector collector;
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashReportingHandler(BackgroundCollector collector, Context context, Thread.UncaughtExceptionHandler previous) {
        this.collector = collector;
        this.context = context;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (collector.errorReporter != null) {
            collector.errorReporter.report(context, throwable);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
