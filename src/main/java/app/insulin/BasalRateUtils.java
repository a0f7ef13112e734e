package app.insulin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.ui2.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The daily time profiles (three basal patterns, carbohydrate ratios, insulin sensitivities), each
 * 48 half-hour slots. A non-zero slot starts a run that lasts until the next non-zero slot, and
 * slot 0 always starts the first run. A profile is stored in its preference as the 48 slot values
 * in base units, comma separated.
 */
public final class BasalRateUtils {

    public static final int SLOTS = 48;

    public static Context appContext;

    /**
     * pref_basal_rates, pref_basal_rates_2, pref_basal_rates_3, then the carbohydrate ratios and
     * the insulin sensitivities.
     */
    public static final ArrayList<ProfileSeries> profiles = new ArrayList<>();

    /**
     * Milliseconds from midnight at which each slot starts.
     */
    public static final long[] slotOffsets = new long[SLOTS];

    /**
     * Start time of each slot in the user's time format.
     */
    public static String[] timeLabels = new String[SLOTS];

    /**
     * The slot start times followed by the end of the day, for the span spinners.
     */
    public static String[] timeOptions = new String[SLOTS + 1];

    /**
     * Slot index of each time label.
     */
    public static final HashMap<String, Integer> labelMap = new HashMap<>();

    static {
        for (int i = 0; i < SLOTS; i++) {
            slotOffsets[i] = i * 30L * 60L * 1000L;
        }
    }

