package com.lorvivel.wtf;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting for the SDK's texts.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /** A time in milliseconds as "yyyy-MM-dd HH:mm:ss" in the device's zone. */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** Whether a fix time in ms is plausible: after 1 January 2010 and at most a day ahead of now. */
    public static boolean isValidTimestamp(long millis) {
        return millis > 1262304000000L && millis <= System.currentTimeMillis() + 86400000L;
    }

    /** The wall-clock time in ms of a moment given in the elapsed realtime clock's nanoseconds. */
    public static long elapsedNanosToTimestamp(long elapsedNanos) {
        return System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - elapsedNanos) / 1000000L;
    }
}
