package app.theme;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Splash theme step for API 31 and up, where the platform draws the splash screen itself: only the
 * theme named by the splash theme's post-splash attribute is applied to the activity.
 */
public final class ThemeApplier {
    public final Activity activity;

    public ThemeApplier(Activity activity) {
        this.activity = activity;
    }

    /**
     * Switches the activity to its post-splash theme. A theme without that attribute, or one that
     * names no resource, is kept.
     */
    public void applySplashTheme() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        if (theme.resolveAttribute(2130969579, typedValue, true) && typedValue.resourceId != 0) {
            activity.setTheme(typedValue.resourceId);
        }
    }
}
