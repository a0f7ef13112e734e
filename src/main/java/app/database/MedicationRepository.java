package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.insulin.PreferenceHelper;

import com.garrotix.comm.dto.Medication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's configured medications (pills), read once from medications_table and kept in
 * memory. The preference slots "pref_med_pill_1".."pref_med_pill_100" mirror them for the
 * settings screens.
 */
public final class MedicationRepository {

    private static MedicationRepository instance;

    /**
     * Loaded medications by full name (see Medication.getFullname).
     */
    public static final HashMap<String, Medication> cache = new HashMap<>();

    /**
     * Loaded medications that are not deleted, in table order.
     */
    public static final ArrayList<Medication> medications = new ArrayList<>();

    /**
     * False until load has read the table; clearing it makes the next load read again.
     */
    public boolean loaded = false;

    public static synchronized MedicationRepository getInstance() {
        if (instance == null) {
            instance = new MedicationRepository();
        }
        return instance;
    }

    /**
     * Reads the current user's medications, unless they are loaded already.
     */
    public synchronized void load(Context context) {
        if (loaded) {
            return;
        }
        cache.clear();
        medications.clear();
        for (Medication medication : EntryStore.getInstance(context).getMedications(false)) {
            cache.put(medication.getFullname(), medication);
            medications.add(medication);
        }
        loaded = true;
    }

    public synchronized void reload(Context context) {
        loaded = false;
        load(context);
    }

    /**
     * Makes sure the medications are loaded before the slots are processed.
     */
    public void prepare(Context context) {
        load(context);
    }

    /**
     * The loaded medication with this full name, or null.
     */
    public Medication getEntry(String fullname) {
        return cache.get(fullname);
    }

    /**
     * Adds the medication as a new row with the given modification time.
     */
    public synchronized void insertMedication(Context context, Medication medication, long lastModified) {
        EntryStore store = EntryStore.getInstance(context);
        medication.last_modified = lastModified;
        store.ensureOpen();
        store.database.insert("medications_table", null, EntryStore.medicationValues(medication));
        cache.put(medication.getFullname(), medication);
        if (!medication.deleted) {
            medications.add(medication);
        }
    }

    /**
     * Updates the stored medication with the same input id or full name, or adds it with a new
     * input id. A lastModified of -1 stands for the current server time.
     */
    public synchronized void saveMedication(Context context, Medication medication, long lastModified) {
        load(context);
        long modified = lastModified == -1L ? PreferenceHelper.getServerTimeMillis() : lastModified;
        Medication existing = null;
        for (Medication m : medications) {
            if ((medication.input_id != 0 && m.input_id == medication.input_id)
                    || m.getFullname().equals(medication.getFullname())) {
                existing = m;
                break;
            }
        }
        if (existing != null) {
            medication.input_id = existing.input_id;
            medication.last_modified = modified;
            EntryStore.getInstance(context).updateMedication(medication);
            medications.set(medications.indexOf(existing), medication);
            cache.remove(existing.getFullname());
            cache.put(medication.getFullname(), medication);
        } else {
            long inputId = 0;
            for (Medication m : EntryStore.getInstance(context).getMedications(true)) {
                inputId = Math.max(inputId, m.input_id);
            }
            medication.input_id = inputId + 1;
            insertMedication(context, medication, modified);
        }
    }

    /**
     * Marks the medication with this input id deleted, so the deletion reaches the server.
     */
    public synchronized void deleteMedication(Context context, long inputId) {
        load(context);
        for (Medication m : new ArrayList<>(medications)) {
            if (m.input_id == inputId) {
                m.deleted = true;
                m.last_modified = PreferenceHelper.getServerTimeMillis();
                EntryStore.getInstance(context).updateMedication(m);
                medications.remove(m);
                cache.remove(m.getFullname());
            }
        }
    }

    /**
     * Writes the loaded medications into the pill slots, one per slot, and empties the rest.
     */
    public void loadIntoPreferences(Context context) {
        load(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int i = 1; i <= Medication.MAX_SLOTS; i++) {
            editor.putString("pref_med_pill_" + i,
                    i <= medications.size() ? medications.get(i - 1).serializeMedication() : "");
        }
        editor.apply();
    }

    /**
     * The entry's medications followed by the saved ones the entry does not list (by full name).
     */
    public ArrayList<Medication> mergeWithSaved(Context context, List<Medication> entryMedications) {
        load(context);
        ArrayList<Medication> merged = new ArrayList<>(entryMedications);
        for (Medication saved : medications) {
            boolean listed = false;
            for (Medication m : entryMedications) {
                if (m.getFullname().equals(saved.getFullname())) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                merged.add(saved);
            }
        }
        return merged;
    }
}
