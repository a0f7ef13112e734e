package app.ui;

import android.app.Activity;

/**
 * Holds the activity a background step reports back to.
 */
public class ActivityHolder {
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
