package app.util;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.util.Log;

import java.util.List;

/**
 * Small string and text-placement helpers shared by the charts, screens and preferences.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** The parts joined in order, e.g. ("a", " (", "b", ")") gives "a (b)". */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * The text followed by the number; callers pass the number first, e.g. (3, "pref_med_pill_")
     * gives "pref_med_pill_3".
     */
    public static String concat(int number, String text) {
        return text + number;
    }

    /** The number between two texts, e.g. (2, "%.", "f") gives "%.2f". */
    public static String concat(int number, String before, String after) {
        return before + number + after;
    }

    /**
     * The text without its last count characters, starting at start, e.g. (1, 0, "a/b/") gives
     * "a/b".
     */
    public static String trimEnd(int count, int start, String text) {
        return text.substring(start, text.length() - count);
    }

    /** The element at position n from the end of the list, 1 being the last. */
    public static Object fromEnd(List list, int n) {
        return list.get(list.size() - n);
    }

    /** The sum of the counts. */
    public static int sum(int... counts) {
        int total = 0;
        for (int count : counts) {
            total += count;
        }
        return total;
    }

    /**
     * The baseline that puts a line of text drawn with the paint just above y, with a gap of
     * margin pixels below the descent.
     */
    public static float textBaseline(Paint paint, float y, float margin) {
        return y - paint.descent() - margin;
    }

    /**
     * The x for text rotated by -90 degrees along the right edge of a view of the given width:
     * the descent stays margin pixels inside the edge.
     */
    public static float textOffset(Paint paint, int width, float margin) {
        return width - paint.descent() - margin;
    }

    /** The flag stored under the key prefix followed by name; def when absent. */
    public static boolean getBoolean(String prefix, String name, SharedPreferences prefs, boolean def) {
        return prefs.getBoolean(prefix + name, def);
    }

    /** Logs the message being built, the exception's text appended, with the stack trace. */
    public static void logException(Throwable e, StringBuilder message) {
        Log.e("StringUtils", message.append(e).toString(), e);
    }
}
