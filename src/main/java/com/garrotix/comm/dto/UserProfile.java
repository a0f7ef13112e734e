/*
 * Holds a server account (user, settings, token) and moves it in both directions between the
 * server objects and the device preferences. initializeFromDevicePreferences fills user and
 * settings from local preferences, but only where the local copy is newer than the object or
 * overwrite is set. applyToDevicePreferences writes the object back into one preference edit when
 * the server copy is newer, commits it, and then reschedules or cancels the basal alarm. Each
 * section is gated by its own timestamp: the user section by the prefile timestamp, the settings
 * section by the last sync timestamp. Glucose thresholds in settings are kept in mmol/L and
 * converted only when written to mg/dL preferences.
 */
package com.garrotix.comm.dto;

import app.prefs.TaggedHolder;

import app.ui2.AppUtils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.garrotix.receivers.BasalBroadcastReceiver;

import app.prefs.PrefsHelper;

import java.util.Calendar;
import java.util.TimeZone;

import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

public class UserProfile {
    /**
     * Either of user and settings may be null; each direction skips the section whose object is
     * missing, and getUserId falls back to settings when user is null.
     */
    public ServerUser user;
    public ServerSettings settings;
    public String token;

    /**
     * Per-user sync marks. initializeFromDevicePreferences always loads them, and
     * applyToDevicePreferences stores them only when overwrite is set. Being transient, they stay
     * out of Java serialization.
     */
    public transient long entries_sync_timestamp;
    public transient long photos_sync_timestamp;
    public transient long configuration_sync_timestamp;
    public transient long food_sync_timestamp;

    public interface IOnUnitsUpdate {
        void onUpdate();
    }

    /**
     * Static, so one listener is shared by every instance. applyToDevicePreferences reads it once
     * and fires it when the incoming glucose, distance or HbA1c unit differs from the current
     * preferences. At that point the new unit strings have not yet been put or committed.
     */
    public static transient IOnUnitsUpdate
            onUnitsUpdateListener = null;

    /**
     * Returns true only for a non-null string with at least one character, despite its name.
     * applyToDevicePreferences uses it as the test that the server actually sent a value.
     */
    public boolean notNullAndEmpty(String s) {
        return s != null && (!s.isEmpty());
    }

    /**
     * Takes a glucose value in mmol/L and converts it through StatsEngine.toMgDl only when mg/dL
     * is wanted. The float is then formatted with Float.toString, so a mmol value of 5.5 becomes
     * "5.5".
     */
    private String getConvertedGlucose(boolean isMmol, float value)
    {
        String result;

        if (!isMmol)
            value = StatsEngine.toMgDl(value);

        result = Float.toString(value);

        return result;
    }

    /**
     * Maps a server pump key to the local preference value, e.g. DIABETES_TREATMENT_PUMP_TANDEM
     * gives PUMP_7. Null and any unlisted key give "NOT_SET".
     */
    public static String getPumpBrandPrefValue(String key) {
        if (key == null)
            return "NOT_SET";

        switch (key) {
            case "DIABETES_TREATMENT_PUMP_MEDTRONIC":
                return "PUMP_1";
            case "DIABETES_TREATMENT_PUMP_ANIMAS":
                return "PUMP_2";
            case "DIABETES_TREATMENT_PUMP_ACCU_CHECK":
                return "PUMP_3";
            case "DIABETES_TREATMENT_PUMP_DELTEC":
                return "PUMP_4";
            case "DIABETES_TREATMENT_PUMP_INSULET":
                return "PUMP_5";
            case "DIABETES_TREATMENT_PUMP_SOOIL":
                return "PUMP_6";
            case "DIABETES_TREATMENT_PUMP_TANDEM":
                return "PUMP_7";
            case "DIABETES_TREATMENT_PUMP_V_GO":
                return "PUMP_8";
            case "DIABETES_TREATMENT_PUMP_OTHER":
                return "OTHER";
        }

        return "NOT_SET";
    }

    /**
     * Inverse of getPumpBrandPrefValue, e.g. PUMP_7 gives DIABETES_TREATMENT_PUMP_TANDEM. Null,
     * "NOT_SET" and any unlisted value give null, so a device without a chosen pump sends a null
     * brand.
     */
    public static String getPumpBrandServerKey(String key) {
        if (key == null)
            return null;

        switch (key) {
            case "PUMP_1":
                return "DIABETES_TREATMENT_PUMP_MEDTRONIC";
            case "PUMP_2":
                return "DIABETES_TREATMENT_PUMP_ANIMAS";
            case "PUMP_3":
                return "DIABETES_TREATMENT_PUMP_ACCU_CHECK";
            case "PUMP_4":
                return "DIABETES_TREATMENT_PUMP_DELTEC";
            case "PUMP_5":
                return "DIABETES_TREATMENT_PUMP_INSULET";
            case "PUMP_6":
                return "DIABETES_TREATMENT_PUMP_SOOIL";
            case "PUMP_7":
                return "DIABETES_TREATMENT_PUMP_TANDEM";
            case "PUMP_8":
                return "DIABETES_TREATMENT_PUMP_V_GO";
            case "OTHER":
                return "DIABETES_TREATMENT_PUMP_OTHER";
        }

        return null;
    }

