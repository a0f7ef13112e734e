package app.insulin;

import android.content.Context;

/**
 * Daily insulin profiles
 */
public interface ProfileSeries {
    /**
     * Get the current value
     */
    float[] getCurrentValue(boolean activeValues);

    /**
     * Get the preference key
     */
    String getKey();

    /**
     * Reset user updated values
     */
    void clear();

    /**
     * Load values from preferences and copy them to stored values
     */
    void loadFromPreferences(Context context);

    /**
     * Set a user updated value
     */
    void setValue(float targetHigh, int offset);

    /**
     * Recompute the unit converted user updated values
     */
    void updateDerived();

    /**
     * Get user updated values
     */
    float[] getDisplayValues(boolean forDisplay);

    /**
     * Get ready to use values
     */
    float[] getStoredValues(boolean forDisplay);

    /**
     * Copy updated values to stored values
     */
    void commitValues();

    /**
     * Get user facing unit text
     */
    String getUnitLabel(boolean forDisplay);
}
