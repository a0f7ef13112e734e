package com.lorvivel.android.utils;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log: each line names its level, category, type, the class and method that wrote it
 * and a message, and goes to the Android log under the tag "Lorvivel".
 */
public class Logger {

    /** Severity of a line; picks the Android log priority. */
    public enum Level {
        DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR);

        final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    /** The part of the SDK a line comes from. */
    public enum Category {
        DEFAULT, AUTHENTICATION, DATA, DATABASE, ENGAGEMENT, JOB_SERVICE, RECEIVER, SERVICE, SYNC_MANAGER
    }

    /** What kind of event a line records. */
    public enum Type {
        DEFAULT, CALLBACK, EXCEPTION, LOCATION, LORVIVEL, SCAN, SENSOR, SYNC
    }

    private static final String TAG = "Lorvivel";

    private static Logger instance;

    /** The application context the logger was made with. */
    public final Context context;

    private Logger(Context context) {
        this.context = context;
    }

    /** The one logger of the process. */
    public static synchronized Logger getInstance(Context context) {
        if (instance == null) {
            instance = new Logger(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** Writes one line; a null message writes only the source. */
    public void write(Level level, Category category, Type type, String className, String method, String message) {
        String line = "[" + category + "/" + type + "] " + className + "." + method + (message != null ? ": " + message : "");
        Log.println(level.priority, TAG, line);
    }

    /** Writes one line through the logger of the context. */
    public static void log(Context context, Level level, Category category, Type type, String className, String method,
            String message) {
        getInstance(context).write(level, category, type, className, method, message);
    }

    /** Writes an exception with its stack trace. */
    public static void log(Context context, Level level, Category category, String className, String method, Throwable e) {
        getInstance(context).write(level, category, Type.EXCEPTION, className, method, Log.getStackTraceString(e));
    }
}