    /**
     * Treats mt as minutes since midnight and wraps anything past 23:59 (1439) back by one day, so
     * 1450 becomes 10. It subtracts only once, so 2900 becomes 1460. Input built from HOUR_OF_DAY
     * and MINUTE is at most 1439 and passes through unchanged.
     */
    public int getFixedMealTime(int mt)
    {
        int t = mt;

        if (t > 23*60+59)
            t -= 24*60;
        return t;
    }

    /**
     * Copies from preferences only where the local data is newer; see the two-argument form.
     */
    public boolean initializeFromDevicePreferences(Context c) {
        return initializeFromDevicePreferences(c, false);
    }

    /**
     * The user section is filled when overwrite is set, or when user_profile_last_change is
     * positive and older than the local prefile timestamp. A user whose change time is 0 is
     * therefore filled only with overwrite. The settings section follows the same rule against the
     * last sync timestamp. Returns true if either section was filled.
     */
    public boolean initializeFromDevicePreferences(Context c, boolean overwrite) {
        PrefsHelper prefs = new PrefsHelper(c, 15);
        boolean userChanged = false;

        // Loaded on every call, whatever overwrite says, and keyed by the current user id rather
        // than getUserId().
        entries_sync_timestamp = prefs.getLong(PreferenceHelper.getCurrentUserId(), "AUTO_SYNC_ENTRIES_TIMESTAMP");
        photos_sync_timestamp = prefs.getLong(PreferenceHelper.getCurrentUserId(), "AUTO_SYNC_PHOTOS_TIMESTAMP");
        configuration_sync_timestamp = prefs.getLong(PreferenceHelper.getCurrentUserId(), "AUTO_SYNC_CONFIGURATION_TIMESTAMP");
        food_sync_timestamp = prefs.getLong(PreferenceHelper.getCurrentUserId(), "AUTO_SYNC_FOOD_TIMESTAMP");

        // Fallback stamp used only when the matching local timestamp is 0.
        final long nowMsec = PreferenceHelper.getServerTimeMillis();
        SharedPreferences sharedPrefs = (SharedPreferences) prefs.value;

        // Populate user
        if (user != null && ((overwrite == true) ||
                ((user.user_profile_last_change > 0) && (user.user_profile_last_change < PreferenceHelper.getPrefileTimestamp())))) {
            // Without overwrite the gate above requires the prefile timestamp to exceed a positive
            // change time, so it is positive and nowMsec is reached only with overwrite. Both
            // fields take the same value, so the next comparison sees the data as current.
            user.last_modified = user.user_profile_last_change =
                    (PreferenceHelper.getPrefileTimestamp() > 0) ? PreferenceHelper.getPrefileTimestamp() : nowMsec;

            user.username = sharedPrefs.getString("PREF_USERNAME", "");

            String gender = sharedPrefs.getString("pref_sex", "Unknown");
            // Encoding 2 = Male, 1 = Female, 0 = anything else; applyToDevicePreferences decodes
            // it the same way.
            user.gender = gender.equals("Male") ? 2 : (gender.equals("Female") ? 1 : 0);

            user.firstname = PreferenceHelper.prefs.getString("pref_first_name", "");
            user.lastname = PreferenceHelper.prefs.getString("pref_last_name", "");

            user.birthdate = PreferenceHelper.getBirthdayMillis();

            user.email = PreferenceManager.getDefaultSharedPreferences(PreferenceHelper.appContext).getString("PREF_USER_EMAIL", "");
            user.country = PreferenceHelper.getUserCountry();
            user.diabetes_type = PreferenceManager.getDefaultSharedPreferences(PreferenceHelper.appContext)
                    .getInt("PREF_USER_DIABETES_TYPE", 0);
            String externalCode = PreferenceHelper.getUserExternalCode();
            // Family profiles send no external code. isFamilyProfile dereferences user, which is
            // non-null inside this block.
            user.externalCode = externalCode != null && !isFamilyProfile() ? externalCode.toUpperCase() : null;
            // Always sent as false, regardless of the PREF_USER_IS_DIGA value that
            // applyToDevicePreferences stores.
            user.diga = false;

            user.two_fa = PreferenceManager.getDefaultSharedPreferences(PreferenceHelper.appContext)
                    .getString("PREF_USER_2FA_TYPE", "none");

            userChanged = true;
        }

        // Populate settings
        final long settingsTimestamp = (user != null ? user.settings_last_change : (settings != null ? settings.last_modified : 0));
        if (settings != null && ((overwrite == true) ||
                ((settingsTimestamp > 0) && (settingsTimestamp < PreferenceHelper.getLastSyncTimestamp())))) {
            // As with the user stamp, nowMsec is reachable only with overwrite. The copy into
            // user.settings_last_change below keeps the stamp that settingsTimestamp reads in
            // step.
            settings.last_modified =
                    (PreferenceHelper.getLastSyncTimestamp() > 0) ? PreferenceHelper.getLastSyncTimestamp() : nowMsec;

            if (user != null)
                user.settings_last_change = settings.last_modified;

            settings.active_insulin_duration = PreferenceHelper.getInsulinActivityDuration();

            settings.bolus_insulin_index = PreferenceHelper.getMedication1Id();
            settings.basal_insulin_index = PreferenceHelper.getMedication2Id();

            // Parsed with the locale-aware parser, since the preference is a localized string; a
            // missing preference gives 0.2.
            settings.activity_factor = AppUtils.parseLocalizedFloat(PreferenceHelper.prefs.getString("pref_activity_factor", "0.2"));

            settings.basal_rate_pattern_1 = BasalRateUtils.readValues("pref_basal_rates", false);
            settings.basal_rate_pattern_2 = BasalRateUtils.readValues("pref_basal_rates_2", false);
            settings.basal_rate_pattern_3 = BasalRateUtils.readValues("pref_basal_rates_3", false);

            // Meal time
            int[] bf = new int[2];
            int[] lu = new int[2];
            int[] di = new int[2];
            // The stored meal times are read as a time of day in UTC and turned into minutes since
            // midnight. For example, 07:30 gives 7*60+30 = 450. A missing end time defaults to 0
            // ms, which gives minute 0.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(PreferenceHelper.getBreakfastTime());
            bf[0] = getFixedMealTime(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
            cal.setTimeInMillis(PreferenceHelper.prefs.getLong("pref_breakfast_end_time", 0));
            bf[1] = getFixedMealTime(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
            settings.breakfast_meal_time = bf;
            cal.setTimeInMillis(PreferenceHelper.getLunchTime());
            lu[0] = getFixedMealTime(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
            cal.setTimeInMillis(PreferenceHelper.prefs.getLong("pref_lunch_end_time", 0));
            lu[1] = getFixedMealTime(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
            settings.lunch_meal_time = lu;
            cal.setTimeInMillis(PreferenceHelper.getDinnerTime());
            di[0] = getFixedMealTime(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
            cal.setTimeInMillis(PreferenceHelper.prefs.getLong("pref_dinner_end_time", 0));
            di[1] = getFixedMealTime(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
            settings.dinner_meal_time = di;

            settings.carbohydrates_ratio_per_hour = BasalRateUtils.readValues("pref_carbohydrates_ratios", false);

            settings.insulin_sensitivity_per_hour = BasalRateUtils.readValues("pref_insulin_sensitivities", false);

            // Local codes are mapped to server codes (BU becomes exch12). Any unlisted value is
            // sent unchanged.
            String carbs_unit = PreferenceHelper.getCarbohydratesUnit();
            switch (carbs_unit)
            {
                case "GRAMS": carbs_unit = "grams"; break;
                case "EXCH10": carbs_unit = "exch10"; break;
                case "EXCH15": carbs_unit = "exch15"; break;
                case "BU": carbs_unit = "exch12"; break;
            }

            // Unlisted therapy values are sent unchanged; a missing preference counts as MDI.
            String therapy = PreferenceHelper.prefs.getString("pref_therapy", "MDI");
            switch (therapy)
            {
                case "PUMP": therapy = "pump"; break;
                case "PILLS": therapy = "pills"; break;
                case "MDI": therapy = "mdi"; break;
            }

            // Local unit strings are compared with "mmol/L", while the server side uses "mmol_l"
            // and "mg_dl".
            boolean isMmol = PreferenceHelper.getGlucoseUnit().equals("mmol/L");
            boolean isCholMmol = PreferenceHelper.getCholesterolUnit().equals("mmol/L");
            boolean isKtMmol = PreferenceHelper.getKetonesUnit().equals("mmol/L");
            boolean isMetric = PreferenceHelper.isUnitsMetric();
            settings.carbs_unit = carbs_unit;
            settings.units = isMetric ? "metric" : "us";
            settings.glucose_unit = isMmol ? "mmol_l" : "mg_dl";
            settings.cholesterol_unit = isCholMmol ? "mmol_l" : "mg_dl";
            settings.ketones_unit = isKtMmol ? "mmol_l" : "mg_dl";
            settings.current_weight = PreferenceHelper.getWeightKg();

            // Read through the mmol getters, so these thresholds are in mmol/L whatever unit the
            // device displays.
            settings.glucose_too_hi = PreferenceHelper.getTooHighGlucoseMmol();
            settings.glucose_hi = PreferenceHelper.getHighGlucoseMmol();
            settings.glucose_target = PreferenceHelper.getTargetGlucoseMmol();
            settings.glucose_low = PreferenceHelper.getLowGlucoseMmol();
            settings.glucose_too_low = PreferenceHelper.getTooLowGlucoseMmol();

            // mg/dL values are divided down to mmol/L
            settings.glucose_too_hi_after_meal = PreferenceHelper.isGlucoseUnitMgDl() ? PreferenceHelper.getTooHighGlucoseForMeal(2) / 18.018F : PreferenceHelper.getTooHighGlucoseForMeal(2);
            settings.glucose_hi_after_meal = PreferenceHelper.getHighGlucoseForMealMmol(2);
            settings.glucose_low_after_meal = PreferenceHelper.getLowGlucoseForMealMmol(2);

            settings.date_format = PreferenceHelper.getDateFormat();
            // A missing preference defaults to OTHER, giving DIABETES_TREATMENT_PUMP_OTHER, and
            // NOT_SET gives null.
            settings.insulin_pump_brand = getPumpBrandServerKey(sharedPrefs.getString("pref_pump_brand", "OTHER"));
            settings.therapy = therapy;
            // "percent" maps to dcct and every other value to ifcc; applyToDevicePreferences maps
            // back to percent or mmol/mol.
            settings.hba1c_unit =
                    PreferenceHelper.getHba1cUnit().equals("percent") ? "dcct" : "ifcc";
            settings.height = PreferenceHelper.getHeightCm();
            settings.insulin_dose_precision = PreferenceHelper.getDosePrecision();

            // Pump state is read from the pump-action preferences, and a missing suspended flag
            // counts as suspended.
            int basalProfile = sharedPrefs.getInt("PumpActionsBasalProfile", 0);
            boolean basalSuspended = sharedPrefs.getBoolean("PumpActionsBasalSuspended", true);
            boolean basalTemp = sharedPrefs.getBoolean("PumpActionsBasalTemp", false);
            int basalTempType = sharedPrefs.getInt("PumpActionsBasalTempType", 0);
            // Type 0 stores an integer percentage and any other type stores a float rate; both end
            // up in temp_basal_value.
            float basalTempValue = (basalTempType == 0) ?
                    sharedPrefs.getInt("PumpActionsBasalTempPercentValue", 0) :
                    prefs.getFloat("PumpActionsBasalTempRateValue");
            settings.temp_basal_duration = sharedPrefs.getInt("PumpActionsBasalTempDuration", 0);
            settings.temp_basal_start_time = sharedPrefs.getLong("PumpActionsBasalTempStartTime", 0);
            settings.temp_basal_value = basalTempValue;

            // Basal profile currently active
            if (basalSuspended) {
                settings.active_basal_profile = 0;
            }
            else if (basalTemp) {
                settings.active_basal_profile = basalProfile + (basalTempType == 0 ? 7 : 4);
            }
            else {
                settings.active_basal_profile = basalProfile + 1;
            }

            settings.calculate_active_insulin = PreferenceHelper.isCalcActiveInsulin();
            settings.include_sensor_data = PreferenceHelper.isIncludeSensorData();

            userChanged = true;
        }

        return userChanged;
    }

    /**
     * Applies server data only where it is newer than the local copy; see the two-argument form.
     */
    public boolean applyToDevicePreferences(Context c) {
        return applyToDevicePreferences(c, false);
    }

    /**
     * The user section is written when overwrite is set, when the local prefile timestamp is 0, or
     * when the server change time is positive and newer. The settings section follows the same
     * rule against the last sync timestamp. All writes go into one edit committed near the end,
     * after which basal alarms are updated if settings were applied. Returns true if either
     * section was written.
     */
    public boolean applyToDevicePreferences(Context c, boolean overwrite) {
        TaggedHolder prefs = PrefsHelper.edit(c);
        boolean userChanged = false;
        boolean settingsChanged = false;
        boolean unitsChanged = false;
        // Sentinel values: -1 means no temporary basal was set, -2 means the pump is suspended,
        // and a positive value is the epoch millis when a temporary basal ends.
        long nextTempBasal = -1;
        long serverTimestamp =
                user != null ? user.settings_last_change : (settings != null ? settings.last_modified : 0);

        // Only a full overwrite restores the sync marks. Each put is passed a flag that is true
        // only when its value is positive, so unset marks leave the local ones in place.
        if (overwrite) {
            prefs.putForUser(entries_sync_timestamp > 0, "AUTO_SYNC_ENTRIES_TIMESTAMP", getUserId(), entries_sync_timestamp);
            prefs.putForUser(photos_sync_timestamp > 0, "AUTO_SYNC_PHOTOS_TIMESTAMP", getUserId(), photos_sync_timestamp);
            prefs.putForUser(configuration_sync_timestamp > 0, "AUTO_SYNC_CONFIGURATION_TIMESTAMP", getUserId(), configuration_sync_timestamp);
            prefs.putForUser(food_sync_timestamp > 0, "AUTO_SYNC_FOOD_TIMESTAMP", getUserId(), food_sync_timestamp);

            // Written through the raw editor, so it lands in the same commit as the other edits.
            if (serverTimestamp > 0)
                ((SharedPreferences.Editor) prefs.value).putLong("pref_timestamp", serverTimestamp);

            prefs.putForUser(user != null && user.user_profile_last_change > 0, "prefile_timestamp", getUserId(),
                    user != null ? user.user_profile_last_change : 0);
        }

        // Populate user
        if (user != null && ((overwrite == true) ||
                (PreferenceHelper.getPrefileTimestamp() == 0) ||
                ((user.user_profile_last_change > 0) &&
                (user.user_profile_last_change > PreferenceHelper.getPrefileTimestamp())))) {
            // This is the reverse of initializeFromDevicePreferences: here the server copy wins
            // when it is newer, or when the device has never recorded a prefile timestamp.
            prefs.putStringIfEnabled("PREF_USERNAME", user.username, true);
            prefs.putStringIfEnabled("pref_sex", user.gender == 2 ? "Male" : (user.gender == 1 ? "Female" : "Unknown"), true);
            prefs.putStringIfEnabled("pref_first_name", user.firstname != null ? user.firstname : "", true);
            prefs.putStringIfEnabled("pref_last_name", user.lastname != null ? user.lastname : "", true);
            // Long.MIN_VALUE is treated as no birthdate, leaving the stored birthday untouched.
            if (user.birthdate != Long.MIN_VALUE)
                prefs.putLongPref(user.birthdate, "pref_birthday");
            prefs.putStringIfEnabled("PREF_USER_EMAIL", user.email, true);
            prefs.putStringIfEnabled("PREF_USER_COUNTRY", user.country, true);
            prefs.putIntPref(user.diabetes_type, "PREF_USER_DIABETES_TYPE");
            prefs.putStringIfEnabled("PREF_USER_EXTERNAL_CODE", user.externalCode, true);
            prefs.putBooleanPref("PREF_USER_IS_DIGA", user.diga);
            prefs.putStringIfEnabled("PREF_USER_2FA_TYPE", user.two_fa, true);

            // Records the server change time locally, so a later call with the same data no longer
            // passes the newer-than test.
            PreferenceHelper.setPrefileTimestamp(user.user_profile_last_change);

            userChanged = true;
        }

        // Populate settings
        if (settings != null && ((overwrite == true) ||
                (PreferenceHelper.getLastSyncTimestamp() == 0) ||
                ((serverTimestamp > 0) &&
                (serverTimestamp > PreferenceHelper.getLastSyncTimestamp())))) {
            // Throughout this block, a zero, -1 or null field is treated as not sent and leaves
            // the existing preference alone.
            if (settings.active_insulin_duration > 0)
                prefs.putStringIfEnabled("pref_insulin_activity_duration", Integer.toString(settings.active_insulin_duration), true);

            if (settings.bolus_insulin_index > -1)
                prefs.putStringIfEnabled("pref_medication_1", Integer.toString(settings.bolus_insulin_index), true);

            if (settings.basal_insulin_index > -1)
                prefs.putStringIfEnabled("pref_medication_2", Integer.toString(settings.basal_insulin_index), true);

            if (settings.activity_factor > 0)
                prefs.putStringIfEnabled("pref_activity_factor", Float.toString(settings.activity_factor), true);

            if (settings.basal_rate_pattern_1 != null)
                prefs.putStringIfEnabled("pref_basal_rates", BasalRateUtils.serialize(settings.basal_rate_pattern_1), true);

            if (settings.basal_rate_pattern_2 != null)
                prefs.putStringIfEnabled("pref_basal_rates_2", BasalRateUtils.serialize(settings.basal_rate_pattern_2), true);

            if (settings.basal_rate_pattern_3 != null)
                prefs.putStringIfEnabled("pref_basal_rates_3", BasalRateUtils.serialize(settings.basal_rate_pattern_3), true);

            // Inverse of the read side: minutes are added to epoch 0 in UTC, so 450 becomes
            // 27,000,000 ms, which reads back as 07:30.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            if (settings.breakfast_meal_time != null) {
                cal.setTimeInMillis(0); cal.add(Calendar.MINUTE, settings.breakfast_meal_time[0]);
                prefs.putLongPref(cal.getTimeInMillis(), "pref_breakfast_time");
                cal.setTimeInMillis(0); cal.add(Calendar.MINUTE, settings.breakfast_meal_time[1]);
                prefs.putLongPref(cal.getTimeInMillis(), "pref_breakfast_end_time");
            }
            if (settings.lunch_meal_time != null) {
                cal.setTimeInMillis(0); cal.add(Calendar.MINUTE, settings.lunch_meal_time[0]);
                prefs.putLongPref(cal.getTimeInMillis(), "pref_lunch_time");
                cal.setTimeInMillis(0); cal.add(Calendar.MINUTE, settings.lunch_meal_time[1]);
                prefs.putLongPref(cal.getTimeInMillis(), "pref_lunch_end_time");
            }
            if (settings.dinner_meal_time != null) {
                cal.setTimeInMillis(0); cal.add(Calendar.MINUTE, settings.dinner_meal_time[0]);
                prefs.putLongPref(cal.getTimeInMillis(), "pref_dinner_time");
                cal.setTimeInMillis(0); cal.add(Calendar.MINUTE, settings.dinner_meal_time[1]);
                prefs.putLongPref(cal.getTimeInMillis(), "pref_dinner_end_time");
            }

            if (settings.carbohydrates_ratio_per_hour != null)
                prefs.putStringIfEnabled("pref_carbohydrates_ratios", BasalRateUtils.serialize(settings.carbohydrates_ratio_per_hour), true);

            if (settings.insulin_sensitivity_per_hour != null)
                prefs.putStringIfEnabled("pref_insulin_sensitivities", BasalRateUtils.serialize(settings.insulin_sensitivity_per_hour), true);

            // "grams", null and any unlisted code all map to GRAMS.
            String carbsUnit = "GRAMS";
            if (settings.carbs_unit != null) {
                switch (settings.carbs_unit) {
                    case "exch12":
                        carbsUnit = "BU";
                        break;
                    case "exch10":
                        carbsUnit = "EXCH10";
                        break;
                    case "exch15":
                        carbsUnit = "EXCH15";
                        break;
                }
            }

            // Anything other than "pump" or "pills", including null, maps to MDI.
            String therapy = "MDI";
            if (settings.therapy != null) {
                if (settings.therapy.equals(("pump")))
                    therapy = "PUMP";
                else if (settings.therapy.equals(("pills")))
                    therapy = "PILLS";
            }

            // Matched by exact float equality, so a value matches only if it parses to the same
            // float as the literal. Any other positive value gives DOSE_PRECISION_1. Zero or less
            // keeps that default, and the put further down is then skipped unless overwrite is
            // set.
            String dosePrecision = "DOSE_PRECISION_1";
            if (settings.insulin_dose_precision > 0) {
                if (settings.insulin_dose_precision == 0.01F)
                    dosePrecision = "DOSE_PRECISION_0_01";
                else if (settings.insulin_dose_precision == 0.001F)
                    dosePrecision = "DOSE_PRECISION_0_001";
                else if (settings.insulin_dose_precision == 0.025F)
                    dosePrecision = "DOSE_PRECISION_0_025";
                else if (settings.insulin_dose_precision == 0.005F)
                    dosePrecision = "DOSE_PRECISION_0_005";
                else if (settings.insulin_dose_precision == 0.05F)
                    dosePrecision = "DOSE_PRECISION_0_05";
                else if (settings.insulin_dose_precision == 0.5F)
                    dosePrecision = "DOSE_PRECISION_0_5";
                else if (settings.insulin_dose_precision == 0.1F)
                    dosePrecision = "DOSE_PRECISION_0_1";
                else if (settings.insulin_dose_precision == 2F)
                    dosePrecision = "DOSE_PRECISION_2";
                else
                    dosePrecision = "DOSE_PRECISION_1";
            }

            // When the server sends no unit, the current preference is used instead, so that unit
            // counts as unchanged.
            boolean isMmol = (notNullAndEmpty(settings.glucose_unit)) ?
                    settings.glucose_unit.equals("mmol_l") :
                    !PreferenceHelper.isGlucoseUnitMgDl();
            boolean isCholMmol = (notNullAndEmpty(settings.cholesterol_unit)) ?
                    settings.cholesterol_unit.equals("mmol_l") :
                    !PreferenceHelper.isCholesterolMgDl();
            boolean isKtMmol = (notNullAndEmpty(settings.ketones_unit)) ?
                    settings.ketones_unit.equals("mmol_l") :
                    !PreferenceHelper.isKetonesMgDl();
            boolean isMetric = (notNullAndEmpty(settings.units)) ?
                    settings.units.equals("metric") :
                    PreferenceHelper.isUnitsMetric();
            String hba1c_unit = (notNullAndEmpty(settings.hba1c_unit)) ?
                    ((settings.hba1c_unit.equals("dcct")) ? "percent" : "mmol/mol") :
                    PreferenceHelper.getHba1cUnit();

            // isMmol equal to isGlucoseUnitMgDl means the glucose unit differs. For example,
            // server mmol (true) against a local mg/dL (true) counts as changed. Cholesterol and
            // ketone units do not take part in this test.
            if ((isMmol == PreferenceHelper.isGlucoseUnitMgDl()) ||
                    (isMetric != PreferenceHelper.isUnitsMetric()) ||
                    (!hba1c_unit.equals(PreferenceHelper.getHba1cUnit()))) {
                unitsChanged = true;
            }

            // Read into a local first, so the null check and the call use the same reference even
            // if the static field is swapped.
            final IOnUnitsUpdate listener = onUnitsUpdateListener;
            if ((listener != null) && (unitsChanged == true))
                listener.onUpdate();

            // Each put is enabled when overwrite is set or the server supplied the field, so
            // missing fields keep the local value.
            prefs.putStringIfEnabled("pref_carbohydrates_unit", carbsUnit, overwrite || notNullAndEmpty(settings.carbs_unit));
            prefs.putStringIfEnabled("pref_cholesterol_unit", isCholMmol ? "mmol/L" : "mg/dL", overwrite || notNullAndEmpty(settings.cholesterol_unit));
            prefs.putStringIfEnabled("pref_ketones_unit", isKtMmol ? "mmol/L" : "mg/dL", overwrite || notNullAndEmpty(settings.ketones_unit));
            prefs.putStringIfEnabled("pref_units", isMetric ? "KMS" : "US", overwrite || notNullAndEmpty(settings.units));
            // kg to lb for US units
            prefs.putStringIfEnabled("pref_weight", Float.toString(isMetric ?
                            settings.current_weight :
                            settings.current_weight / 0.45359236F), overwrite || settings.current_weight > 0);
            // The unit is written first, and the thresholds below are then converted from mmol/L
            // into that unit by getConvertedGlucose.
            prefs.putStringIfEnabled("pref_glucose_unit", isMmol ? "mmol/L" : "mg/dL", overwrite || notNullAndEmpty(settings.glucose_unit));
            prefs.putStringIfEnabled("pref_glucose_too_hi", getConvertedGlucose(isMmol, settings.glucose_too_hi), overwrite || settings.glucose_too_hi > 0);
            prefs.putStringIfEnabled("pref_glucose_hi", getConvertedGlucose(isMmol, settings.glucose_hi), overwrite || settings.glucose_hi > 0);
            prefs.putStringIfEnabled("pref_glucose_target", getConvertedGlucose(isMmol, settings.glucose_target), overwrite || settings.glucose_target > 0);
            prefs.putStringIfEnabled("pref_glucose_low", getConvertedGlucose(isMmol, settings.glucose_low), overwrite || settings.glucose_low > 0);
            prefs.putStringIfEnabled("pref_glucose_too_low", getConvertedGlucose(isMmol, settings.glucose_too_low), overwrite || settings.glucose_too_low > 0);
            prefs.putStringIfEnabled("pref_glucose_too_hi_after_meal", getConvertedGlucose(isMmol, settings.glucose_too_hi_after_meal), overwrite || settings.glucose_too_hi_after_meal > 0);
            prefs.putStringIfEnabled("pref_glucose_hi_after_meal", getConvertedGlucose(isMmol, settings.glucose_hi_after_meal), overwrite || settings.glucose_hi_after_meal > 0);
            prefs.putStringIfEnabled("pref_glucose_low_after_meal", getConvertedGlucose(isMmol, settings.glucose_low_after_meal), overwrite || settings.glucose_low_after_meal > 0);

            prefs.putStringIfEnabled("pref_pump_brand", getPumpBrandPrefValue(settings.insulin_pump_brand), overwrite || notNullAndEmpty(settings.insulin_pump_brand));

            prefs.putStringIfEnabled("pref_therapy", therapy, overwrite || notNullAndEmpty(settings.therapy));

            // Always enabled; when the server sent no HbA1c unit, this rewrites the current value.
            prefs.putStringIfEnabled("pref_hba1c_unit", hba1c_unit, true);
            // cm to in for US units
            prefs.putStringIfEnabled("pref_height", Float.toString(isMetric ?
                            settings.height :
                            settings.height / 2.54F), overwrite || settings.height > 0);
            prefs.putStringIfEnabled("pref_dose_precision", dosePrecision, overwrite || settings.insulin_dose_precision > 0);

            prefs.putBooleanPref("pref_calc_active_insulin", settings.calculate_active_insulin);

            // A null flag from the server is stored as false.
            prefs.putBooleanPref("pref_include_sensor_data",
                    (settings.include_sensor_data == null) ? false : settings.include_sensor_data);

            // Decodes the value built in initializeFromDevicePreferences: 0 means suspended, 4 and
            // up means temporary, and 1 to 3 means regular.
            if (settings.active_basal_profile == 0) { // Suspend
                prefs.putBooleanPref("PumpActionsBasalTemp", false);
                prefs.putBooleanPref("PumpActionsBasalSuspended", true);
                nextTempBasal = -2;
            }
            else if (settings.active_basal_profile > 3) { // Temporary
                prefs.putBooleanPref("PumpActionsBasalTemp", true);
                prefs.putBooleanPref("PumpActionsBasalSuspended", false);

                // Values 4 to 6 are a temporary rate (type 1), and 7 and above a temporary
                // percentage (type 0). For example, 8 means a percentage on profile 1.
                boolean isTempTypeValue = settings.active_basal_profile>=4&&settings.active_basal_profile<7;
                // A rate keeps its fraction, while a percentage is truncated to an int.
                if (isTempTypeValue)
                    prefs.putFloat("PumpActionsBasalTempRateValue", settings.temp_basal_value);
                else
                    prefs.putIntPref((int)settings.temp_basal_value, "PumpActionsBasalTempPercentValue");

                prefs.putIntPref(isTempTypeValue?1:0, "PumpActionsBasalTempType");
                prefs.putIntPref(isTempTypeValue ?
                                (settings.active_basal_profile - 4) :
                                (settings.active_basal_profile-7),
                        "PumpActionsBasalProfile");
                long startTime = settings.temp_basal_start_time;
                int duration = settings.temp_basal_duration;
                prefs.putIntPref(duration, "PumpActionsBasalTempDuration");
                prefs.putLongPref(startTime, "PumpActionsBasalTempStartTime");
                // End time is the start plus the duration in minutes; a 30-minute temp starting at
                // T ends at T + 1,800,000 ms.
                nextTempBasal = (startTime+(duration*60*1000));
            }
            else { // Regular
                prefs.putBooleanPref("PumpActionsBasalTemp", false);
                prefs.putBooleanPref("PumpActionsBasalSuspended", false);

                // Regular profiles are stored zero-based, so 2 becomes profile 1.
                prefs.putIntPref(settings.active_basal_profile - 1, "PumpActionsBasalProfile");
            }

            // The settings timestamp also goes to the application-context prefs, which are saved
            // right away, apart from prefs.commitEdits() below.
            TaggedHolder appPrefs = PrefsHelper.edit(PreferenceHelper.appContext);
            // Written even when serverTimestamp is 0.
            appPrefs.putLongPref(serverTimestamp, "pref_timestamp");
            appPrefs.commitEdits();

            settingsChanged = true;
        }

        // Committed whether or not either section applied, so the overwrite-only sync marks above
        // are saved too.
        prefs.commitEdits();

        if (settingsChanged) {
            // Runs only after commitEdits, so any preference reads it makes see the committed
            // values.
            BasalRateUtils.init(c);

            // An alarm is set for the end of the temporary basal. On Android S and later it is set
            // only when exact alarms are allowed, and otherwise none is set. From KitKat setExact
            // is used, and before that set. Suspended pumps, and devices whose therapy is not
            // pump, get their basal alarm cancelled.
            if (nextTempBasal > 0) {
                // Wake up when the temporary basal ends
                AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                PendingIntent intent = BasalBroadcastReceiver.createBasalIntent(c);
                if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.S)) {
                    if (alarmManager.canScheduleExactAlarms())
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTempBasal, intent);
                }
                else if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT))
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTempBasal, intent);
                else
                    alarmManager.set(AlarmManager.RTC_WAKEUP, nextTempBasal, intent);
            }
            else if (nextTempBasal != -2 && PreferenceHelper.isTherapyPump())
                BasalBroadcastReceiver.scheduleNextBasal(c);
            else
                BasalBroadcastReceiver.cancelBasalAlarm(c);
        }

        // Both flags are plain booleans, so the non-short-circuit | gives the same result as ||.
        return userChanged | settingsChanged;
    }

    /**
     * If user is null, settings must be non-null, or this throws.
     */
    public int getUserId() {
        return (user != null) ? user.user_id : settings.user_id;
    }

    /**
     * A profile with a non-zero parent user id counts as a family profile. user must not be null.
     */
    public boolean isFamilyProfile() {
        return ((user.parent_user_id!= null) && (user.parent_user_id != 0));
    }
}
