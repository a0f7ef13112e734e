package com.garrotix.comm.dto;

import android.content.Context;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A medication (pill) of the user, and as part of a log entry the amount taken. Configured pills
 * are kept in the slots "pref_med_pill_1".."pref_med_pill_100" as serializeMedication strings.
 */
public class Medication {

    public static final int MAX_SLOTS = 100;

    /**
     * Unique ID of the medication for the user
     */
    public long input_id;

    public int user_id;

    public long last_modified;

    public boolean deleted;

    public String name = "";

    /**
     * Strength, for instance "500"
     */
    public String dose = "";

    public String dose_unit = "";

    /**
     * Amount usually taken
     */
    public float default_quantity = 1;

    public String quantity_unit = "";

    /**
     * Amount taken, in a log entry
     */
    public float quantity;

    /**
     * Set while a log entry's list shows the medication as taken; not stored
     */
    public transient boolean added;

    public Medication() {
    }

    /**
     * A medication known only by its text, as older versions stored pills and entry lists.
     */
    public Medication(String text) {
        this.name = text != null ? text.trim() : "";
    }

    public Medication(String name, String dose, float defaultQuantity, String doseUnit, String quantityUnit) {
        this.name = name;
        this.dose = dose;
        this.default_quantity = defaultQuantity;
        this.dose_unit = doseUnit;
        this.quantity_unit = quantityUnit;
    }

    /**
     * Resets the fields a user edits.
     */
    public void clear() {
        name = "";
        dose = "";
        dose_unit = "";
        default_quantity = 1;
        quantity = 0;
        quantity_unit = "";
    }

    /**
     * Name with dose, for instance "Metformin 500 mg"; identifies the medication.
     */
    public String getFullname() {
        StringBuilder sb = new StringBuilder(name != null ? name : "");
        if (dose != null && !dose.trim().isEmpty()) {
            sb.append(' ').append(dose.trim());
            if (dose_unit != null && !dose_unit.isEmpty()) {
                sb.append(' ').append(dose_unit);
            }
        }
        return sb.toString();
    }

    /**
     * Full name and amount, for instance "Metformin 500 mg x2 tablets".
     */
    public String getDisplayName() {
        String unit = getQuantityUnit();
        return getFullname() + " x" + formatQuantity() + (unit.isEmpty() ? "" : " " + unit);
    }

    public String getQuantityUnit() {
        return quantity_unit != null ? quantity_unit : "";
    }

    /**
     * The amount taken, or the usual amount when none is set, without trailing zeros.
     */
    public String formatQuantity() {
        float value = quantity != 0 ? quantity : default_quantity;
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%s", value);
    }

    public String serializeMedication() {
        return new Gson().toJson(this);
    }

    /**
     * Reads a serializeMedication string; other text is taken as the name.
     */
    public static Medication parseMedication(String value) {
        if (value != null && value.trim().startsWith("{")) {
            try {
                return new Gson().fromJson(value, Medication.class);
            } catch (JsonParseException e) {
                // not ours: fall through to the plain name
            }
        }
        return new Medication(value);
    }

    public static String serializeMedicationList(List<Medication> medications) {
        return new Gson().toJson(medications);
    }

    /**
     * The medications of a log entry; an empty list for null or empty text.
     */
    public static List<Medication> parseMedications(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        List<Medication> list = new Gson().fromJson(json, new TypeToken<ArrayList<Medication>>() {}.getType());
        return list != null ? list : new ArrayList<>();
    }

    /**
     * Number of the first empty pill slot, MAX_SLOTS + 1 when all are used.
     */
    public static int _findFirstEmptyMedicationSlot(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 1; i <= MAX_SLOTS; i++) {
            if (prefs.getString("pref_med_pill_" + i, "").isEmpty()) {
                return i;
            }
        }
        return MAX_SLOTS + 1;
    }

    /**
     * Number of pill slots in use.
     */
    public static int _getMedicationsCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int count = 0;
        for (int i = 1; i <= MAX_SLOTS; i++) {
            if (!prefs.getString("pref_med_pill_" + i, "").isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
