package data;

import app.insulin.PreferenceHelper;
import app.ui2.AppUtils;

/**
 * Text of a split bolus as the calculator writes it into its result and notes.
 */
public final class GlucoseEntry {

    private GlucoseEntry() {
    }

    /**
     * The normal part, then the extended part with its duration in braces, each rounded to the
     * dose precision: 1.5 and 2 over "3h" give "1.5 + 2 { 3h }". With html the numbers are bold.
     *
     * @param normal   the normal bolus
     * @param extended the extended (square) bolus
     * @param duration the duration text of the extended part
     * @param html     whether the numbers are wrapped in bold tags
     * @return the text
     */
    public static String formatBolus(float normal, float extended, String duration, boolean html) {
        int precision = PreferenceHelper.getDosePrecisionDigits();
        String open = html ? "<b>" : "";
        String close = html ? "</b>" : "";
        return open + AppUtils.formatTrimmed(normal, precision) + close + " + "
                + open + AppUtils.formatTrimmed(extended, precision) + close + " { " + duration + " }";
    }
}
