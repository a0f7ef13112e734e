/*
 * Holds a 48-slot carbohydrate-to-insulin ratio profile in four carbohydrate units at once: grams,
 * BU and two exchange sizes. Each unit has a working array written by setValue and a committed
 * array filled by commitValues. getDisplayValues and getStoredValues each return one array, chosen
 * by the user's current carb unit. updateDerived rebuilds the three non-gram arrays from grams, so
 * grams is the base unit.
 */
package app.insulin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrotix.R;

import java.util.Arrays;

/**
 * Request Carbohydrates to Insulin Ratio profiles
 */
public final class CarbRatioProfile implements ProfileSeries {
    /**
     * Committed arrays, in order grams, BU, EXCH10 and EXCH15. Their working counterparts are
     * gramRatios, buRatios, exchange10Ratios2 and exchange15Ratios2.
     */
    public final float[] storedRatios = new float[48];
    public final float[] bolusRatios = new float[48];
    public final float[] exchange10Ratios = new float[48];
    public final float[] exchange15Ratios = new float[48];

    public final float[] gramRatios = new float[48];
    public final float[] buRatios = new float[48];
    public final float[] exchange10Ratios2 = new float[48];
    public final float[] exchange15Ratios2 = new float[48];

    /*
        Get ProfileSeries
     */

    @Override
    public String getKey() {
        return "pref_carbohydrates_ratios";
    }

    /*
        Clear and load methods
     */

    public void clear() {
        // Zeroes only the working arrays; committed values remain until commitValues.
        Arrays.fill(gramRatios, 0.0f);
        Arrays.fill(buRatios, 0.0f);
        Arrays.fill(exchange10Ratios2, 0.0f);
        Arrays.fill(exchange15Ratios2, 0.0f);
    }

