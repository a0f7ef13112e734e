/*
 * Holds a 48-slot insulin sensitivity profile in a base glucose unit, plus a mg/dL copy converted
 * with the factor 18.018. setValue takes a value in the user's unit and fills both working arrays,
 * and commitValues copies them to the committed pair. The getters return the mg/dL array only when
 * the user's unit is mg/dL and the caller asks for display values.
 */
package app.insulin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrotix.R;

import java.util.Arrays;

/**
 * Request Insulin Sensitivity time profiles
 */
public final class InsulinSensitivityProfile implements ProfileSeries {
    /**
     * storedSensitivities holds the committed base values, and mmolSensitivities receives the
     * committed mg/dL copy. unitSensitivities and mgdlSensitivities are their working
     * counterparts.
     */
    public final float[] storedSensitivities = new float[48];
    public final float[] mmolSensitivities = new float[48];

    public final float[] unitSensitivities = new float[48];
    public final float[] mgdlSensitivities = new float[48];

    /*
        Get ProfileSeries
     */

    @Override
    public String getKey() {
        return "pref_insulin_sensitivities";
    }

    /*
        Clear and load methods
     */

    public void clear() {
        // Only the working arrays are zeroed.
        Arrays.fill(unitSensitivities, 0.0f);
        Arrays.fill(mgdlSensitivities, 0.0f);
    }

    public void loadFromPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "pref_insulin_sensitivities";
        BasalRateUtils.setFromString(key, prefs.getString(key, ""));
        commitValues();
    }


    /*
        Set/get values methods

        Any values that are changed by user are first stored in getDisplayValues()
        and are copied to getStoredValues() using commitValues() only when
        all changes are processed.
     */

    public float[] getDisplayValues(boolean forDisplay) {
        // Non-display callers always get the base unit.
        if (!forDisplay)
            return unitSensitivities;
        else
            return PreferenceHelper.isGlucoseUnitMgDl() ? mgdlSensitivities : unitSensitivities;
    }

    public void setValue(float targetHigh, int offset) {
        // Entering 36.036 mg/dL stores 36.036 / 18.018 = 2.0 in the base array. Entering 2.0 in
        // the base unit stores 36.036 in the mg/dL array.
        if (PreferenceHelper.isGlucoseUnitMgDl()) {
            mgdlSensitivities[offset] = targetHigh;
            unitSensitivities[offset] = targetHigh / 18.018f;
        } else {
            unitSensitivities[offset] = targetHigh;
            mgdlSensitivities[offset] = targetHigh * 18.018f;
        }
    }

    public void updateDerived() {
        // Every slot is recomputed, zeros included.
        for(int offset = 0; offset < unitSensitivities.length; ++offset) {
            mgdlSensitivities[offset] = unitSensitivities[offset] * 18.018f;
        }
    }

    public float[] getStoredValues(boolean forDisplay) {
        // For mg/dL display this returns mmolSensitivities, which commitValues fills from the
        // mg/dL working array.
        if (!forDisplay)
            return storedSensitivities;
        else
            return PreferenceHelper.isGlucoseUnitMgDl() ? mmolSensitivities : storedSensitivities;
    }

    public void commitValues() {
        synchronized (storedSensitivities) {
            // Values
            System.arraycopy(unitSensitivities, 0, storedSensitivities, 0, unitSensitivities.length);
            System.arraycopy(mgdlSensitivities, 0, mmolSensitivities, 0, mgdlSensitivities.length);
        }
    }

    /*
        Get current value methods
     */

    public float[] getCurrentValue(boolean activeValues) {
        final StatsEngine stats = StatsEngine.getInstance(BasalRateUtils.appContext);
        float sensitivity = stats.getInsulinSensitivity(activeValues);

        // -1 marks an unavailable sensitivity, and 0 is returned instead.
        if (sensitivity == -1.0f)
            return new float[] {0.0f};
        else
            return new float[] {sensitivity};
    }

    /*
        User visible information methods
     */

    public String getUnitLabel(boolean forDisplay) {
        final String unit = PreferenceHelper.getGlucoseUnit();
        // The glucose unit name fills the format string in both variants.
        if (forDisplay)
            return BasalRateUtils.appContext.getString(R.string.sensitivity_to_1u_to_some_unit, unit);
        else
            return BasalRateUtils.appContext.getString(R.string.sensitivity_value_to_1u_to_some_unit, unit);
    }
}
