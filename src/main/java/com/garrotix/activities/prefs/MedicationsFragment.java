/*
 * Builds the medication settings screen: insulin pickers pref_medication_1 and pref_medication_2,
 * basal rate rows pref_basal_rates to pref_basal_rates_3, and up to 100 medication rows stored
 * under pref_med_pill_N. onCreate attaches listeners to both insulin pickers that turn the choice
 * "0" into a prompt for a custom insulin name. Each onResume first removes the rows that do not
 * fit the therapy type reported by PreferenceHelper, then rebuilds the medication rows from
 * MedicationManager. onPreferenceChange refreshes insulin and basal summaries and handles adding,
 * removing and updating medications with the same slot scheme as the category screen.
 */
package com.garrotix.activities.prefs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.garrotix.R;
import com.garrotix.activities.Preferences;
import com.garrotix.comm.dto.Medication;
import com.garrotix.fragments.MedicationPreference;
import app.insulin.PreferenceHelper;
import com.lorvivel.wtf.MedicationManager;
import com.lorvivel.wtf.ViewUtils;

public class MedicationsFragment extends Preferences.PreferencesBaseFragment
		implements Preference.OnPreferenceChangeListener {

	@Override
	public String getTitleCategoryKey() {
		return "pref_category_medications";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.medications_preferences);
		hideTitleCategoryOnDualPane();

		ViewUtils.logScreen(getClass().getName(), getActivity());

		// Choosing "0" opens a text dialog and does not store the value. The dialog is given
		// PreferenceHelper.getMedicationName(0, true) and the insulin-name label.
		Preference rapidInsulinPref = findPreference("pref_medication_1");
		if (rapidInsulinPref != null) {
			rapidInsulinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					if (newValue.toString().equals("0")) {
						ViewUtils.showTextInputDialog(getActivity(), new ViewUtils.TextInputListener() {
							@Override
							public void onCancel() {
								// do nothing
							}

							@SuppressLint("CommitPrefEdits")
							@Override
							public void onOK(String customInsulinName) {
								// The "0" choice and the custom name are written together with
								// commit, so both are saved only when the user confirms;
								// cancelling leaves the previous choice in place.
								Editor editor = sharedPreferences.edit();
								editor.putString("pref_medication_1", "0");
								editor.putString("pref_medication_1_other_name", customInsulinName);
								editor.commit();

								Preferences.markPreferenceChanged(getActivity(), "pref_medication_1_other_name");

								rapidInsulinPref.setSummary(customInsulinName);
							}
						}, PreferenceHelper.getMedicationName(0, true), getActivity().getString(R.string.insulin_name));

						// don't store the selected value here
						return false;
					}

					// Any choice other than "0" is stored normally.
					return true;
				}
			});
		}		

		// Same scheme for pref_medication_2, with false passed to getMedicationName.
		Preference longInsulinPref = findPreference("pref_medication_2");
		if (longInsulinPref != null) {
			longInsulinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					if (newValue.toString().equals("0")) {
						ViewUtils.showTextInputDialog(getActivity(), new ViewUtils.TextInputListener() {
							@Override
							public void onCancel() {
								// do nothing
							}

							@SuppressLint("CommitPrefEdits")
							@Override
							public void onOK(String customInsulinName) {
								Editor editor = sharedPreferences.edit();
								editor.putString("pref_medication_2", "0");
								editor.putString("pref_medication_2_other_name", customInsulinName);
								editor.commit();

								Preferences.markPreferenceChanged(getActivity(), "pref_medication_2_other_name");

								longInsulinPref.setSummary(customInsulinName);
							}
						}, PreferenceHelper.getMedicationName(0, false), getActivity().getString(R.string.insulin_name));

						// don't store the selected value here
						return false;
					}

					return true;
				}
			});
		}
	}
	
	/**
	 * Both steps run on every resume, so the rows match PreferenceHelper and MedicationManager
	 * each time the screen returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initInsulinPreferenceComponents();
		initMedications();
	}

	@Override
	@SuppressLint("CommitPrefEdits")
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		if (pref.getKey().equals("pref_medication_1")) {
			updateRapidInsulinData();
		}
		if (pref.getKey().equals("pref_medication_2")) {
			updateLongInsulinData();
		}
		if (pref.getKey().equals("pref_basal_rates") || pref.getKey().equals("pref_basal_rates_2")
				|| pref.getKey().equals("pref_basal_rates_3")) {
			updateBasalRateSummary(pref.getKey());
			// Basal rate changes are flagged through markPreferenceChanged after their summary is
			// refreshed.
			Preferences.markPreferenceChanged(getActivity(), pref.getKey());
		}
		if(pref.getKey().equals("pref_add_med_pill")) {
			// The new medication text is read from the stored preferences, and an empty value is
			// ignored.
			String medicationString = sharedPreferences.getString("pref_add_med_pill", "");
			if(!medicationString.isEmpty()) { 
				// Medication._findFirstEmptyMedicationSlot picks the slot. The text moves into it
				// while pref_add_med_pill is cleared, all in one edit.
				int newSlot = Medication._findFirstEmptyMedicationSlot(getActivity());
				String newKey = "pref_med_pill_" + newSlot;
				Editor editor = sharedPreferences.edit();
				editor.putString(newKey, medicationString);
				editor.remove("pref_add_med_pill");
				// commit writes the slot before addMedication reads it for the summary.
				editor.commit();
				
				// add new preference
				addMedication(newSlot, newKey);
				
				Preferences.markPreferenceChanged(getActivity(), newKey);

				Medication med = Medication.parseMedication(medicationString);
				MedicationManager.getInstance().saveMedication(getActivity(), med);
				
				// enable or disable Add button
				if(Medication._getMedicationsCount(getActivity()) >= 100) {
					// Add is disabled once Medication._getMedicationsCount reports 100 or more.
					pref.setEnabled(false);
				}
				else {
					pref.setEnabled(true);
				}
			}
		}
		// pref_add_med_pill does not start with pref_med_pill_, so only slot rows reach this
		// branch.
		if(pref.getKey().startsWith("pref_med_pill_")) { 
			String medicationString = sharedPreferences.getString(pref.getKey(), "");
			if(medicationString.startsWith("REMOVE:")) {
				// removal action
				removeMedication(pref.getKey());
				
				// enable Add button
				Preference addPreference = getPreferenceManager().findPreference("pref_add_med_pill");
				addPreference.setEnabled(true);
				
				// removeMedication above only detaches the row; the record itself is deleted
				// through MedicationManager here. "REMOVE:" is 7 characters, so "REMOVE:7" yields
				// id 7.
				long medId = Long.parseLong(medicationString.substring(7));
				MedicationManager.getInstance().deleteMedication(getActivity(), medId);
			}
			else {
				// update action
				Medication med = Medication.parseMedication(medicationString);
				MedicationManager.getInstance().saveMedication(getActivity(), med);

				updateMedicationSummary(sharedPreferences, pref.getKey(), resources);
			}
		}
		return true;
	}
	
	/**
	 * Removes rows by therapy type. Pump keeps pref_medication_1 and the basal rates but drops
	 * pref_medication_2. Pills drop both pickers and the basal rates. Any other type keeps both
	 * pickers and drops the basal rates.
	 */
	void initInsulinPreferenceComponents() {
		ListPreference rapidInsulinPref = (ListPreference) getPreferenceManager().findPreference("pref_medication_1");
		ListPreference longInsulinPref = (ListPreference) getPreferenceManager().findPreference("pref_medication_2");
		
		PreferenceScreen root = getPreferenceScreen();
		if (PreferenceHelper.isTherapyPump()) {
			if (longInsulinPref != null) {
				root.removePreference(longInsulinPref);
			}
		}
		else if (PreferenceHelper.isTherapyPills()) {
			if (rapidInsulinPref != null) {
				root.removePreference(rapidInsulinPref);
			}
			if (longInsulinPref != null) {
				root.removePreference(longInsulinPref);
			}
			removeBasalPreference();
		}
		else {
			removeBasalPreference();
		}
	}
	
	/**
	 * The null checks let this run again on later resumes, after the rows are already gone.
	 */
	void removeBasalPreference() {
		Preference basalPref = getPreferenceManager().findPreference("pref_basal_rates");
		Preference basalPref2 = getPreferenceManager().findPreference("pref_basal_rates_2");
		Preference basalPref3 = getPreferenceManager().findPreference("pref_basal_rates_3");
		
		PreferenceScreen root = getPreferenceScreen();
		if (basalPref != null) {
			root.removePreference(basalPref);
		}
		if (basalPref2 != null) {
			root.removePreference(basalPref2);
		}
		if (basalPref3 != null) {
			root.removePreference(basalPref3);
		}
	}
	
	/**
	 * Rebuilds the list like the category screen but over 100 slots. Existing rows are removed,
	 * medications are loaded, and rows are added for the run of filled slots from 1, stopping at
	 * the first empty one.
	 */
	private void initMedications() {
		// remove all existing ones
		for(int index = 1; index <= 100; index++) {
			removeMedication("pref_med_pill_" + index);
		}
		
		// fill in new list
		MedicationManager.getInstance().loadMedications(getActivity());
		
		int numMedications = 0;
		for (int i = 1; i <= 100; i++) {
			String medKey = "pref_med_pill_" + i;
			String medParams = sharedPreferences.getString(medKey, null);
			if (medParams == null || medParams.isEmpty()) {	
				// no more medications
				break;
			}
			addMedication(i, medKey);
			numMedications++;
		}
		
		MedicationPreference addPreference = (MedicationPreference) getPreferenceManager().findPreference("pref_add_med_pill");
		// Add is disabled when 100 rows were added and enabled otherwise.
		if(numMedications >= 100) {
			addPreference.setEnabled(false);
		}
		else {
			addPreference.setEnabled(true);
		}
	}
	
	/**
	 * The row title is the medication label plus "#" and the slot number; the summary comes from
	 * the stored value.
	 */
	private void addMedication(int slot, String key) {
		PreferenceScreen root = getPreferenceScreen();
		MedicationPreference medication = new MedicationPreference(getActivity(), null);
		medication.setKey(key);
		String name = getActivity().getString(R.string.stats_tLastMedicationLabel) + " #" + slot;
		medication.setTitle(name);
		medication.setDialogTitle(name);
		root.addPreference(medication);

		updateMedicationSummary(sharedPreferences, key, resources);
	}
	
	private void removeMedication(String key) {
		PreferenceScreen root = getPreferenceScreen();
		MedicationPreference med = (MedicationPreference) findPreference(key);
		if (med != null) {
			root.removePreference(med);
		}
	}
	
	/**
	 * Refreshes insulin and basal summaries and all 100 slots; updateMedicationSummary skips keys
	 * that have no row.
	 */
	@Override
	public void reloadSummaries() {
		updateRapidInsulinData();
		updateLongInsulinData();
		updateBasalRateSummary("pref_basal_rates");
		updateBasalRateSummary("pref_basal_rates_2");
		updateBasalRateSummary("pref_basal_rates_3");

		for (int i = 1; i <= 100; i++) {
			String medicationKey = "pref_med_pill_" + i;
			updateMedicationSummary(sharedPreferences, medicationKey, resources);
		}
	}
	
	/**
	 * The stored string is parsed even when empty, but its display name is used only for a
	 * non-empty value; otherwise the R.string.empty text is shown.
	 */
	protected void updateMedicationSummary(SharedPreferences sharedPreferences, String key, Resources resources) {
		MedicationPreference medicationPref = (MedicationPreference) findPreference(key);
		if (medicationPref == null) {
			return;
		}
		String medicationStr = sharedPreferences.getString(key, "");
		Medication med = Medication.parseMedication(medicationStr);
		String value = (!medicationStr.isEmpty() ? med.getDisplayName() : resources.getString(R.string.empty));
		medicationPref.setSummary(value);
	}

}
