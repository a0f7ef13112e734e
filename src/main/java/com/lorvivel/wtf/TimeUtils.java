package com.lorvivel.wtf;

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
}
