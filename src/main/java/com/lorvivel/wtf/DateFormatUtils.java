package com.lorvivel.wtf;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats epoch-millisecond times for requests and log lines.
 */
public final class DateFormatUtils {

    private DateFormatUtils() {
    }

    /** The time in the pattern, with English digits and names, e.g. "yyyy-MM-dd". */
    public static String format(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
    }

    /** The date and time in the default locale's medium form. */
    public static String formatDate(long timeMillis) {
        return DateFormat.getDateTimeInstance().format(new Date(timeMillis));
    }
}