    @Override
    public void loadFromPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "pref_carbohydrates_ratios";
        // After BasalRateUtils handles the stored string, commitValues copies whatever the working
        // arrays hold.
        BasalRateUtils.setFromString(key, prefs.getString(key, ""));
        commitValues();
    }

    /*
        Set values methods

        Any values that are changed by user are first stored in getDisplayValues()
        and are copied to getStoredValues() using commitValues() only when
        all changes are processed.
     */

    @Override
    public float[] getDisplayValues(boolean forDisplay) {
        // Non-display callers always get grams. Display callers get the array for the current
        // unit, or grams when the unit is not recognized.
        if (!forDisplay)
            return gramRatios;

        String unit = PreferenceHelper.getCarbohydratesUnit();
        if (unit.equals("BU"))
            return buRatios;

        if (unit.equals("EXCH10"))
            return exchange10Ratios2;

        if (unit.equals("EXCH15"))
            return exchange15Ratios2;

        return gramRatios;
    }

    @Override
    public void setValue(float targetHigh, int offset) {
        String unit = PreferenceHelper.getCarbohydratesUnit();
        // The input is in the current unit, and all four slots are rewritten so the units agree.
        // With a gram ratio of 12: BU 12/12 = 1.0, EXCH10 10/12 ≈ 0.83 and EXCH15 15/12 = 1.25.
        // Entering 1.0 in BU gives back the same four values. Zero stays zero with no division,
        // and a unit string that matches no case changes nothing.
        switch(unit) {
            case "GRAMS":
                gramRatios[offset] = targetHigh;
                buRatios[offset] = (targetHigh != 0)? 1.0f / (targetHigh / 12): 0;
                exchange10Ratios2[offset] = (targetHigh != 0)? 1.0f / (targetHigh / 10): 0;
                exchange15Ratios2[offset] = (targetHigh != 0)? 1.0f / (targetHigh / 15): 0;
                break;

            case "BU":
                gramRatios[offset] = (targetHigh != 0)? 12.0f / targetHigh: 0;
                buRatios[offset] = targetHigh;
                exchange10Ratios2[offset] = 5.0f / 6.0f * targetHigh;
                exchange15Ratios2[offset] = 1.25f * targetHigh;
                break;

            case "EXCH10":
                gramRatios[offset] = (targetHigh != 0)? 10.0f / targetHigh: 0;
                buRatios[offset] = 1.2f * targetHigh;
                exchange10Ratios2[offset] = targetHigh;
                exchange15Ratios2[offset] = 1.5f * targetHigh;
                break;

            case "EXCH15":
                gramRatios[offset] = (targetHigh != 0)? 15.0f / targetHigh: 0;
                buRatios[offset] = 0.8f * targetHigh;
                exchange10Ratios2[offset] = 2.0f / 3.0f * targetHigh;
                exchange15Ratios2[offset] = targetHigh;
                break;
        }
    }

    public void updateDerived() {
        // Rebuilds the converted arrays as 12/g, 10/g and 15/g. Slots with 0 grams are skipped, so
        // their converted values keep whatever they held.
        for(int offset = 0; offset < gramRatios.length; ++offset) {
            if (gramRatios[offset] == 0)
                continue;
            buRatios[offset] = 1.0f / (gramRatios[offset] / 12);
            exchange10Ratios2[offset] = 1.0f / (gramRatios[offset] / 10);
            exchange15Ratios2[offset] = 1.0f / (gramRatios[offset] / 15);
        }
    }

    @Override
    public float[] getStoredValues(boolean forDisplay) {
        // Same unit choice as getDisplayValues, applied to the committed arrays.
        if (!forDisplay)
            return storedRatios;

        String unit = PreferenceHelper.getCarbohydratesUnit();
        if (unit.equals("BU"))
            return bolusRatios;

        if (unit.equals("EXCH10"))
            return exchange10Ratios;

        if (unit.equals("EXCH15"))
            return exchange15Ratios;

        return storedRatios;
    }

    @Override
    public void commitValues() {
        // All four copies run under the storedRatios lock.
        synchronized(storedRatios) {
            // Values
            System.arraycopy(gramRatios, 0, storedRatios, 0, gramRatios.length);
            System.arraycopy(buRatios, 0, bolusRatios, 0, buRatios.length);
            System.arraycopy(exchange10Ratios2, 0, exchange10Ratios, 0, exchange10Ratios2.length);
            System.arraycopy(exchange15Ratios2, 0, exchange15Ratios, 0, exchange15Ratios2.length);
        }
    }

    /*
        Get current value methods
    */

    public float[] getCurrentValue(boolean activeValues) {
        StatsEngine stats = StatsEngine.getInstance(BasalRateUtils.appContext);
        float value = stats.getIcRatio();
        // A value of -1 from getIcRatio means no ratio is available, and 0 is returned instead.
        if(value == -1)
            return new float[] { 0 };
        else {
            // For active values in a non-gram unit, the unit size is divided by the gram ratio: a
            // ratio of 12 with a unit size of 12 gives 1.0.
            if (activeValues && !PreferenceHelper.getCarbohydratesUnit().equals("GRAMS"))
                value = PreferenceHelper.getCarbUnitSize() / value;    // to BU
            return new float[] { value };
        }
    }

    /*
        User visible information methods
     */

    public String getUnitLabel(boolean forDisplay) {
        String unit = PreferenceHelper.getCarbohydratesUnit();
        String simpleUnit = PreferenceHelper.getCarbsUnitShort(true);
        String carbsUnit = PreferenceHelper.getCarbsUnitShort(false);

        // Non-gram units use format strings filled with the short and long unit names; grams use
        // fixed strings.
        if (!unit.equals("GRAMS"))
            if (forDisplay)
                return BasalRateUtils.appContext.getString(R.string.carbohydrates_ratio_to_1u_to_some_gram, simpleUnit, carbsUnit);
            else
                return BasalRateUtils.appContext.getString(R.string.carbohydrates_ratio_value_to_1u_to_some_gram, simpleUnit, carbsUnit);
        else if (forDisplay)
            return BasalRateUtils.appContext.getString(R.string.carbohydrates_ratio_to_1u);
        else
            return BasalRateUtils.appContext.getString(R.string.carbohydrates_ratio_value_to_1u);
    }
}
