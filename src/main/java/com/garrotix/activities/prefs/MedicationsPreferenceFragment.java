/*
 * Configures rapid insulin (pref_medication_1), long insulin (pref_medication_2), three basal-rate
 * entries and up to 100 pill slots under pref_med_pill_n. onCreatePreferences attaches listeners
 * to the two insulin lists; when value "0" is picked, they ask for a name. onResume hides fields
 * according to the therapy type, then rebuilds the pill slots after MedicationRepository has
 * written them into preferences. onPreferenceChange saves pill additions, edits and removals
 * through MedicationRepository and refreshes the summaries.
 */
package com.garrotix.activities.prefs;

import app.database.MedicationRepository;

import app.insulin.PreferenceHelper;

import app.ui2.InputDialogCallback;
import app.ui2.UiHelper;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.garrotix.R;
import com.garrotix.comm.dto.Medication;
import com.garrotix.fragments.MedicationPreference;

public class MedicationsPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.medication_preferences, rootKey);
        UiHelper.applyLanguage(getActivity(), this.getClass().getName());

        final Preference medicationPref = findPreference("pref_medication_1");
        if (medicationPref != null) {
            medicationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    // Returning false stops the framework from persisting "0"; only onOK stores
                    // "0" together with the typed name, so cancelling keeps the previous choice.
                    if (value.toString().equals("0")) { // custom
                        // ask for the name
                        UiHelper.showInputDialog(getActivity(), new InputDialogCallback() {
                            @SuppressLint("CommitPrefEdits")
                            @Override
                            public void onOK(String value) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("pref_medication_1", "0");
                                editor.putString("pref_medication_1_other_name", value);
                                editor.commit();
                                setPreferenceUpdated(getActivity(), "pref_medication_1_other_name");
                                medicationPref.setSummary(value);
                            }

                            @Override
                            public void onCancel() {
                            }
                        }, PreferenceHelper.getMedicationName(0, true), getActivity().getString(R.string.insulinOther), null, null, null, -1, null);
                        return false; // do not yet save "custom"
                    }
                    return true;
                }
            });
        }

        final Preference medicationPref2 = findPreference("pref_medication_2");
        if (medicationPref2 != null) {
            medicationPref2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    // Same flow as the rapid-insulin list, but writes the pref_medication_2 keys
                    // and prefills from getMedicationName(0, false).
                    if (value.toString().equals("0")) { // custom
                        // ask for the name
                        UiHelper.showInputDialog(getActivity(), new InputDialogCallback() {
                            @SuppressLint("CommitPrefEdits")
                            @Override
                            public void onOK(String value) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("pref_medication_2", "0");
                                editor.putString("pref_medication_2_other_name", value);
                                editor.commit();
                                setPreferenceUpdated(getActivity(), "pref_medication_2_other_name");
                                medicationPref2.setSummary(value);
                            }

                            @Override
                            public void onCancel() {
                            }
                        }, PreferenceHelper.getMedicationName(0, false), getActivity().getString(R.string.insulinOther), null, null, null, -1, null);
                        return false; // do not yet save
                    }
                    return true;
                }
            });
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The key checks below are independent ifs, so each key is matched against every group.
        if (preference.getKey().equals("pref_medication_1"))
            this.updateRapidInsulinData();
        if (preference.getKey().equals("pref_medication_2"))
            this.updateLongInsulinData();

        if(preference.getKey().equals("pref_basal_rates")
                || preference.getKey().equals("pref_basal_rates_2")
                || preference.getKey().equals("pref_basal_rates_3")) {
            this.updateBasalRateSummary(preference.getKey());
            setPreferenceUpdated(getActivity(), preference.getKey());
        }

        // pills
        // if add pill was pressed - the new pill gets its own slot
        if (preference.getKey().equals("pref_add_med_pill")) {
            final String inputValue = sharedPreferences.getString("pref_add_med_pill", "");
            if (!inputValue.isEmpty()) {
                // the slot before the first empty one: the add dialog (PrefSaveClickListener)
                // has already stored the pill in the first empty slot
                final int emptySlot = Medication._findFirstEmptyMedicationSlot(getActivity()) - 1;

                if (emptySlot > 0) {
                    final String prefTag = "pref_med_pill_" + emptySlot;

                    // reset input field
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("pref_add_med_pill");
                    // commit() writes synchronously, so the input key is cleared before the slot
                    // is added.
                    editor.commit();

                    // save the pill to database
                    MedicationRepository.getInstance().saveMedication(getActivity(), Medication.parseMedication(inputValue), -1L);

                    // add new slot
                    this.addMedication(emptySlot, prefTag);
                    this.setPreferenceUpdated(getActivity(), prefTag);

                    // disable further adding
                    if (Medication._getMedicationsCount(getActivity()) >= 100)
                        preference.setEnabled(false);
                    else
                        preference.setEnabled(true);
                }
            }
        }

        // handle changed or removed pills
        if (preference.getKey().startsWith("pref_med_pill_")) {
            // parse the data
            String medicationValue = sharedPreferences.getString(preference.getKey(), "");

            // "REMOVE:<id>" marks a deletion; substring(7) skips the prefix, and the id is parsed
            // as a long for the repository.
            if (medicationValue.startsWith("REMOVE:")) {
                // removeMedication only takes the slot off the screen; unlike removeCategory, it
                // does not delete the stored key.
                this.removeMedication(preference.getKey());
                getPreferenceManager().findPreference("pref_add_med_pill").setEnabled(true);

                // also remove from database
                MedicationRepository.getInstance().deleteMedication(getActivity(), Long.parseLong(medicationValue.substring(7)));
            } else {
                // save the pill to database
                final Medication medication = Medication.parseMedication(medicationValue);
                MedicationRepository.getInstance().saveMedication(getActivity(), medication, -1L);

                this.updateMedicationSummary(sharedPreferences, preference.getKey(), r);
            }
        }

        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.prefsTitleMedications;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Irrelevant insulin and basal fields are hidden before the pill slots are rebuilt.
        this.initInsulinPreferenceComponents();
        this.initMedications();
    }

    public void initInsulinPreferenceComponents() {
        final ListPreference insulinRapidPref = (ListPreference) this.getPreferenceManager().findPreference("pref_medication_1");
        final ListPreference insulinLongPref = (ListPreference) this.getPreferenceManager().findPreference("pref_medication_2");
        final PreferenceGroup resultFields = this.getPreferenceScreen();

        // if pump is enabled:
        if (PreferenceHelper.isTherapyPump()) {
            // hide long insulin field
            if (insulinLongPref != null)
                resultFields.removePreference(insulinLongPref);
        } else if (PreferenceHelper.isTherapyPills()) {
            // hide insulin fields and basal preference fields
            if (insulinRapidPref != null)
                resultFields.removePreference(insulinRapidPref);
            if (insulinLongPref != null)
                resultFields.removePreference(insulinLongPref);
            this.removeBasalPreference();
        }
        else {
            // otherwise only hide the basal rate entries
            this.removeBasalPreference();
        }
    }

    public void removeBasalPreference() {
        final PreferenceGroup resultFields = this.getPreferenceScreen();
        Preference basalRatesPref = this.getPreferenceManager().findPreference("pref_basal_rates");
        Preference basalRatesPref2 = this.getPreferenceManager().findPreference("pref_basal_rates_2");
        Preference basalRatesPref3 = this.getPreferenceManager().findPreference("pref_basal_rates_3");
        // Once removed, an entry is no longer found, so the null checks make repeated calls
        // harmless.
        if (basalRatesPref != null)
            resultFields.removePreference(basalRatesPref);
        if (basalRatesPref2 != null)
            resultFields.removePreference(basalRatesPref2);
        if (basalRatesPref3 != null)
            resultFields.removePreference(basalRatesPref3);
    }

    @Override
    public void reloadSummaries() {
        this.updateRapidInsulinData();
        this.updateLongInsulinData();

        this.updateBasalRateSummary("pref_basal_rates");
        this.updateBasalRateSummary("pref_basal_rates_2");
        this.updateBasalRateSummary("pref_basal_rates_3");

        // medication summaries
        for (int i = 1; i <= 100; i++) {
            String key = "pref_med_pill_" + i;
            this.updateMedicationSummary(sharedPreferences, key, r);
        }
    }

    private void initMedications() {
        final int MAX_MEDICATIONS_LENGTH = 100;

        // remove all entries first
        for (int i = 1; i <= MAX_MEDICATIONS_LENGTH; i++) {
            String key = "pref_med_pill_" + i;
            this.removeMedication(key);
        }

        // The repository writes its pills into the pref_med_pill_n keys before the scan below
        // reads them.
        MedicationRepository.getInstance().loadIntoPreferences(getActivity());

        // load all entries from preferences
        int k = 0;
        // Stops at the first missing or empty slot, so only consecutive slots starting at 1 are
        // shown.
        for (int i = 1; i <= MAX_MEDICATIONS_LENGTH; i++) {
            String key = "pref_med_pill_" + i;
            String value = sharedPreferences.getString(key, null);
            if (value == null || value.isEmpty())
                break;
            else {
                // add medication
                this.addMedication(i, key);
                k++;
            }
        }

        // disable further adding if max. reached
        MedicationPreference pref = (MedicationPreference) getPreferenceManager().findPreference("pref_add_med_pill");
        // Adding is disabled only when all 100 slots are filled.
        if (k >= MAX_MEDICATIONS_LENGTH)
            pref.setEnabled(false);
        else
            pref.setEnabled(true);
    }

    private void addMedication(int key, String prefTag) {
        // Medications
        final PreferenceGroup medications = this.getPreferenceScreen();

        MedicationPreference pref = new MedicationPreference(getActivity(), null);
        pref.setKey(prefTag);
        // The title is the prefsTitleMedication string plus " #" and the slot number, and the same
        // text is used as the dialog title.
        String number = getActivity().getString(R.string.prefsTitleMedication) + " #" + key;
        if (!TextUtils.equals(number, pref.getTitle())) {
            pref.setTitle(number);
        }
        pref.setDialogTitle(number);

        medications.addPreference(pref);

        // update summary
        this.updateMedicationSummary(sharedPreferences, prefTag, r);
    }

    private void removeMedication(String prefTag) {
        final PreferenceGroup medications = this.getPreferenceScreen();
        MedicationPreference pref = findPreference(prefTag);
        if (pref != null) {
            medications.removePreference(pref);
        }
    }

    public void updateMedicationSummary(SharedPreferences preferences, String key, Resources r) {
        Preference medicationPref = (MedicationPreference) this.findPreference(key);
        if (medicationPref == null)
            return;

        String value = preferences.getString(key, "");
        final Medication medication = Medication.parseMedication(value);

        // update
        String name = value.isEmpty() ? r.getString(R.string.prefSlotUnused) : medication.getDisplayName();
        medicationPref.setSummary(name);
    }
    
}