    /**
     * Creates the profiles once and loads them and the time labels.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (profiles.isEmpty()) {
            profiles.add(new BasalProfile("pref_basal_rates"));
            profiles.add(new BasalProfile("pref_basal_rates_2"));
            profiles.add(new BasalProfile("pref_basal_rates_3"));
            profiles.add(new CarbRatioProfile());
            profiles.add(new InsulinSensitivityProfile());
        }
        onTimeFormatChanged(appContext);
        for (ProfileSeries profile : profiles) {
            profile.loadFromPreferences(appContext);
        }
    }

    /**
     * Rebuilds the time labels in the current 12/24 hour format.
     */
    public static void onTimeFormatChanged(Context context) {
        SimpleDateFormat format = new SimpleDateFormat(PreferenceHelper.getTimeFormatPattern(context), Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        AppUtils.setStartOfDay(calendar);
        labelMap.clear();
        for (int i = 0; i < SLOTS; i++) {
            timeLabels[i] = format.format(calendar.getTime());
            timeOptions[i] = timeLabels[i];
            labelMap.put(timeLabels[i], i);
            calendar.add(Calendar.MINUTE, 30);
        }
        timeOptions[SLOTS] = timeLabels[0];
    }

    public static ProfileSeries getProfile(String key) {
        for (ProfileSeries profile : profiles) {
            if (profile.getKey().equals(key)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Reloads the profile of this key after its preference was written.
     */
    public static void notifyChanged(String key) {
        ProfileSeries profile = getProfile(key);
        if (profile != null) {
            profile.loadFromPreferences(appContext);
        }
    }

    /**
     * Parses a stored profile string into 48 values; missing or unreadable slots are 0. With
     * forDisplay only the non-zero values are returned, in slot order.
     */
    public static float[] parseRates(String value, boolean forDisplay) {
        float[] rates = new float[SLOTS];
        if (value != null && !value.trim().isEmpty()) {
            String[] parts = value.split(",");
            for (int i = 0; i < parts.length && i < SLOTS; i++) {
                try {
                    rates[i] = AppUtils.parseLocalizedFloat(parts[i].trim());
                } catch (NumberFormatException e) {
                    rates[i] = 0;
                }
            }
        }
        if (!forDisplay) {
            return rates;
        }
        int count = 0;
        for (float rate : rates) {
            if (rate != 0) count++;
        }
        float[] nonZero = new float[count];
        count = 0;
        for (float rate : rates) {
            if (rate != 0) nonZero[count++] = rate;
        }
        return nonZero;
    }

    /**
     * Fills the edit buffer (base units) of the profile from a stored string.
     */
    public static void setFromString(String key, String value) {
        ProfileSeries profile = getProfile(key);
        if (profile == null) {
            return;
        }
        profile.clear();
        float[] rates = parseRates(value, false);
        System.arraycopy(rates, 0, profile.getDisplayValues(false), 0, SLOTS);
        profile.updateDerived();
    }

    /**
     * The stored string of the values.
     */
    public static String serialize(float[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * The edit buffer of the profile.
     */
    public static float[] loadRates(String key, boolean forDisplay) {
        ProfileSeries profile = getProfile(key);
        return profile != null ? profile.getDisplayValues(forDisplay) : new float[SLOTS];
    }

    /**
     * The committed values of the profile.
     */
    public static float[] readValues(String key, boolean forDisplay) {
        ProfileSeries profile = getProfile(key);
        return profile != null ? profile.getStoredValues(forDisplay) : new float[SLOTS];
    }

    /**
     * Empties the edit buffer of the profile.
     */
    public static void clearRates(String key) {
        ProfileSeries profile = getProfile(key);
        if (profile != null) {
            profile.clear();
        }
    }

    /**
     * Removes the stored preference of the profile.
     */
    public static void clearKey(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().remove(key).apply();
    }

    /**
     * Sets the slot value in the edit buffer, in display units.
     */
    public static void addRate(float value, int slot, String key) {
        ProfileSeries profile = getProfile(key);
        if (profile != null && slot >= 0 && slot < SLOTS) {
            profile.setValue(value, slot);
        }
    }

    /**
     * Sets the value of the slot holding this minute of the day.
     */
    public static void setRate(float value, int minuteOfDay, String key) {
        addRate(value, minuteOfDay / 30, key);
    }

    /**
     * Minute of the day of a time.
     */
    public static int toMinuteOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * Slot holding the time of day of a time.
     */
    public static int slotOf(long time) {
        return toMinuteOfDay(time) / 30;
    }

    /**
     * True when the profile has no non-zero committed value.
     */
    public static boolean isProfileEmpty(String key) {
        for (float value : readValues(key, false)) {
            if (value != 0) return false;
        }
        return true;
    }

    /**
     * The committed value in effect at the time: the value of the run holding its slot.
     */
    public static float getValueAt(long time, String key) {
        float[] values = readValues(key, false);
        int slot = slotOf(time);
        while (slot > 0 && values[slot] == 0) slot--;
        return values[slot];
    }

    /**
     * The first slot after the time of day that starts a run (holds a non-zero value); 0, meaning
     * the next day, when none is left today.
     */
    public static int indexForTime(long time, String key) {
        float[] values = readValues(key, false);
        for (int slot = slotOf(time) + 1; slot < SLOTS; slot++) {
            if (values[slot] != 0) return slot;
        }
        return 0;
    }

    /**
     * One line per started run: "time value", perLine runs to a line, separated by ", ", each line
     * ending with a newline. Empty when the profile holds no value.
     */
    public static String buildSummary(String key, int perLine, int decimals, boolean forDisplay) {
        float[] values = readValues(key, forDisplay);
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (values[slot] == 0) continue;
            sb.append(count % perLine == 0 ? "" : ", ");
            sb.append(timeLabels[slot]).append(' ').append(AppUtils.formatFloat(values[slot], true, decimals));
            count++;
            if (count % perLine == 0) sb.append('\n');
        }
        if (count % perLine != 0) sb.append('\n');
        return sb.toString();
    }

    /**
     * The profile's current value with its unit, for a profile without slots.
     */
    public static String buildDefaultSummary(String key, boolean forDisplay) {
        ProfileSeries profile = getProfile(key);
        if (profile == null) {
            return "";
        }
        return AppUtils.formatFloat(profile.getCurrentValue(forDisplay)[0], true, 2) + " " + profile.getUnitLabel(forDisplay);
    }
}
