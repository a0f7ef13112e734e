/*
 * Gives the app static, app-wide access to the user's settings: glucose thresholds and units,
 * therapy and medication choices, carb and HbA1c units, dose precision, meal-time categories, sync
 * timestamps and facts about the device and network. initialize must run once before the getters
 * are used. It fills the shared static state that the getters read directly: the application
 * context, its resources, the default SharedPreferences, remote config, storage directories,
 * rate-unit maps, alarm ringtone lists and the exercise index maps. Many getters read one stored
 * string and parse or map it, returning -1 or a default when the key is empty. The *Mmol variants
 * divide mg/dL values by 18.018 so callers get one unit, and per-user values are stored under keys
 * prefixed with the current user id.
 */
package app.insulin;

import app.database.ActionProfile;
import app.database.InsulinCatalog;

import app.ui2.SubscriptionManager;
import app.ui2.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.garrotix.R;
import com.garrotix.comm.CredentialsManager;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.comm.dto.ble.BLEDevice;

import api.ApiClient;
import app.database.CategoryCache;
import app.ble.BleServiceStarter;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Centralized helper for reading application preferences.
 * <p/>
 * Must be set up with {@link #initialize(Context, boolean)} before use.
 */
public abstract class PreferenceHelper {
    /**
     * Dividing a glucose value in mg/dL by this gives mmol/L; for example 180 mg/dL / 18.018 ≈
     * 9.99 mmol/L. The *Mmol getters and getFallbackGlucose rely on it.
     */
    private static final float MG_DL_PER_MMOL_L = 18.018f;
    /**
     * Exact kilograms per pound: 150 lbs × 0.45359236 ≈ 68.04 kg, and dividing by it goes the
     * other way.
     */
    private static final float KG_PER_LB = 0.45359236f;

    /**
     * Filled in initialize from the rate-unit string arrays, so both maps share the same
     * short-code keys: labelsByKey maps a short code to its label and valuesByKey maps it to its
     * stored value. These are raw HashMaps, so callers cast what they get.
     */
    public static final HashMap labelsByKey = new HashMap();
    public static final HashMap valuesByKey = new HashMap();
    /**
     * Parallel with ringtoneUris: the title at index i names the URI at index i. Both are built
     * from loadRingtones during initialize and stay null until then.
     */
    public static String[] ringtoneTitles;
    public static Uri[] ringtoneUris;
    /**
     * The default SharedPreferences of the app context, set in initialize. Getters that read it
     * throw NullPointerException before that, except getAgeYears, which checks for null.
     */
    public static SharedPreferences prefs;
    public static FirebaseRemoteConfig remoteConfig;
    /**
     * Exercise names in resource order; secondaryKeys holds the same names sorted. Both stay null
     * until initialize.
     */
    public static String[] primaryKeys = null;
    public static String[] secondaryKeys = null;
    public static Resources resources;
    /**
     * Set in initialize to the 32-bit hashCode of the secure Android ID, widened to long.
     * getDeviceId returns it when no device id is stored.
     */
    public static long fallbackDeviceId; // hash of the Android ID
    /**
     * Default path used only if initialize finds no app-specific external files directory.
     * initialize then replaces it with the absolute path of the directory it created.
     */
    public static String tempDir = Environment.getExternalStorageDirectory().getPath() + "/GarroTix/Temp";
    /**
     * The file mode of the database copy that DataAccessService hands to another app.
     */
    public static int dbOption = Context.MODE_PRIVATE;
    /**
     * Replaced in initialize by the "Backup" folder of the last entry returned by
     * getExternalFilesDirs, when that entry is not null.
     */
    public static String backupDir = Environment.getExternalStorageDirectory().getPath() + "/GarroTix/Backup";
    /**
     * Null until initialize, and it doubles as the flag that makes later initialize calls return
     * at once. Holding the application context rather than an activity keeps it valid for the
     * whole process.
     */
    public static Context appContext = null;
    /**
     * Maps an exercise name to its position in the other ordering; see initialize and
     * getPrimaryIndexAt.
     */
    public static final HashMap secondaryIndexes = new HashMap();
    public static final HashMap primaryIndexes = new HashMap();

    // Health / biometric helpers
    public static int getAgeYears() {
        // Reports age 0 when called before initialize has set prefs.
        if (prefs == null) return 0;
        // Long.MIN_VALUE marks that no birthday was stored. In that case the free-text age
        // preference is used instead, and an empty one gives 0.
        long birthday = getBirthdayMillis();
        if (birthday == Long.MIN_VALUE) {
            String age = prefs.getString("pref_age", "");
            return (!age.isEmpty()) ? AppUtils.parseIntLenient(age) : 0;
        } else {
            Calendar today = Calendar.getInstance();
            Calendar dob = Calendar.getInstance();
            // Example for the check below: if the year difference is 34 and today's month is
            // earlier than the birth month, 33 is returned. The same happens in the birth month
            // when today's day is still before the birth day.
            dob.setTimeInMillis(birthday);

            if (dob.after(today)) return 0; // invalid future time

            int years = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

            // A year is subtracted when this year's birthday has not yet come, by month and
            // day-of-month comparison.
            if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                    || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
                years--;
            }
            return years;
        }
    }

    public static boolean hasPendingUpload(Context context) {
        // Builds a new SubscriptionManager with the given context on each call and asks it;
        // nothing is cached here.
        SubscriptionManager subscriptionManager = new SubscriptionManager(context, true, null);
        return subscriptionManager.hasPendingUpload();
    }

    public static int getDosePrecisionDigits() {
        // The exact float comparisons work because getDosePrecision returns these same float
        // literals. Example: 0.025 gives 3 digits and 0.05 gives 2, while 0.1, 0.5, 1 and 2 all
        // fall through to 1.
        float precision = getDosePrecision();
        if (precision == 0.005f || precision == 0.001f || precision == 0.025f) {
            return 3;
        } else if (precision == 0.01f || precision == 0.05f) {
            return 2;
        } else {
            return 1;
        }
    }

    public static long getDeviceId() {
        // -1 is the "never stored" sentinel; any other stored value, including 0, is returned as
        // is.
        long deviceId = prefs.getLong("pref_device_id", -1);
        return deviceId != -1 ? deviceId : fallbackDeviceId;
    }

    public static void clearAutoSyncTimestamps(Context context, boolean clearGlobal) {
        // All edits go into one editor and are written by the single commitEdits at the end, so
        // the removals and the new zero values land together. Each per-user sync entry is first
        // removed and then written as 0, so it ends up present with value 0 rather than absent.
        TaggedHolder editor = PrefsHelper.edit(context);
        editor.removeKeyed(getCurrentUserId(), "AUTO_SYNC_ENTRIES_TIMESTAMP");
        editor.removeKeyed(getCurrentUserId(), "AUTO_SYNC_PHOTOS_TIMESTAMP");
        editor.removeKeyed(getCurrentUserId(), "AUTO_SYNC_FOOD_TIMESTAMP");
        editor.removePref("pref_timestamp");
        editor.removeKeyed(getCurrentUserId(), "prefile_timestamp");
        editor.putBooleanPref("AUTO_SYNC_MUST_COMMIT", false);
        editor.putLongKeyed(getCurrentUserId(), 0L, "AUTO_SYNC_ENTRIES_TIMESTAMP");
        editor.putLongKeyed(getCurrentUserId(), 0L, "AUTO_SYNC_PHOTOS_TIMESTAMP");
        editor.putLongKeyed(getCurrentUserId(), 0L, "AUTO_SYNC_FOOD_TIMESTAMP");
        // Only with clearGlobal are the global and per-user prefile timestamps written back as 0;
        // otherwise they stay removed.
        if (clearGlobal) {
            editor.putLongPref(0L, "pref_timestamp");
            editor.putLongKeyed(getCurrentUserId(), 0L, "prefile_timestamp");
        }
        editor.commitEdits();
    }

    public static void saveSyncTimestamps(UserProfile userProfile, Context context) {
        // Copies the four per-category sync timestamps from the server profile under that
        // profile's own user id. It also resets the global and prefile timestamps to 0, all in one
        // commit.
        TaggedHolder editor = PrefsHelper.edit(context);
        editor.putBooleanPref("AUTO_SYNC_MUST_COMMIT", false);
        editor.putLongKeyed(userProfile.getUserId(), userProfile.entries_sync_timestamp, "AUTO_SYNC_ENTRIES_TIMESTAMP");
        editor.putLongKeyed(userProfile.getUserId(), userProfile.photos_sync_timestamp, "AUTO_SYNC_PHOTOS_TIMESTAMP");
        editor.putLongKeyed(userProfile.getUserId(), userProfile.configuration_sync_timestamp, "AUTO_SYNC_CONFIGURATION_TIMESTAMP");
        editor.putLongKeyed(userProfile.getUserId(), userProfile.food_sync_timestamp, "AUTO_SYNC_FOOD_TIMESTAMP");
        editor.putLongPref(0L, "pref_timestamp");
        editor.putLongKeyed(userProfile.getUserId(), 0L, "prefile_timestamp");
        editor.commitEdits();
    }

    public static long getLastSyncTimestamp() {
        // 0 when the app has never synced, and also after clearAutoSyncTimestamps.
        return prefs.getLong("pref_timestamp", 0L);
    }

    public static long getPrefileTimestamp() {
        // The key is prefixed with the current user id, so each user keeps a separate value; 0
        // when absent.
        return prefs.getLong(getUserScopedKey("prefile_timestamp"), 0L);
    }

    public static void setPrefileTimestamp(long timestamp) {
        // Uses appContext, so initialize must have run. The value goes under the same user-scoped
        // key that getPrefileTimestamp reads.
        TaggedHolder editor = PrefsHelper.edit(appContext);
        editor.putLongPref(timestamp, getUserScopedKey("prefile_timestamp"));
        editor.commitEdits();
    }

    public static long getBirthdayMillis() {
        // Returns Long.MIN_VALUE when no birthday is stored; getAgeYears treats that as the unset
        // marker.
        return prefs.getLong("pref_birthday", Long.MIN_VALUE);
    }

    public static long getServerTimeMillis() {
        // Adds the stored server-minus-device offset to the device clock. With no offset stored,
        // the result equals System.currentTimeMillis().
        SharedPreferences dSharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        long serverTimeDelta = dSharedPref.getLong("" + "SERVER_TIME_DELTA", 0);
        long now = System.currentTimeMillis();
        return now + serverTimeDelta;
    }

    public static float getWeightKg() {
        // The stored weight is in the user's chosen unit: in imperial mode it is pounds and gets
        // converted, while in metric mode it is returned as is. An unset weight parses from "0"
        // and gives 0.
        float weight = AppUtils.parseLocalizedFloat(prefs.getString("pref_weight", "0"));
        return !isUnitsMetric() ? weight * KG_PER_LB : weight;
    }

    public static float getWeightLbs() {
        // Mirror of getWeightKg: metric values are divided by KG_PER_LB, so 68 kg gives about
        // 149.9 lbs.
        float weight = AppUtils.parseLocalizedFloat(prefs.getString("pref_weight", "0"));
        return isUnitsMetric() ? weight / KG_PER_LB : weight;
    }

    public static String getWeightUnit() {
        return isUnitsMetric() ? "kg" : "lbs";
    }

    public static float getHeightCm() {
        // In imperial mode the stored height is in inches, so 70 in × 2.54 = 177.8 cm. In metric
        // mode the stored value is returned unchanged.
        float heightCm = AppUtils.parseLocalizedFloat(prefs.getString("pref_height", "0"));
        String currentUnit = isUnitsMetric() ? "cm" : "in";

        return currentUnit.equalsIgnoreCase("in") ? heightCm * 2.54f : heightCm;
    }

    // Weight that gives the passed BMI at the stored height, in lbs when requested and units are imperial
    public static float calculateBmi(float bmi, boolean inUserUnits) {
        // Solves BMI = kg / m² for kg. Example: 175 cm becomes 1.75 m, and BMI 25 gives 1.75 ×
        // 1.75 × 25 ≈ 76.56 kg. When inUserUnits is true and units are imperial, that becomes ≈
        // 168.8 lbs.
        float heightInCm = getHeightCm();
        // With no stored height there is no answer, so 0 is returned.
        if (heightInCm == 0) {
            return 0;
        }
        float heightInM = heightInCm / 100;
        float weight = heightInM * heightInM * bmi;
        if (inUserUnits && !isUnitsMetric()) {
            weight /= KG_PER_LB;
        }
        return weight;
    }


    public static String getFullName() {

        // When both names are unset, the result is a single space.
        return "" + prefs.getString("pref_first_name", "") + " " + prefs.getString("pref_last_name", "");
    }

    public static String getUnitLabelForCount(float quantity) {
        // Only exactly 1 takes the singular string; 0, 0.5 and 2 all take the plural.
        return quantity == 1 ? resources.getString(R.string.unit) : resources.getString(R.string.units);
    }

    public static float getTooLowGlucose() {
        // -1 marks an unset threshold; the low, target, high and too-high getters follow the same
        // convention.
        String val = prefs.getString("pref_glucose_too_low", "");
        return val.isEmpty() ? -1 : AppUtils.parseLocalizedFloat(val);
    }

    public static float getTooLowGlucoseMmol() {
        // In mg/dL mode the value is converted, so 54 / 18.018 ≈ 3.0 mmol/L; in mmol/L mode it is
        // returned unchanged. An unset value in mg/dL mode comes back as -1 / 18.018 ≈ -0.0555
        // rather than -1.
        boolean isMgDl = isGlucoseUnitMgDl();
        return isMgDl ? getTooLowGlucose() / MG_DL_PER_MMOL_L : getTooLowGlucose();
    }

    public static float getLowGlucoseMmol() {
        // Applies the same conversion as getTooLowGlucoseMmol to the low threshold.
        boolean isMgDl = isGlucoseUnitMgDl();
        return isMgDl ? getLowGlucose() / MG_DL_PER_MMOL_L : getLowGlucose();
    }

    public static float getLowGlucose() {
        String val = prefs.getString("pref_glucose_low", "");
        return val.isEmpty() ? -1 : AppUtils.parseLocalizedFloat(val);
    }

    public static float getTargetGlucose() {
        // isProfileIncomplete relies on the -1 returned here for an empty target.
        String targetGlucose = prefs.getString("pref_glucose_target", "");
        return targetGlucose.isEmpty() ? -1 : AppUtils.parseLocalizedFloat(targetGlucose);
    }

    public static float getTargetGlucoseMmol() {
        // Converts the target; for example 100 mg/dL / 18.018 ≈ 5.55 mmol/L.
        boolean isMgDl = isGlucoseUnitMgDl();
        return isMgDl ? getTargetGlucose() / MG_DL_PER_MMOL_L : getTargetGlucose();
    }

    public static float getHighGlucose() {
        String val = prefs.getString("pref_glucose_hi", "");
        return val.isEmpty() ? -1 : AppUtils.parseLocalizedFloat(val);
    }

    public static String getMedicationName(int which, boolean isMedication1) {
        // The range check on which comes first, so any index at or past the array length gives the
        // generic other-pill label. -1 means no medication was chosen. 0 means the user's own name
        // for medication slot 1 or 2, falling back to a default string.
        String[] medsNames = resources.getStringArray(R.array.med_names_short);

        if (which >= medsNames.length) {
            return resources.getString(R.string.other_pill);
        }

        if (which == -1) {
            return resources.getString(R.string.unknown_medication);
        } else if (which == 0) {
            return prefs.getString(isMedication1 ? "pref_medication_1_other_name" : "pref_medication_2_other_name", resources.getString(R.string.medication_other_default));
        } else {
            return medsNames[which];
        }

    }

    public static ActionProfile getActionProfile(int index) {
        return (ActionProfile) InsulinCatalog.profilesById.get(index);
    }

    public static float getHighGlucoseForMeal(int category) {
        // after breakfast, lunch or dinner
        boolean isAfterMeal = (category == 2 || category == 4 || category == 6);

        // Categories 2, 4 and 6 are the after-meal results of getMealTimeCategory. For those, a
        // non-empty after-meal limit replaces the general high limit. Otherwise, and for any other
        // category, the general value (possibly -1) is returned.
        float glucose = getHighGlucose();
        if (isAfterMeal) {
            String aMealValue = prefs.getString("pref_glucose_hi_after_meal", "");

            if (!aMealValue.isEmpty()) {
                return AppUtils.parseLocalizedFloat(aMealValue);
            }
        }
        return glucose;
    }

    public static float getLowGlucoseForMealMmol(int category) {
        // Converts with the same rule as the other mmol getters; an after-lunch low of 90 mg/dL
        // gives about 5.0 mmol/L.
        boolean isMgDl = isGlucoseUnitMgDl();
        return isMgDl ? getLowGlucoseForMeal(category) / MG_DL_PER_MMOL_L : getLowGlucoseForMeal(category);
    }

    public static float getLowGlucoseForMeal(int category) {
        // after breakfast, lunch or dinner
        boolean isAfterMeal = (category == 2 || category == 4 || category == 6);
        // Same selection as getHighGlucoseForMeal, using the after-meal low value.
        float glucose = getLowGlucose();
        if (isAfterMeal) {
            String aMealValue = prefs.getString("pref_glucose_low_after_meal", "");

            if (!aMealValue.isEmpty()) {
                return AppUtils.parseLocalizedFloat(aMealValue);
            }
        }
        return glucose;
    }

    public static float getHighGlucoseForMealMmol(int category) {
        // Example: category 4 with an after-meal high of 180 mg/dL gives 180 / 18.018 ≈ 9.99
        // mmol/L.
        boolean isMgDl = isGlucoseUnitMgDl();
        return isMgDl ? getHighGlucoseForMeal(category) / MG_DL_PER_MMOL_L : getHighGlucoseForMeal(category);
    }

    public static float getTooHighGlucoseMmol() {
        boolean isMgDl = isGlucoseUnitMgDl();
        return isMgDl ? getTooHighGlucose() / MG_DL_PER_MMOL_L : getTooHighGlucose();
    }

    public static float getHighGlucoseMmol() {
        boolean isMgDl = isGlucoseUnitMgDl();
        return isMgDl ? getHighGlucose() / MG_DL_PER_MMOL_L : getHighGlucose();
    }

    public static float getTooHighGlucose() {
        String val = prefs.getString("pref_glucose_too_hi", "");

        return val.isEmpty() ? -1 : AppUtils.parseLocalizedFloat(val);
    }

    public static float getTooHighGlucoseForMeal(int category) {
        // after breakfast, lunch or dinner
        boolean isAfterMeal = (category == 2 || category == 4 || category == 6);
        // Same after-meal rule for the too-high limit: category 2, 4 or 6 uses the stored
        // after-meal value when one exists.
        float glucose = getTooHighGlucose();
        if (isAfterMeal) {
            String aMealValue = prefs.getString("pref_glucose_too_hi_after_meal", "");
            if (!aMealValue.isEmpty()) {
                return AppUtils.parseLocalizedFloat(aMealValue);
            }
        }
        return glucose;
    }

    public static String getTimeFormatPattern(Context context) {
        // "hh:mm a" is a 12-hour clock with an AM/PM marker, so 14:05 shows as 02:05 PM.
        return is24HourFormat(context) ? "HH:mm" : "hh:mm a";
    }

    public static String[] getMedicationNames(boolean isFirstMedication, boolean needOthers) {
        // Without needOthers the first entry is dropped, so the list starts at index 1 of the
        // resource array. Either way, the last entry is overwritten with the user's custom name
        // for that medication slot, or with the generic "other" string when none is stored.
        String[] medNames = resources.getStringArray(isFirstMedication ? R.array.med_names_1 : R.array.med_names_2);
        if (!needOthers) {
            medNames = Arrays.copyOfRange(medNames, 1, medNames.length);
        }

        String otherPillName = prefs.getString(isFirstMedication ? "pref_medication_1_other_name" : "pref_medication_2_other_name", resources.getString(R.string.other));

        medNames[medNames.length - 1] = otherPillName;

        return medNames;
    }

    public static String[] getPumpBrandModels(Context c) {
        int listIndex;
        // With the MDI therapy default, the first model list is used. Otherwise the stored brand
        // (default "OTHER") is looked up in the short brand list, and its position picks the model
        // list.
        String pillPreferences = prefs.getString("pref_therapy", "MDI");
        if (!pillPreferences.equals("MDI")) {
            listIndex = AppUtils.findStringIndex(c, R.array.pump_brands_short, prefs.getString("pref_pump_brand", "OTHER"));
        } else {
            listIndex = 0;
        }

        // Each model-list entry holds one brand's models joined by '|', so "A|B|C" becomes three
        // models. The backslashes escape '|' for the regex split.
        return  resources.getStringArray(R.array.pref_pump_brand_models)[listIndex].split("\\|");
    }

    public static int getMedication1Id() {
        // The value is stored as a string. A non-numeric value leaves the result at 0, the same as
        // the custom-medication choice.
        String sMedication = prefs.getString("pref_medication_1", "0");
        int iMedication = 0;
        try {
            iMedication = Integer.parseInt(sMedication);
        } catch (NumberFormatException e) {
            e.getMessage();
        }
        return iMedication;
    }

    public static String getMedication1Name() {
        int medication = 0;
        try {
            // 0 selects the stored custom name, falling back to the default label. Any other id
            // goes through getMedicationName with the medication-1 flag.
            medication = Integer.parseInt(prefs.getString("pref_medication_1", "0"));
        } catch (NumberFormatException e) {
            e.getMessage();
        }
        return medication == 0 ? prefs.getString("pref_medication_1_other_name", resources.getString(R.string.medication_other_default)) : getMedicationName(medication, true);
    }

    public static int getMedication2Id() {
        // Same parsing as getMedication1Id, for the second medication slot.
        String sMedication = prefs.getString("pref_medication_2", "0");
        int iMedication = 0;
        try {
            iMedication = Integer.parseInt(sMedication);
        } catch (NumberFormatException e) {
            e.getMessage();
        }
        return iMedication;
    }

    public static String getMedication2Name() {
        int medication = 0;
        try {
            // Same as getMedication1Name, using the medication-2 keys.
            medication = Integer.parseInt(prefs.getString("pref_medication_2", "0"));
        } catch (NumberFormatException e) {
            e.getMessage();
        }
        return medication == 0 ? prefs.getString("pref_medication_2_other_name", resources.getString(R.string.medication_other_default)) : getMedicationName(medication, false);
    }

    public static int getEdamamQuota() {
        // Reads a separate plan-features preference file rather than prefs; returns 1 when the
        // value was never stored.
        SharedPreferences edamamPref = appContext.getSharedPreferences("PLAN_FEATURES_PREFS", 0);
        return edamamPref.getInt("" + "EDAMAM", 1);
    }

    public static boolean isNightscoutEnabled() {
        // A per-user setting stored under the user-scoped key; false when absent.
        return prefs.getBoolean(getUserScopedKey("PREF_USE_NIGHTSCOUT"), false);
    }

    public static String getDateFormat() {
        // The default follows the device locale: exactly Locale.US gives month first, and any
        // other locale gives day first. A stored format always wins.
        String systemDefaultDateFormat = Locale.US.equals(Locale.getDefault()) ? "MM/dd/yyyy" : "dd/MM/yyyy";
        return prefs.getString("pref_date_format", systemDefaultDateFormat);
    }

    public static String getFormattedUnitLabel(String unit, float quantity) {
        // The unit's position in the short insulin-unit array picks the plural resource, and a
        // unit outside positions 0 to 7 gives an empty string. The quantity is truncated to int
        // for plural selection, so 1.5 selects the form for 1.
        switch (AppUtils.findStringIndexInArray(resources, R.array.pref_insulin_units_short, unit)) {
            case 0:
                return resources.getQuantityString(R.plurals.drops, (int) quantity);
            case 1:
                return resources.getQuantityString(R.plurals.clicks, (int) quantity);
            case 2:
                return resources.getQuantityString(R.plurals.exchanges, (int) quantity);
            case 3:
                return resources.getQuantityString(R.plurals.servings, (int) quantity);
            case 4:
                return resources.getQuantityString(R.plurals.carbs, (int) quantity);
            case 5:
                return resources.getQuantityString(R.plurals.bu, (int) quantity);
            case 6:
                return resources.getQuantityString(R.plurals.pills, (int) quantity);
            case 7:
                return resources.getQuantityString(R.plurals.patches, (int) quantity);
            default:
                return "";
        }
    }

    public static String getCarbohydratesUnit() {
        return prefs.getString("pref_carbohydrates_unit", "GRAMS");
    }

    public static String getCarbsUnitShort(boolean forced) {
        // The flag is inverted before it is passed on. So getCarbsUnitShort(true) yields the gram
        // form such as "12g", and false yields the localized name.
        return getCarbsUnitLabel(!forced, false);
    }

    public static String getCholesterolUnit() {
        String glucoseUnit = getGlucoseUnit();
        // Cholesterol and ketone units default to the glucose unit when they are not set on their
        // own.
        return prefs.getString("pref_cholesterol_unit", glucoseUnit);
    }

    public static String getKetonesUnit() {
        String glucoseUnit = getGlucoseUnit();
        return prefs.getString("pref_ketones_unit", glucoseUnit);
    }

    public static boolean isUseFendaria() {
        return prefs.getBoolean("pref_use_fendaria", false);
    }

    public static String getHba1cUnitLabel() {
        // The mmol/mol label carries a leading space and the percent sign does not, so callers can
        // append either one directly after a number.
        return getHba1cUnit().equals("percent") ? "%" : " mmol/mol";
    }

    public static String getHba1cUnit() {
        return prefs.getString("pref_hba1c_unit", "percent");

    }

    public static float toHba1cMmol(float hba1c) {
        // When the stored unit is percent, the value is returned unchanged. Otherwise it is
        // converted and rounded: 7.0 gives (7.0 − 2.15) × 10.929 ≈ 53.0, rounded to 53. A zero
        // input stays 0.
        return getHba1cUnit().equals("percent") ? hba1c : Math.round(hba1c != 0 ? (hba1c - (float) 2.15) * (float) 10.929 : 0);
    }

    public static String getGlucoseUnit() {
        // Defaults to mmol/L when no unit is stored.
        return prefs.getString("pref_glucose_unit", "mmol/L");
    }

    public static String getCarbsUnitLabel(boolean forced, boolean includeGrams) {
        // forced chooses the localized name and includeGrams appends the grams per unit; without
        // forced, only the grams per unit are returned. Example: for "EXCH15", (true, true) gives
        // the exchange name plus " (15g)", and (false, any) gives "15g". Plain grams give the
        // carbs name or "g".
        String value = getCarbohydratesUnit();

        if (value.equals("BU")) {
            return forced ? resources.getString(R.string.carbs_short) + (includeGrams ? " (12g)" : "") : "12g";
        } else if (value.equals("EXCH10")) {
            return forced ? resources.getString(R.string.exch_1_0) + (includeGrams ? " (10g)" : "") : "10g";
        } else if (value.equals("EXCH15")) {
            return forced ? resources.getString(R.string.exch_1_5) + (includeGrams ? " (15g)" : "") : "15g";
        } else {
            return forced ? resources.getString(R.string.carbs) : "g";
        }

    }

    public static int getCarbUnitSize() {

        // Grams in one carb unit: 12 for BU, 10 or 15 for the exchange units, and 1 for grams or
        // any unknown value. Multiplying a count by this gives grams, e.g. 3 BU × 12 = 36 g.
        String carbUnits = getCarbohydratesUnit();
        if (carbUnits.equals("BU")) {
            return 12;
        } else if (carbUnits.equals("EXCH10")) {
            return 10;
        } else if (carbUnits.equals("EXCH15")) {
            return 15;
        } else {
            return 1;
        }
    }

    public static boolean isGlucoseUnitMgDl() {
        // An exact, case-sensitive match against "mg/dL"; anything else counts as mmol/L.
        return getGlucoseUnit().equals("mg/dL");
    }

    public static boolean isHba1cPercent() {
        return getHba1cUnit().equals("percent");
    }

    public static boolean isCholesterolMgDl() {
        return getCholesterolUnit().equals("mg/dL");
    }

    public static boolean isKetonesMgDl() {
        return getKetonesUnit().equals("mg/dL");
    }

    public static boolean isUnitsMetric() {
        // The match is case-insensitive. The default "KMS" means metric, so only a stored value
        // other than KMS selects imperial units.
        return prefs.getString("pref_units", "KMS").equalsIgnoreCase("KMS");
    }

    public static boolean isDarkModeEnabled() {
        return prefs.getBoolean("pref_activate_dark_mode", false);
    }

    public static boolean isTherapyPump() {
        // Therapy is stored as one string, so pump, pills and the MDI default exclude each other.
        return prefs.getString("pref_therapy", "MDI").equals("PUMP");
    }

    // Therapy
    public static boolean isTherapyPills() {
        return prefs.getString("pref_therapy", "MDI").equals("PILLS");
    }

    public static String getUserExternalCode() {
        SharedPreferences dSharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Read from the default shared preferences of appContext, the same file that prefs uses
        // after initialize.
        return dSharedPref.getString("" + "PREF_USER_EXTERNAL_CODE", "");
    }

    public static String getUserCountry() {
        SharedPreferences dSharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        return dSharedPref.getString("" + "PREF_USER_COUNTRY", "");
    }

    public static boolean isNiproDevice() {
        // The external code is empty when none is stored, and then the prefix check is false.
        return getUserExternalCode().startsWith("NIPRO");
    }

    public static String getCloudMessagingToken() {
        SharedPreferences messagingPrefs = appContext.getSharedPreferences("CLOUD_MESSAGING_PREFS", Context.MODE_PRIVATE);
        // The messaging token lives in its own preference file; returns an empty string when none
        // is stored.
        return messagingPrefs.getString("" + "TOKEN", "");
    }

    public static boolean isLibreNfcAvailable() {
        // The Fendaria flag also turns this on, without any saved reader.
        if (prefs.getBoolean("PREF_ENABLE_LIBRE_NFC", false)
                || isUseFendaria()) {
            return true;
        }
        // Scans the devices saved by the BLE service starter and returns on the first match; with
        // no saved devices the result is false.
        for (BLEDevice device : BleServiceStarter.getSavedDevices(appContext)) {
            // device type 2 is a Libre reader
            if (device.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBolusAdvisorEnabled() {
        SharedPreferences dSharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Defaults to true when never stored. An external code with the checked prefix turns it on
        // regardless of the stored value.
        return (dSharedPref.getBoolean("" + "isBolusAdvisorEnabled", true)) || isNiproDevice();
    }

    public static boolean isIncludeSensorData() {
        return prefs.getBoolean("pref_include_sensor_data", false);
    }

    public static boolean isInAustralia() {
        SharedPreferences dSharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        return dSharedPref.getBoolean("" + "is_in_Australia", false);
    }

    public static boolean isCalcActiveInsulin() {
        // On unless the user has turned it off.
        return prefs.getBoolean("pref_calc_active_insulin", true);
    }

    public static int getPrimaryIndexAt(int position) {
        // Maps a position in primaryKeys to the position of the same name in the sorted
        // secondaryKeys. Example: primary ["Run", "Bike", "Swim"] sorts to ["Bike", "Run",
        // "Swim"], so getPrimaryIndexAt(0) is 1. Needs initialize; an out-of-range position
        // throws.
        return (Integer) primaryIndexes.get(primaryKeys[position]);
    }

    public static int getSecondaryIndexAt(int position) {
        // The reverse mapping: with the example above, getSecondaryIndexAt(0) looks up "Bike" and
        // returns its primary position, 1.
        return (Integer) secondaryIndexes.get(secondaryKeys[position]);
    }

    public static boolean isFeatureFlagEnabled() {
        // Constructs an ApiClient with appContext before reading its static loggedIn flag; that
        // flag is the returned value.
        new ApiClient(appContext);
        return ApiClient.loggedIn;
    }

    public static int getMealTimeCategory(long timestamp, boolean considerDefault) {
        // When considerDefault is set, a stored default category other than "AUTO" is returned at
        // once. It must parse as an integer, or parseInt throws.
        if (considerDefault) {
            String cat = prefs.getString("pref_default_category", "AUTO");
            int selectedCat = cat.equals("AUTO") ? -1 : Integer.parseInt(cat);
            if (selectedCat != -1) {
                return selectedCat;
            }
        }

        // user can customize meal times
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // Minutes since local midnight of the reading, so 07:30 gives 450.
        int glucoseTakenTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        // meal times are read as UTC times of day

        // breakfast
        Calendar breakfastCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Meal start and end times are stored as millisecond values, and only their UTC hour and
        // minute are used, so the date part is ignored. Unset times read as 0, that is 00:00.
        breakfastCal.setTimeInMillis(PreferenceHelper.getBreakfastTime());
        int col1Time = breakfastCal.get(Calendar.HOUR_OF_DAY) * 60 + breakfastCal.get(Calendar.MINUTE);
        breakfastCal.setTimeInMillis(PreferenceHelper.prefs.getLong("pref_breakfast_end_time", 0));
        int col2Time = breakfastCal.get(Calendar.HOUR_OF_DAY) * 60 + breakfastCal.get(Calendar.MINUTE);

        // lunch
        Calendar lunchCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        lunchCal.setTimeInMillis(PreferenceHelper.getLunchTime());
        int col3Time = lunchCal.get(Calendar.HOUR_OF_DAY) * 60 + lunchCal.get(Calendar.MINUTE);
        lunchCal.setTimeInMillis(PreferenceHelper.prefs.getLong("pref_lunch_end_time", 0));
        int col4Time = lunchCal.get(Calendar.HOUR_OF_DAY) * 60 + lunchCal.get(Calendar.MINUTE);

        // dinner
        Calendar dinnerCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dinnerCal.setTimeInMillis(PreferenceHelper.getDinnerTime());
        int col5Time = dinnerCal.get(Calendar.HOUR_OF_DAY) * 60 + dinnerCal.get(Calendar.MINUTE);
        dinnerCal.setTimeInMillis(PreferenceHelper.prefs.getLong("pref_dinner_end_time", 0));
        int col6Time = dinnerCal.get(Calendar.HOUR_OF_DAY) * 60 + dinnerCal.get(Calendar.MINUTE);

        // The branches run in order and the first match wins, so a reading that fits two windows
        // gets the earlier one. Example with breakfast 08:00–09:00 (480–540): a reading at 07:30
        // (450) is 30 minutes before the start and gives 1. A reading at 08:30 gives 11, and 10:30
        // (630) is 90 minutes past the end and gives 2. A reading at 11:30 is 150 minutes past, so
        // it moves on to the lunch checks.
        if (glucoseTakenTime < col1Time && (col1Time - glucoseTakenTime) <= 60) {
            return 1; // before breakfast
        } else if (glucoseTakenTime >= col1Time &&
                glucoseTakenTime <= col2Time) {
            return 11; // breakfast
        } else if (glucoseTakenTime > col2Time && (glucoseTakenTime - col2Time) <= 120) {
            return 2; // after breakfast
        } else if (glucoseTakenTime < col3Time && (col3Time - glucoseTakenTime) <= 60) {
            return 3; // before lunch
        } else if (glucoseTakenTime >= col3Time &&
                glucoseTakenTime <= col4Time) {
            return 12; // lunch
        } else if (glucoseTakenTime > col4Time && (glucoseTakenTime - col4Time) <= 120) {
            return 4; // after lunch
        } else if (glucoseTakenTime < col5Time && (col5Time - glucoseTakenTime) <= 60) {
            return 5; // before dinner
        } else if (glucoseTakenTime >= col5Time &&
                glucoseTakenTime <= col6Time) {
            return 13; // dinner
        } else if (glucoseTakenTime >= col6Time && (glucoseTakenTime - col6Time) <= 120) {
            return 6; // after dinner
        } else if (glucoseTakenTime >= 21 * 60) {
            // Outside all meal windows, 21:00 (1260 minutes) or later counts as before sleep, a
            // time before 07:00 (420) as after sleep, and anything else as other.
            return 10; // before sleep
        } else if (glucoseTakenTime < 7 * 60) {
            return 7; // after sleep
        } else {
            return 8; // other
        }
    }

    public static String getRegionSpecificLabel(Context context, String labelRegion) {
        // Only "IE" has its own hint; null, "GB" and every other code give the general hint.
        if (labelRegion == null) {
            return context.getString(R.string.pref_units_hint);
        }
        switch (labelRegion) {
            case "IE":
                return context.getString(R.string.pref_units_hint_ie);
            case "GB":
                return context.getString(R.string.pref_units_hint);
        }
        return context.getString(R.string.pref_units_hint);
    }

    public static String getSimOrNetworkCountry(Context context) {
        try {
            // Sources are tried in order: SIM country, then the locale country for CDMA phones,
            // then the network country. Two-letter codes are upper-cased. Null is returned when
            // none applies or any exception is thrown.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toUpperCase(Locale.US);   // SIM country code available
            } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                return context.getResources().getConfiguration().locale.getCountry(); // phone is CDMA (country from locale)
            } else {
                String networkCountry = tm.getNetworkCountryIso(); // phone is GSM (country from network provider)
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static boolean is24HourFormat(Context context) {
        // The system 24-hour setting is only the default; a stored preference overrides it.
        boolean eight24 = DateFormat.is24HourFormat(context);
        SharedPreferences dSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return dSharedPref.getBoolean("pref_is24time_format", eight24);
    }

    public static void loadRingtones(Context context, ArrayList<String> titles, ArrayList<Uri> uris) {
        try {

            // The default alarm sound comes first in the lists when it resolves. Its title is cut
            // at the first " (", so "Beep (Default)" becomes "Beep".
            Uri defaultRingtoneUri = Uri.parse("content://settings/system/alarm_alert");

            Ringtone defaultRingtone = RingtoneManager.getRingtone(context, defaultRingtoneUri);
            if (defaultRingtone != null) {
                String defaultTitle = defaultRingtone.getTitle(context);
                int index = defaultTitle.indexOf(" (");
                if (index != -1) {
                    defaultTitle = defaultTitle.substring(0, index);
                }
                uris.add(defaultRingtoneUri);
                titles.add(defaultTitle);
            }
        } catch (Exception anyEx) {
            Log.getStackTraceString(anyEx);
        }

        // try other ones
        try {
            // Next, alarm sounds from the ringtone manager cursor are appended, each URI at the
            // same index as its title. Each block catches its own exceptions, so a failure in one
            // does not stop the other.
            RingtoneManager manager = new RingtoneManager(context);
            manager.setType(RingtoneManager.TYPE_ALARM);
            Cursor cursor = manager.getCursor();
            if (cursor.getCount() > 0 || cursor.moveToFirst()) {
                while (!cursor.isAfterLast() && cursor.moveToNext()) {
                    int currentPosition = cursor.getPosition();
                    String currentTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    uris.add(manager.getRingtoneUri(currentPosition));

                    titles.add(currentTitle);
                }
            }
        } catch (Exception anyEx) {
            Log.getStackTraceString(anyEx);
        }
    }

    public static String getUserScopedKey(String key) {
        // Example: user 42 and key "prefile_timestamp" give "42_prefile_timestamp".
        int userId = getCurrentUserId();
        return userId + "_" + key;
    }

    public static long getLunchTime() {

        // A millisecond value whose UTC time of day getMealTimeCategory uses; 0 when unset.
        return prefs.getLong("pref_lunch_time", 0);
    }

    public static long getBreakfastTime() {

        return prefs.getLong("pref_breakfast_time", 0);
    }

    public static long getDinnerTime() {

        return prefs.getLong("pref_dinner_time", 0);
    }

    public static String getRangeLabel(int color) {
        // Thresholds are checked in ascending order, and the first bound above the value picks the
        // label. So 30 gives orange-red, 1050 gives dark cyan, and anything from 1118 up gives
        // indigo.
        if (color < 14) {
            return resources.getString(R.string.color_magenta);
        } else if (color < 26) {
            return resources.getString(R.string.color_darkred);
        } else if (color < 40) {
            return resources.getString(R.string.color_orangered);
        } else if (color < 52) {
            return resources.getString(R.string.color_darkorange);
        } else if (color < 66) {
            return resources.getString(R.string.color_gold);
        } else if (color < 77) {
            return resources.getString(R.string.color_goldenrod);
        } else if (color < 93) {
            return resources.getString(R.string.color_darkkhaki);
        } else if (color < 1000) {
            return resources.getString(R.string.color_darkgreen);
        } else if (color < 1023) {
            return resources.getString(R.string.color_olivedrab);
        } else if (color < 1046) {
            return resources.getString(R.string.color_olive);
        } else if (color < 1056) {
            return resources.getString(R.string.color_darkcyan);
        } else if (color < 1066) {
            return resources.getString(R.string.color_slategray);
        } else if (color < 1086) {
            return resources.getString(R.string.color_cornflowerblue);
        } else if (color < 1106) {
            return resources.getString(R.string.color_blue);
        } else if (color < 1118) {
            return resources.getString(R.string.color_royalblue);
        } else {
            return resources.getString(R.string.color_indigo);
        }
    }

    public static String getGlucoseScoreLabel(float score, boolean isForGraph) {
        // Bands run from (0.1, 0.6) as the lowest positive band up to 12 or more as the top. A
        // score of 0.1 or less, including negatives, falls to the last branch. Example: 3.0 gives
        // "++" for graphs and "2+" otherwise.
        if (score > 0.1F && score < 0.6) {
            return isForGraph ? "-/+" : "0+";
        } else if (score >= 0.6F && score < 2.5) {
            return isForGraph ? "+" : "1+";
        } else if (score >= 2.5F && score < 6.0F) {
            return isForGraph ? "++" : "2+";
        } else if (score >= 6.0F && score < 12.0F) {
            return isForGraph ? "+++" : "3+";
        } else if (score >= 12.0F) {
            return isForGraph ? "++++" : "4+";
        } else {
            return isForGraph ? "-" : "0-";
        }
    }

    public static String getLanguage2() {

        // The stored language wins; otherwise the device locale's language code is returned.
        return prefs.getString("pref_language", Locale.getDefault().getLanguage());
    }

    public static int getCurrentUserId() {
        // Reads the id from the connection preference file; when it is absent, the id cached by
        // CredentialsManager is the default.
        return appContext.getSharedPreferences("CONNECTION_PREFERENCES", Context.MODE_PRIVATE)
                .getInt("PREF_CURRENT_USER_ID", CredentialsManager.cachedUserId);
    }

    public static boolean isNetworkConnected(Context context) {
        // True only for mobile or Wi-Fi. Other connected types, such as Ethernet, map to -1 and
        // count as not connected.
        return (getNetworkType(context) != -1);
    }

    // 0 = mobile, 1 = wifi, -1 = not connected or other
    public static int getNetworkType(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that is treated like a
        // disconnected network.
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            switch (activeInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    return 0;
                case ConnectivityManager.TYPE_WIFI:
                    return 1;
                default:
                    return -1;
            }
        } else {
            return -1;
        }
    }

    public static int getInsulinActivityDuration() {

        // Defaults to "180" when unset; a stored value that is not an integer makes parseInt
        // throw.
        String curDurationTime = prefs.getString("pref_insulin_activity_duration", "180");
        return Integer.parseInt(curDurationTime);
    }

    public static float getFontScale() {
        // Unknown values give 1.0, so NORMAL is already scaled up to 1.2.
        String fontSize = prefs.getString("pref_font_size", "NORMAL");
        if (fontSize.equalsIgnoreCase("NORMAL")) {
            return 1.2f;
        } else if (fontSize.equalsIgnoreCase("LARGE")) {
            return 1.4f;
        } else if (fontSize.equalsIgnoreCase("EXTRA_LARGE")) {
            return 1.6f;
        } else {
            return 1f;
        }
    }

    public static float getDosePrecision() {
        // Maps the stored key to the dose step; the default key and any unknown key give 1.
        // getDosePrecisionDigits derives its decimal places from this value.
        String dosePrecision = prefs.getString("pref_dose_precision", "DOSE_PRECISION_1");
        if (dosePrecision.equals("DOSE_PRECISION_0_025")) {
            return 0.025f;
        } else if (dosePrecision.equals("DOSE_PRECISION_0_005")) {
            return 0.005f;
        } else if (dosePrecision.equals("DOSE_PRECISION_0_001")) {
            return 0.001f;
        } else if (dosePrecision.equals("DOSE_PRECISION_0_01")) {
            return 0.01f;
        } else if (dosePrecision.equals("DOSE_PRECISION_0_05")) {
            return 0.05f;
        } else if (dosePrecision.equals("DOSE_PRECISION_0_1")) {
            return 0.1f;
        } else if (dosePrecision.equals("DOSE_PRECISION_0_5")) {
            return 0.5f;
        } else if (dosePrecision.equals("DOSE_PRECISION_2")) {
            return 2f;
        } else {
            return 1f;
        }
    }

    // only the first call initializes; later calls return immediately
    public static synchronized void initialize(Context context, boolean syncIndexedInfo) {
        // The method is synchronized and checks appContext first, so concurrent first calls run
        // the setup only once.
        if ((appContext != null)) {
            return; // already inited
        }

        // Order matters here: context and resources must be set before the resource arrays and
        // loadRingtones below read them.
        appContext = context.getApplicationContext();
        resources = appContext.getResources();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote config gets default settings and its defaults from the XML resource. Both calls
        // are asynchronous and are not awaited here.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.getBoolean("UPGRADED", false);
        // This ANDROID_ID string is hashed into fallbackDeviceId.
        String android_id = Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        fallbackDeviceId = android_id.hashCode();


        // The last entry of getExternalFilesDirs is used for backups when it is not null; the
        // primary volume is listed first. The folder is created if it is missing.
        File backupDirs[] = ContextCompat.getExternalFilesDirs(appContext, "Backup");
        if (backupDirs != null && backupDirs[backupDirs.length - 1] != null)
            backupDir = backupDirs[backupDirs.length - 1].getPath();
        File backupDirFile = new File(backupDir);
        if (!backupDirFile.exists())
            backupDirFile.mkdirs();


        // Temp goes under the first (primary) external files directory, or under the default path
        // when that is unavailable. The absolute path is then stored back into tempDir.
        File tempdirs[] = ContextCompat.getExternalFilesDirs(appContext, null);
        File tempDirFile;
        if (tempdirs != null && tempdirs[0] != null) {
            tempDirFile = new File(tempdirs[0].getPath(), "Temp");
        } else {
            tempDirFile = new File(tempDir);
        }

        if (!tempDirFile.exists()) {
            tempDirFile.mkdirs();
        }

        tempDir = tempDirFile.getAbsolutePath();

        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            ContextCompat.getExternalFilesDirs(appContext, null);
        }

        // The three rate-unit arrays are read in parallel by index, so labels and values must be
        // at least as long as keys.
        String[] keys = resources.getStringArray(R.array.pref_rate_units_short);
        String[] labels = resources.getStringArray(R.array.pref_rate_units_labels);
        String[] values = resources.getStringArray(R.array.pref_rate_units);

        for (int i = 0; i < keys.length; i++) {
            labelsByKey.put(keys[i], labels[i]);
            valuesByKey.put(keys[i], values[i]);
        }

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        // Ringtones are gathered into lists first and then copied into the two parallel arrays.
        loadRingtones(appContext, titles, uris);
        ringtoneTitles = titles.toArray(new String[titles.size()]);
        ringtoneUris = uris.toArray(new Uri[uris.size()]);

        // Exercise types: primaryKeys in stored order, secondaryKeys sorted as the pickers show
        // them; each index map leads from a name to its position in the other order.
        primaryKeys = resources.getStringArray(R.array.activity_exercise_entries);
        // Cloning keeps primaryKeys in resource order while the copy is sorted.
        secondaryKeys = primaryKeys.clone();
        Arrays.sort(secondaryKeys);
        for (int i = 0; i < primaryKeys.length; i++) {
            // Each name's position in the other array is found by linear search, so building both
            // maps takes time quadratic in the number of exercise types. A duplicate name maps to
            // its first occurrence.
            primaryIndexes.put(primaryKeys[i], Arrays.asList(secondaryKeys).indexOf(primaryKeys[i]));
            secondaryIndexes.put(secondaryKeys[i], Arrays.asList(primaryKeys).indexOf(secondaryKeys[i]));
        }

        // getCarbRatioAt, getCorrectionFactorAt and isProfileIncomplete read time-of-day profiles
        // through BasalRateUtils, which is set up here with appContext.
        BasalRateUtils.init(appContext);

        // Load categories
        if (syncIndexedInfo) {
            // Categories reload only when syncIndexedInfo is set. Since later calls return early,
            // only the first call's flag counts.
            CategoryCache.reload(appContext);
        }

    }

    public static boolean isDropboxEnabled() {
        return prefs.getBoolean("pref_use_dropbox", false);
    }

    public static boolean isGoogleDriveEnabled() {
        return prefs.getBoolean("pref_use_gdrive", false);
    }

    public static boolean isGoogleFitEnabled() {
        return prefs.getBoolean("pref_use_google_fit", false);
    }

    /** Auto sync needs a backup target: Dropbox or Google Drive. */
    public static boolean isAutoSyncAllowed() {
        return isDropboxEnabled() || isGoogleDriveEnabled();
    }

    public static boolean isDualWaveEnabled() {
        return prefs.getBoolean("pref_calc_dualwave", false);
    }

    /** The factor that turns BMR into the daily energy of physical activity; 0.2 when unset. */
    public static float getActivityFactor() {
        return AppUtils.parseLocalizedFloat(prefs.getString("pref_activity_factor", "0.2"));
    }

    /** The diabetes type stored with the user profile; 0 when unknown. */
    public static int getDiabetesType() {
        return prefs.getInt("PREF_USER_DIABETES_TYPE", 0);
    }

    /** The carb ratio of the time-of-day profile at that time; -1 when the profile has none. */
    public static float getCarbRatioAt(long time) {
        float value = BasalRateUtils.getValueAt(time, "pref_carbohydrates_ratios");
        // A profile value of 0 is reported as -1, matching the unset marker of the glucose
        // thresholds; a ratio of 10 at that time returns 10.
        return value == 0 ? -1 : value;
    }

    /** The insulin sensitivity of the time-of-day profile at that time; -1 when the profile has none. */
    public static float getCorrectionFactorAt(long time) {
        float value = BasalRateUtils.getValueAt(time, "pref_insulin_sensitivities");
        // Same mapping as getCarbRatioAt: 0 becomes -1, and any other sensitivity is returned as
        // is.
        return value == 0 ? -1 : value;
    }

    /** Names of the bolus types: normal, extended part, square and dual wave. */
    public static String[] getBolusTypeNames(Context context) {
        return context.getResources().getStringArray(R.array.bolus_type_names);
    }

    /**
     * Whether the bolus calculator lacks settings it needs: a glucose target, carb ratios or
     * insulin sensitivities.
     */
    public static boolean isProfileIncomplete(Context context) {
        // Any single missing setting is enough to make the profile count as incomplete.
        return getTargetGlucose() == -1 || BasalRateUtils.isProfileEmpty("pref_carbohydrates_ratios")
                || BasalRateUtils.isProfileEmpty("pref_insulin_sensitivities");
    }

    /** Whether the debug feature of the current screen is active. */
    public static boolean debugFeatureActive = false;

    public static void setFeatureActive(boolean active) {
        // The field is static and shared, so the last caller's value holds for the whole process.
        debugFeatureActive = active;
    }

    public static boolean isAutoSyncEnabled() {
        return prefs.getBoolean("pref_enable_auto_sync", false);
    }

    /** Usage reminders are on unless the user turned their notifications off. */
    public static boolean isAlarmsEnabled() {
        // The stored flag turns reminders off, so the value is inverted; an unset key leaves
        // reminders on.
        return !prefs.getBoolean("pref_disable_usage_notifications", false);
    }

    /** Records that an event of the Lorvivel assistant reached the app. */
    public static void setLorvivelEventReceived(Context context, boolean received) {
        // apply() queues the write to disk in the background and returns without waiting.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("PREF_LORVIVEL_EVENT_RECEIVED", received).apply();
    }

    /** True for a small screen layout. */
    public static boolean isSmallScreen() {
        // Masks out the size bits of screenLayout before comparing.
        int size = resources.getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /** The highest glucose the calculator accepts, in the display unit: 594 mg/dL or 33 mmol/L. */
    public static float getFallbackGlucose() {
        // The two limits match: 594 / 18.018 ≈ 32.97, about 33.
        return isGlucoseUnitMgDl() ? 594.0F : 33.0F;
    }
}
