package app.format;

import app.ui2.AppUtils;

/**
 * Appends formatted numbers with a unit or separator to text being built.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * Appends value with the given number of decimals (trailing zeroes dropped when strip is set,
     * see {@link AppUtils#formatFloat}) and then the suffix to sb. Returns the whole text of sb.
     */
    public static String format(float value, int decimals, boolean strip, StringBuilder sb, String suffix) {
        sb.append(AppUtils.formatFloat(value, strip, decimals));
        sb.append(suffix);
        return sb.toString();
    }
}
