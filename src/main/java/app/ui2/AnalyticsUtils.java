/*
 * Lazily creates one shared analytics instance from the application context, and maps food sources
 * to short names for event logging.
 */
package app.ui2;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.database.FoodSource;

public abstract class AnalyticsUtils {

    private static FirebaseAnalytics analytics;

    /**
     * The application context is used so the cached instance does not keep a reference to the
     * calling activity.
     */
    public static FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        }
        return analytics;
    }

    /**
     * Matches on the enum's ordinal, not its constants, so ordinal 0 and any ordinal above 4 give
     * "Unknown", and reordering the enum constants changes which name each source gets.
     */
    public static String getSourceName(FoodSource source) {
        switch (source.ordinal()) {
            case 1:
                return "USDA";
            case 2:
                return "BEDCA";
            case 3:
                return "FatSecret";
            case 4:
                return "Edamam";
            default:
                return "Unknown";
        }
    }

    public static void logSourceSelected(Context context, FoodSource source) {
    }

    public static void logEvent(Context context, String eventName, String paramKey, String paramValue, Long paramInt) {
    }

    public static void handleDialog(androidx.appcompat.app.AppCompatActivity activity) {
    }

    public static void handleFragment(androidx.fragment.app.FragmentActivity fragment) {
    }
}
