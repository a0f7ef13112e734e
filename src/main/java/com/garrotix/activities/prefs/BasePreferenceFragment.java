/*
 * Base for the app's settings screens: it keeps one SharedPreferences store, turns stored raw
 * values into readable summaries, opens its own dialogs for date, time, medication, hourly-input
 * and category preferences, and marks synced settings as changed. onResume opens the store,
 * registers this fragment as change listener and calls reloadSummaries, an empty hook here that
 * the update helpers are meant to serve; onPause unregisters. Each change to a key with a shown
 * Preference goes to onPreferenceChange and, for keys in SYNC_PREFERENCES, to
 * setPreferenceUpdated, which writes server-time stamps and raises the static hasUpdate flag.
 * onStart clears that flag, and onStop starts a background CallbackRunner and a sync when it is
 * set. The static convert helpers rewrite stored height, weight and glucose targets in place after
 * the unit setting flips.
 */
package com.garrotix.activities.prefs;

import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.ui.SearchSettingsDialog;
import app.ui.ClickDispatcher;
import app.ui.DateDialog;
import app.format.NumberFormatter;
import app.billing.tasks.ActionDialogHandler;
import app.sync.ReportUtils;
import app.ui.callbacks.CallbackRunner;
import app.util.StringUtils;
import app.ui2.AnalyticsUtils;
import app.ui2.AppUtils;
import app.ui2.DialogCallback;
import app.ui2.UiHelper;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.ui.HourlyInputDialog;
import com.garrotix.R;
import com.garrotix.comm.dto.Category;
import com.garrotix.fragments.CategoryPreference;
import com.garrotix.fragments.DatePreference;
import com.garrotix.fragments.HourlyInputPreference;
import com.garrotix.fragments.MedicationPreference;
import com.garrotix.fragments.TimePreference;
import com.garrotix.receivers.BasalBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Checked at the top of onDisplayPreferenceDialog; while a fragment with this tag is attached,
     * no new dialog is opened.
     */
    private static final String DIALOG_FRAGMENT_TAG =  "CustomPreference";

    /**
     * Lookup form of SYNC_PREFERENCES, filled by the static block; onSharedPreferenceChanged tests
     * keys against it by exact string, so an entry such as "pref_category_" matches only that
     * literal key and not, say, "pref_category_21".
     */
    static Set<String> SYNC_PREFERENCES_SET = new HashSet<String>()	;
    /**
     * Keys whose changes are stamped by setPreferenceUpdated through the change listener and so
     * make onStop start a sync; a key left out here still changes locally but never raises
     * hasUpdate through the listener.
     */
    public static String[] SYNC_PREFERENCES = new String[] {
			"pref_timestamp",
			"pref_units",
			"pref_glucose_unit",
			"pref_ketones_unit" ,
			"pref_cholesterol_unit",
			"pref_date_format",
			"pref_is24time_format",
			"pref_calc_dualwave",
			"pref_calc_active_insulin",
			"pref_insulin_activity_duration",
			"pref_weight",
			"pref_height",
			"pref_birthday",
			"pref_age",
			"pref_sex",
			"pref_activity_factor",
			"pref_glucose_low",
			"pref_glucose_hi",
			"pref_glucose_target",
			"pref_glucose_too_low",
			"pref_glucose_too_hi",
			"pref_glucose_low_after_meal",
			"pref_glucose_hi_after_meal",
			"pref_glucose_too_hi_after_meal",
			"pref_breakfast_time",
			"pref_lunch_time",
			"pref_dinner_time",
			"pref_breakfast_end_time",
			"pref_lunch_end_time",
			"pref_dinner_end_time",
			"pref_medication_1",
			"pref_medication_1_other_name",
			"pref_medication_2",
			"pref_medication_2_other_name",
			"pref_med_pill_",
			"pref_med_pill_1",
			"pref_med_pill_2",
			"pref_med_pill_3",
			"pref_med_pill_4",
			"pref_med_pill_5",
			"pref_med_pill_6",
			"pref_med_pill_7",
			"pref_med_pill_8",
			"pref_med_pill_9",
			"pref_med_pill_10",
			"pref_med_pill_11",
			"pref_med_pill_12",
			"pref_med_pill_13",
			"pref_med_pill_14",
			"pref_med_pill_15",
			"pref_med_pill_16",
			"pref_med_pill_17",
			"pref_med_pill_18",
			"pref_med_pill_19",
			"pref_med_pill_20",
			"pref_category_",
			"pref_category_1",
			"pref_category_2",
			"pref_category_3",
			"pref_category_4",
			"pref_category_5",
			"pref_category_6",
			"pref_category_7",
			"pref_category_8",
			"pref_category_9",
			"pref_category_10",
			"pref_category_11",
			"pref_category_12",
			"pref_category_13",
			"pref_category_14",
			"pref_category_15",
			"pref_category_16",
			"pref_category_17",
			"pref_category_18",
			"pref_category_19",
			"pref_category_20",
			"pref_reminder_sound_duration",
			"pref_enable_reminder_auto",
			"pref_reminder_alarm",
			"pref_reminder_carb_auto",
			"pref_reminder_low_glucose_auto",
			"pref_reminder_hi_glucose_auto",
			"pref_basal_rates",
			"pref_basal_rates_2",
			"pref_basal_rates_3",
			"pref_therapy",
			"pref_pump_brand",
			"pref_dose_precision",
			"pref_carbohydrates_unit",
			"pref_carbohydrates_ratios",
			"pref_insulin_sensitivities",
			"pref_name",
			"pref_hba1c_unit",
			"com.garrotix.REMINDERS",
			"pref_include_sensor_data",
	};

	/**
	 * Keys that share one user-scoped profile stamp in setPreferenceUpdated instead of a per-key
	 * stamp; pref_birthday and pref_sex are also in SYNC_PREFERENCES, so their changes take this
	 * profile path, while the two name keys are not in the sync list and reach it only through
	 * direct calls.
	 */
	static Set<String> profileKeys = new HashSet<String>()	;
	static {
		// Runs once at class load, before any instance can get a change callback, so both sets are
		// complete when first read.
		Collections.addAll(SYNC_PREFERENCES_SET, SYNC_PREFERENCES);
		Collections.addAll(profileKeys, "pref_first_name", "pref_last_name", "pref_birthday", "pref_sex");
	}

    /**
     * Static, so shared by every instance of every subclass: onStart clears it,
     * setPreferenceUpdated sets it, and onStop reads it to decide on a sync, so a change stamped
     * on one screen can trigger the sync from another screen's onStop.
     */
    private static boolean hasUpdate = false;

    /**
     * Assigned in onCreate and again in each onResume to the same named store; every update helper
     * reads through it.
     */
    protected SharedPreferences sharedPreferences;
	/**
	 * Set only in onResume, so the helpers that use r (carbohydrate, cholesterol, HbA1c and ketone
	 * units, weight, basal, ratio and sensitivity summaries) need onResume to have run first.
	 */
	protected Resources r;
    
	/**
	 * Snapshots of the unit settings taken in each onResume; volatile so a write on one thread is
	 * seen by reads on another.
	 */
	protected volatile String currentUnits;
	protected volatile String currentGlucoseUnit;
	
    /**
     * Rewrites pref_height in place for the unit now in pref_units, taking the stored number to be
     * in the other unit, so it has to run after pref_units has changed. Under the default units
     * (cm) a stored 70 is multiplied by 2.54 to 177.8; under any other units 180 is divided to
     * about 70.87; both pass through AppUtils.formatFloat before a synchronous commit. An empty
     * value is read as 0 and still written back.
     */
    @SuppressLint("CommitPrefEdits")
	static public void convertHeight(Context context, SharedPreferences prefs) {
    	String height = prefs.getString("pref_height", "");
    	float value = height.isEmpty() ? 0 : AppUtils.parseLocalizedFloat(height);
		String defaultUnit = context.getString(R.string.prefs_default_units);
		String units = prefs.getString("pref_units", defaultUnit);		
		String unitHeight = units.equalsIgnoreCase(context.getString(R.string.prefs_default_units)) ? "cm" : "in";
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (unitHeight.equalsIgnoreCase("in")) prefsEditor.putString("pref_height", AppUtils.formatFloat(value / 2.54f, true, 1));
		else prefsEditor.putString("pref_height", AppUtils.formatFloat(value * 2.54f, true, 1));
		prefsEditor.commit();
    }

    /**
     * Converts the target under key to the unit now in pref_glucose_unit, treating the stored
     * number as the other unit: with mmol/L a stored 180 is divided by 18.018 to about 9.99 before
     * formatting, otherwise the value goes through StatsEngine.toMgDl and is stored as its string
     * form. An empty value is left untouched, unlike convertHeight and convertWeight, which write
     * a formatted zero.
     */
    @SuppressLint("CommitPrefEdits")
	static public void convertTarget(String key, SharedPreferences prefs) {
    	String targetString = prefs.getString(key, "");
    	float value = targetString.isEmpty() ? 0 : AppUtils.parseLocalizedFloat(targetString);

		String glucoseUnit = prefs.getString("pref_glucose_unit", "mmol/L");

		if (!targetString.isEmpty()) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (glucoseUnit.equalsIgnoreCase("mmol/L")) prefsEditor.putString(key, AppUtils.formatFloat(value / 18.018f, true, 1));
			else prefsEditor.putString(key, "" + StatsEngine.toMgDl(value));
			prefsEditor.commit();
		}
    }

    /**
     * Same scheme as convertHeight for pref_weight with the factor 0.45359236: under the default
     * units (kg) a stored 150 becomes about 68.04, under any other units a stored 68 is divided to
     * about 149.91.
     */
    @SuppressLint("CommitPrefEdits")
	static public void convertWeight(Context context, SharedPreferences prefs) {
    	String weight = prefs.getString("pref_weight", "");
    	float value = weight.isEmpty() ? 0 : AppUtils.parseLocalizedFloat(weight);
		String defaultUnit = context.getString(R.string.prefs_default_units);		
		String units = prefs.getString("pref_units", defaultUnit);		
		String unitWeight = units.equalsIgnoreCase(context.getString(R.string.prefs_default_units)) ? "kg" : "lbs";
		
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (unitWeight.equalsIgnoreCase("lbs")) prefsEditor.putString("pref_weight", AppUtils.formatFloat(value / 0.45359236f, true, 1));
		else prefsEditor.putString("pref_weight", AppUtils.formatFloat(value * 0.45359236f, true, 1));
		prefsEditor.commit();
    }

	/**
	 * Records that key changed, stamping it with PreferenceHelper.getServerTimeMillis, and raises
	 * hasUpdate so the next onStop of any instance starts a sync. It opens the default preferences
	 * file, the same store this fragment's sharedPreferences points at, and uses apply, so the
	 * writes land asynchronously.
	 */
	static public void setPreferenceUpdated(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        long timestamp = PreferenceHelper.getServerTimeMillis();
        hasUpdate = true;

        // Profile keys get only the shared user-scoped stamp; every other key gets both its own
        // "pref_timestamp_<key>" stamp and the global "pref_timestamp", so one edit to pref_weight
        // writes two longs with the same value.
        if (profileKeys.contains(key)) {
			// update profile timestamp instead:
			editor.putLong(PreferenceHelper.getUserScopedKey("prefile_timestamp"), timestamp);
		} else {
			// update individual timestamp:
			editor.putLong("pref_timestamp_" + key, timestamp);

			// global timestamp
			editor.putLong("pref_timestamp", timestamp);
		}

		// These writes fire onSharedPreferenceChanged again for the stamp keys; they go no further
		// as long as no Preference on screen uses a stamp key, because the listener acts only when
		// findPreference finds one.
		editor.apply();
	}

	/**
	 * Returns 0 unless overridden.
	 */
	public int getTitleResId() {
        return 0;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        Context context = this.getActivity();
		// "<package>_preferences" in MODE_PRIVATE is the file that
		// PreferenceManager.getDefaultSharedPreferences opens, so this fragment,
		// setPreferenceUpdated and the category dialog share one store.
		sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		PreferenceHelper.initialize(this.getActivity(), true);
	}

	/**
	 * Routes each custom preference type to its own dialog and returns after showing it, so only
	 * preferences matching none of those types reach super. The EditTextPreference branch does not
	 * return: it only installs a bind listener and then falls through the remaining type checks.
	 */
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
        //check if dialog is already showing
        if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }

		if (preference instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) preference;

			// Installed again each time the dialog is requested, replacing the earlier listener,
			// so the input type is applied when the dialog binds its EditText.
			editTextPref.setOnBindEditTextListener(editText -> {
				if (!editTextPref.getKey().equals("pref_first_name") &&
						!editTextPref.getKey().equals("pref_last_name")) {
					// Every EditTextPreference except the two name fields gets a decimal keypad.
					editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				}
			});
		}

        if (preference instanceof DatePreference) {
            final DatePreference pref = (DatePreference) preference;

            // Opens on the date held in pref.calendar; the callback clears the calendar to epoch 0
            // so no field of the previous value survives, then sets the picked day at 00:00:00.000
            // in the calendar's own time zone. Unlike the time branch, no refresh follows.
            DateDialog.show(getContext(), preference.getTitle().toString(), (view, year, monthOfYear, dayOfMonth) -> {
                final Calendar calendar = pref.calendar;
                calendar.setTimeInMillis(0);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                pref.setTimeValue(calendar.getTimeInMillis());
			}, pref.calendar.get(Calendar.YEAR), pref.calendar.get(Calendar.MONTH), pref.calendar.get(Calendar.DAY_OF_MONTH));

            return;
        } else if (preference instanceof MedicationPreference) {
			// Hands title and key to ActionDialogHandler; only OK triggers refresh, while cancel
			// and neutral do nothing.
			FragmentActivity activity = getActivity();
			String title = preference.getTitle().toString();
			String key = preference.getKey();
			DialogCallback callback = new DialogCallback() {
				@Override
				public void onCancel() {}

				@Override
				public void onNeutral() {}

				@Override
				public void onOK() {
					BasePreferenceFragment.this.refresh();
				}
			};
			ActionDialogHandler handler = new ActionDialogHandler(2);
			handler.setupDialog(activity, title, key, callback);
			handler.showDialog();
			return;
		} else if (preference instanceof HourlyInputPreference) {
			// HourlyInputDialog edits the value under this key; OK refreshes so summaries such as
			// the basal, ratio or sensitivity ones show the new state.
			HourlyInputDialog.show(getActivity(), preference.getKey(), new DialogCallback() {
				@Override
				public void onCancel() {}

				@Override
				public void onNeutral() {}

				@Override
				public void onOK() {
					BasePreferenceFragment.this.refresh();
				}
			});
			return;
		} else if (preference instanceof CategoryPreference) {
			// Builds a SearchSettingsDialog from R.layout.dialog_category and fills its fields:
			// owner holds the preference key, resultView the callback, and container and
			// languageBoxes the name field and delete view looked up in dialog.view.
			FragmentActivity activity = getActivity();
			String title = preference.getTitle().toString();
			String key = preference.getKey();
			DialogCallback callback = new DialogCallback() {
				@Override
				public void onCancel() {}

				@Override
				public void onNeutral() {}

				@Override
				public void onOK() {
					BasePreferenceFragment.this.refresh();
				}
			};
			SearchSettingsDialog dialog = new SearchSettingsDialog(activity, R.layout.dialog_category, title);
			dialog.container = null;
			dialog.languageBoxes = null;
			dialog.item = null;
			dialog.owner = key;
			dialog.resultView = callback;
			View view = dialog.view;
			dialog.container = (EditText) view.findViewById(R.id.category_name);
			dialog.languageBoxes = (TextView) view.findViewById(R.id.category_delete);

			// a new category has nothing to delete
			if (key.equals("pref_add_category")) {
				((TextView) dialog.languageBoxes).setVisibility(View.GONE);
				dialog.item = new Category();
			} else {
				// Any other key edits an existing category parsed from its stored string, "{}"
				// when the key is absent; its name fills the text field and the delete view is
				// shown with a ClickDispatcher bound to this dialog and key.
				Category category = Category.parseCategory(PreferenceManager.getDefaultSharedPreferences(activity)
						.getString(key, "{}"));
				dialog.item = category;
				((EditText) dialog.container).setText(category.name);
				((TextView) dialog.languageBoxes).setVisibility(View.VISIBLE);
				((TextView) dialog.languageBoxes).setOnClickListener(new ClickDispatcher(0, dialog, key));
			}
			dialog.show(false, false);
			return;
		}

        if (preference instanceof TimePreference) {
			final TimePreference pref = (TimePreference) preference;
			// The callback clears pref.calendar to epoch 0 and sets only hour and minute, so the
			// stored value is a time of day on the epoch day in the calendar's zone;
			// updateTimeSummary reads such values back with a UTC formatter. The picker runs in
			// 24-hour mode when PreferenceHelper.is24HourFormat says so, and a picked time
			// refreshes the summaries.
			TimePickerDialog dialog = new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
				Calendar calendar = pref.calendar;
				calendar.setTimeInMillis(0);
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);

				pref.setTimeValue(calendar.getTimeInMillis());

				this.refresh();
			}, pref.calendar.get(Calendar.HOUR_OF_DAY), pref.calendar.get(Calendar.MINUTE), PreferenceHelper.is24HourFormat(getActivity()));

			dialog.show();
			return;
        }

        // Reached only by preferences that matched none of the custom types above, including an
        // EditTextPreference after its bind listener is set.
        super.onDisplayPreferenceDialog(preference);
	}

	@Override
    public void onPause() {
		super.onPause();
		// Pairs with the register call in onResume, so changes made while the screen is paused do
		// not call back into this fragment.
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

	/**
	 * Hook called from onSharedPreferenceChanged with the changed key passed as newValue, not the
	 * new value; the caller ignores the result.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	};
	
	/**
	 * Reopens the store and registers the listener on every resume, snapshots the unit settings,
	 * and calls reloadSummaries last, after r and sharedPreferences are set, because the update
	 * helpers read both.
	 */
	@Override
	public void onResume() {
		super.onResume();

        PreferenceHelper.initialize(this.getActivity(), true);

        this.r = getResources();
        Context context = this.getActivity();
		sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// Set up a listener whenever a key changes		
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        String className = this.getClass().getName();

        UiHelper.recreateIfLanguageChanged(this.getActivity(), className);

		// currentUnits falls back to the default units resource and currentGlucoseUnit to
		// "mmol/L", the same defaults the convert helpers use.
		currentUnits = sharedPreferences.getString("pref_units", getResources().getString(R.string.prefs_default_units));
		currentGlucoseUnit = sharedPreferences.getString("pref_glucose_unit", "mmol/L");

        StatsEngine.getInstance(getActivity());

		PreferenceHelper.initialize(this.getActivity(), true);
        
        reloadSummaries();
	}
	
	/**
	 * Acts only on keys that have a Preference on this screen; a key changed elsewhere is neither
	 * passed to onPreferenceChange nor stamped, even when it is in SYNC_PREFERENCES.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    Preference pref = findPreference(key);
	    if (pref != null) {
	        this.onPreferenceChange(pref, key);

			if (SYNC_PREFERENCES_SET.contains(key)) {
				setPreferenceUpdated(getActivity(), key);
			}
        }
	}

    @Override
    public void onStart() {
        super.onStart();
        // Clears the shared flag, so onStop syncs only after changes stamped since a screen last
        // started.
        hasUpdate = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        AnalyticsUtils.handleFragment(getActivity());

        // if was any change, trigger update!
        if (hasUpdate) {
			// The StatsEngine work runs on a new thread through CallbackRunner, and
			// ReportUtils.startSync is called right after without waiting for it; hasUpdate is not
			// cleared here but in the next onStart.
			StatsEngine engine = StatsEngine.getInstance(getActivity());
			new Thread(new CallbackRunner(engine, 5)).start();

			ReportUtils.startSync(getActivity(), true, true, true, false, false, false);
        }
    }

	/**
	 * Used by the dialog callbacks; it only forwards to reloadSummaries.
	 */
	public void refresh() {
		reloadSummaries();
	}

	/**
	 * Empty here; onResume and refresh both call it, so an override is where a screen rebuilds its
	 * summaries.
	 */
	public void reloadSummaries() {
    }
    
    /**
     * Shows the stored minutes as hours in half steps: 180 gives 3.0, round and floor both 3,
     * shown as "3"; 90 gives 1.5, round 2 and floor 1, shown as "1½". Any fraction of at least one
     * half shows ½ (100 minutes shows "1½"), a smaller one is dropped (70 shows "1").
     * Integer.parseInt throws on a value that is not a whole number, and a missing Preference
     * throws at setSummary.
     */
    @SuppressLint("DefaultLocale")
	public void updateActiveInsulinDuration() {
    	String activeDuration = sharedPreferences.getString("pref_insulin_activity_duration", "180");
    	int intSum = Integer.parseInt(activeDuration);
    	Preference pref = findPreference("pref_insulin_activity_duration");
    	
    	float sum = intSum / 60f;
    	int round = Math.round(sum);
    	int floor = (int) sum;
    	pref.setSummary(getString(R.string.prefs_activity_duration_summary, (round == floor) ? StringUtils.concat(floor, "") : floor + "½"));
   }
    
    /**
     * Maps the stored value to its label by position: the index matched in
     * prefs_activity_factor_values picks the text from prefs_activity_factor_entries, so both
     * arrays must keep the same order. An empty value shows the default text; a value not in the
     * values array leaves the summary as it was.
     */
    public void updateActivityFactor() {
    	String activityFactor = sharedPreferences.getString("pref_activity_factor", "");    	
    	Preference pref = findPreference("pref_activity_factor");
    	
    	Resources res = getResources();
    	if (activityFactor.isEmpty()) pref.setSummary(res.getString(R.string.prefs_activity_factor_default));
    	else {
    		CharSequence[] values = res.getTextArray(R.array.prefs_activity_factor_values);
	    	for (int i = 0; i < values.length; i++) {
	    		if (activityFactor.equals(values[i])) {
	    	    	CharSequence[] entries = res.getTextArray(R.array.prefs_activity_factor_entries);
	    	    	pref.setSummary(entries[i]);  	
	    		}
	    	}    		
    	}
    }

    /**
     * Returns quietly when the key has no Preference. An empty stored value shows the
     * not-available text; otherwise the Preference's current summary is set back unchanged.
     */
    @SuppressWarnings("ConstantConditions")
    public void updateBasalRateSummary(String key) {
        HourlyInputPreference pref = ((HourlyInputPreference) findPreference(key));

        if (pref == null) return;

        pref.setSummary(sharedPreferences.getString(key, "").isEmpty() ? r.getString(R.string.not_available) : pref.getSummary());
    }

    /**
     * Long.MIN_VALUE marks an unset birthday and shows the prompt text; any other stamp is
     * formatted with PreferenceHelper.getDateFormat and followed by the age from
     * PreferenceHelper.getAgeYears in parentheses.
     */
    @SuppressWarnings("deprecation")
    public void updateBirthday() {

	    java.text.DateFormat dateFormat = new SimpleDateFormat(PreferenceHelper.getDateFormat());
		long timestamp = sharedPreferences.getLong("pref_birthday", Long.MIN_VALUE);
	    Preference pref = findPreference("pref_birthday");

	    Resources res = getResources();

	    if (timestamp == Long.MIN_VALUE) pref.setSummary(res.getString(R.string.prefs_birthday_summary));
	    else pref.setSummary(dateFormat.format(new Date(timestamp)) + " (" + res.getString(R.string.age_years, PreferenceHelper.getAgeYears() + " " + res.getString(R.string.years)) + ")");
	}

    /**
     * Reads the entries array at the index of the stored value in prefs_pump_brand_values, so both
     * arrays must keep one order; an absent value counts as "OTHER".
     */
    @SuppressWarnings("ConstantConditions")
    public void updateBrand() {
		ListPreference pref = (ListPreference) getPreferenceManager().findPreference("pref_pump_brand");
		String current = sharedPreferences.getString("pref_pump_brand", "OTHER");
		int i = AppUtils.findStringIndex(getActivity(), R.array.prefs_pump_brand_values, current);
		pref.setSummary(getActivity().getResources().getStringArray(R.array.prefs_pump_brand_entries)[i]);
	}

    /**
     * Defaults to true when the key is absent, so the on text shows until the user turns it off.
     */
    public void updateCalcActiveInsulin() {
    	boolean value = sharedPreferences.getBoolean("pref_calc_active_insulin", true);    	

    	Preference pref = findPreference("pref_calc_active_insulin");
    	pref.setSummary(pref.getContext().getString(value ? R.string.prefs_calc_active_insulin_summary_on : R.string.prefs_calc_active_insulin_summary_off));
    }

    /**
     * Three stored codes have their own labels; any other string falls to the generic
     * exchange-units label.
     */
    public void updateCarbohydrateUnit() {
    	Preference pref = findPreference("pref_carbohydrates_unit");
		String unit = sharedPreferences.getString("pref_carbohydrates_unit", "GRAMS");

		switch (unit) {
			case "BU":
				pref.setSummary(r.getString(R.string.bu_label));
				break;
			case "GRAMS":
				pref.setSummary(r.getString(R.string.grams_label));
				break;
			case "EXCH10":
				pref.setSummary(r.getString(R.string.exchange_units_label));
				break;
			default:
				pref.setSummary(r.getString(R.string.carbohydrate_exchange_units));
				break;
		}
    }

    /**
     * Only the exact string "mmol/L", also the default, shows the mmol label; every other value
     * shows mg/dL.
     */
    public void updateCholesterolUnit() {
    	Preference pref = findPreference("pref_cholesterol_unit");
    	if (sharedPreferences.getString("pref_cholesterol_unit", "mmol/L").equals("mmol/L"))
    		pref.setSummary(r.getString(R.string.mmol_per_liter));
    	else
    		pref.setSummary(r.getString(R.string.mg_per_deciliter));
    }

    /**
     * Same rule as updateBasalRateSummary for pref_carbohydrates_ratios but without the null
     * check, so the Preference must exist on this screen.
     */
    @SuppressWarnings("ConstantConditions")
    public void updateCoverageData() {
		HourlyInputPreference pref = (HourlyInputPreference) findPreference("pref_carbohydrates_ratios");
		pref.setSummary(sharedPreferences.getString("pref_carbohydrates_ratios", "").isEmpty() ? r.getString(R.string.not_available) : pref.getSummary());
    }

    /**
     * An empty stored format shows PreferenceHelper's current pattern instead; both are
     * uppercased, so "dd/MM/yyyy" displays as "DD/MM/YYYY".
     */
    public void updateDateFormat() {
		String timeFormat = sharedPreferences.getString("pref_date_format", "");

		if (timeFormat.isEmpty()) {
			findPreference("pref_date_format").setSummary(PreferenceHelper.getDateFormat().toUpperCase());
		} else {
			findPreference("pref_date_format").setSummary(timeFormat.toUpperCase());
		}
    }
    
    /**
     * Returns early without stamping when the screen has no first-name Preference. Otherwise each
     * call, even without an edit, stamps the profile through PreferenceHelper.setPrefileTimestamp
     * with the device clock, not the server time used by setPreferenceUpdated.
     */
    public void updateFirstName() {
		String firstName = sharedPreferences.getString("pref_first_name", "");
		Preference pref = findPreference("pref_first_name");
		if (pref == null) return;

		Resources res = getResources();
		pref.setSummary(firstName.isEmpty() ? res.getString(R.string.not_provided) : firstName);
		PreferenceHelper.setPrefileTimestamp(System.currentTimeMillis());
	}

    /**
     * Maps the stored size to an item of prefs_ui_font_size_values: NORMAL to index 1, LARGE to 2,
     * EXTRA_LARGE to 3 and anything else to 0, so the array needs at least four items. The raw
     * stored value, not the label, is returned.
     */
    public String updateFontSizeSummary() {
        Preference pref = findPreference("pref_font_size");
        String value = sharedPreferences.getString("pref_font_size", "NORMAL");

        String[] entries = getResources().getStringArray(R.array.prefs_ui_font_size_values);
        String entryValue = entries[0];

        if (value.equalsIgnoreCase("NORMAL")) entryValue = entries[1];
        else if (value.equalsIgnoreCase("LARGE")) entryValue = entries[2];
        else if (value.equalsIgnoreCase("EXTRA_LARGE")) entryValue = entries[3];

        pref.setSummary(entryValue);

        return value;
    }
    
    /**
     * Builds the summary for one glucose target. With convert set and a non-empty value,
     * convertTarget rewrites the stored value and the number is read again. Whether to show mg/dL
     * comes from PreferenceHelper.isGlucoseUnitMgDl, while the unit text comes from
     * pref_glucose_unit: in mg/dL the number is cut to an int, so 99.9 shows as "99 mg/dL";
     * otherwise NumberFormatter formats it with the argument 1 and the unit is appended.
     */
    public void updateGlucoseTargets(String key, boolean convert) {

    	String value = sharedPreferences.getString(key, "");
    	float numeric = value.isEmpty() ? 0 : AppUtils.parseLocalizedFloat(value);
		String units = sharedPreferences.getString("pref_glucose_unit", "mmol/L");

    	Preference pref = findPreference(key);
    	
    	Resources res = getResources();
    	if (!value.isEmpty() && convert) {
    		convertTarget(key, sharedPreferences);
    		numeric = AppUtils.parseLocalizedFloat(sharedPreferences.getString(key, ""));
    	}
		String summary;
		if (PreferenceHelper.isGlucoseUnitMgDl()) {
			summary = ((int) numeric) + " " + units;
		} else {
			StringBuilder builder = new StringBuilder();
			NumberFormatter.format(numeric, 1, true, builder, " ");
			summary = builder.append(units).toString();
		}

    	// An empty value replaces the number with a label chosen by key plus the unit in
    	// parentheses; pref_glucose_hi, pref_glucose_hi_after_meal and any unlisted key take the
    	// default high label.
    	if (value.isEmpty()) {
      	  
    		switch (key) {
    		case "pref_glucose_too_low":
    			summary = StringUtils.concat(res.getString(R.string.glucose_target_too_low), " (", units, ")");
    			break;
    		case "pref_glucose_too_hi":
    		case "pref_glucose_too_hi_after_meal":
    			summary = StringUtils.concat(res.getString(R.string.glucose_target_too_hi), " (", units, ")");
    			break;
    		case "pref_glucose_low":
    		case "pref_glucose_low_after_meal":
    			summary = StringUtils.concat(res.getString(R.string.glucose_target_low), " (", units, ")");
    			break;
    		case "pref_glucose_target":
    			summary = StringUtils.concat(res.getString(R.string.glucose_target), " (", units, ")");
    			break;
    		default:
    			summary = StringUtils.concat(res.getString(R.string.glucose_target_hi), " (", units, ")");
    			break;
    		}
    	} 
    	
    	// Only this last step needs the Preference, so conversion still happens for a key not
    	// shown on this screen.
    	if (pref != null) pref.setSummary(summary);
    }

    /**
     * Shows the stored unit string as it is and returns it, "mmol/L" when absent.
     */
    public String updateGlucoseUnitSummary() {
    	Preference pref = findPreference("pref_glucose_unit");
    	String unit = sharedPreferences.getString("pref_glucose_unit", "mmol/L");
        pref.setSummary(unit);
        return unit;
	}

    /**
     * Only the exact string "percent", also the default, shows the percent label; every other
     * value shows mmol/mol.
     */
    public void updateHbA1cUnit() {
    	Preference pref = findPreference("pref_hba1c_unit");
    	if (sharedPreferences.getString("pref_hba1c_unit", "percent").equals("percent"))
    		pref.setSummary(r.getString(R.string.hba1c_summary_pref));
    	else
    		pref.setSummary(r.getString(R.string.hba1c_mmol_per_mol));
    }
    
    /**
     * The unit label follows pref_units: the default units give cm, anything else in. With convert
     * set, convertHeight rewrites the stored value; the new text is read back only when the old
     * one was non-empty and is then put into the EditTextPreference, so its dialog opens on the
     * converted number. An empty height shows the prompt text followed by the unit in parentheses,
     * such as "(cm)".
     */
    public void updateHeight(boolean convert) {
    	String height = sharedPreferences.getString("pref_height", "");
		String unit = sharedPreferences.getString("pref_units", getString(R.string.prefs_default_units))
				.equalsIgnoreCase(getString(R.string.prefs_default_units)) ? "cm" : "in";
		Preference pref = findPreference("pref_height");
    	
    	if (convert) {
			convertHeight(this.getActivity(), sharedPreferences);
			if (!height.isEmpty()) height = sharedPreferences.getString("pref_height", "");
			// The cast requires pref_height to be an EditTextPreference.
			if (pref != null) ((EditTextPreference) pref).setText(height);
    	}

    	Resources res = getResources();
    	String summary = StringUtils.concat(height, " ", unit);
    	if (height.isEmpty()) summary = StringUtils.concat(res.getString(R.string.prefs_height_summary), " (", unit, ")");

    	if (pref != null) pref.setSummary(summary);
    }
    
    /**
     * Defaults to off when the key is absent.
     */
    public void updateIncludeSensorData() {
    	boolean value = sharedPreferences.getBoolean("pref_include_sensor_data", false);
    	Preference pref = findPreference("pref_include_sensor_data");
    	pref.setSummary(pref.getContext().getString(value ? R.string.prefs_include_sensor_data_on : R.string.prefs_include_sensor_data_off));
    }
        
    /**
     * Same rule as updateCholesterolUnit for pref_ketones_unit.
     */
    public void updateKetonesUnit() {
    	Preference pref = findPreference("pref_ketones_unit");
    	if (sharedPreferences.getString("pref_ketones_unit", "mmol/L").equals("mmol/L"))
    		pref.setSummary(r.getString(R.string.mmol_per_liter));
    	else
    		pref.setSummary(r.getString(R.string.mg_per_deciliter));
    }

    /**
     * Looks up the label for the stored code in PreferenceHelper.labelsByKey, "en" when absent,
     * and returns the code.
     */
    public String updateLanguageSummary() {
    	Preference pref = findPreference("pref_language");

    	String language = sharedPreferences.getString("pref_language", "en");
		pref.setSummary((String) PreferenceHelper.labelsByKey.get(language));
    	
    	return language;
    }
    

    /**
     * Same as updateFirstName for pref_last_name, including the profile stamp on each call.
     */
    public void updateLastName() {
		String lastName = sharedPreferences.getString("pref_last_name", "");
		Preference pref = findPreference("pref_last_name");
		if (pref == null) return;
		
		Resources res = getResources();
		pref.setSummary(lastName.isEmpty() ? res.getString(R.string.not_provided) : lastName);
		PreferenceHelper.setPrefileTimestamp(System.currentTimeMillis());
	}

    /**
     * A stored id other than 0 shows PreferenceHelper's medication name for it, asked with false;
     * 0 means a free-text medication, so the stored other-name is shown, or the default summary
     * when that is empty. Integer.parseInt throws if the stored string is not a whole number.
     */
    public void updateLongInsulinData() {
		String value = sharedPreferences.getString("pref_medication_2", "0");
		Preference pref = findPreference("pref_medication_2");
		if (pref == null) return;

		int intValue = Integer.parseInt(value);
		String name = PreferenceHelper.getMedicationName(intValue, false);

		// show name of kind of medication:
		if (intValue != 0) {
			pref.setSummary(name);
		} else {
			// only if 0, use the other name or the default summary:
			name = sharedPreferences.getString("pref_medication_2_other_name", "");
			if (!name.isEmpty()) pref.setSummary(name);
			else pref.setSummary(pref.getContext().getString(R.string.prefs_medication_2_summary));
		}
	}

    /**
     * Besides the summary, setValueIndex moves the list's selection to the stored value's index,
     * so dose_precision_values and dose_precision_names must keep one order.
     */
    @SuppressWarnings("ConstantConditions")
    public void updatePrecision() {
		ListPreference pref = (ListPreference) getPreferenceManager().findPreference("pref_dose_precision");
		String current = sharedPreferences.getString("pref_dose_precision", "DOSE_PRECISION_0_1");
		int i = AppUtils.findStringIndex(getActivity(), R.array.dose_precision_values, current);
		pref.setValueIndex(i);
		pref.setSummary(getActivity().getResources().getStringArray(R.array.dose_precision_names)[i]);
	}

    /**
     * Same flow as updateLongInsulinData for pref_medication_1 and its other-name key, asking
     * PreferenceHelper with true.
     */
    public void updateRapidInsulinData() {
		String value = sharedPreferences.getString("pref_medication_1", "0");
		Preference pref = findPreference("pref_medication_1");
		if (pref == null) return;

		int intValue = Integer.parseInt(value);
		String name = PreferenceHelper.getMedicationName(intValue, true);

		// show name of kind of medication:
		if (intValue != 0) {
			pref.setSummary(name);
		} else {
			// only if 0, use the other name or the default summary:
			name = sharedPreferences.getString("pref_medication_1_other_name", "");
			if (!name.isEmpty()) pref.setSummary(name);
			else pref.setSummary(pref.getContext().getString(R.string.prefs_medication_1_summary));
		}
	}

    /**
     * Same rule as updateCoverageData for pref_insulin_sensitivities; the Preference must exist.
     */
    @SuppressWarnings({"unused", "ConstantConditions"})
    public void updateSensitivityData() {
		HourlyInputPreference pref = (HourlyInputPreference) findPreference("pref_insulin_sensitivities");
		pref.setSummary(sharedPreferences.getString("pref_insulin_sensitivities", "").isEmpty() ? r.getString(R.string.not_available) : pref.getSummary());
    }
	
    /**
     * A missing key defaults to "Unknown", which is not empty and so shows the unknown label; the
     * prompt text appears only when an empty string is stored. Values other than "Male" and
     * "Female" also show unknown.
     */
    public void updateSex() {
    	String current = sharedPreferences.getString("pref_sex", "Unknown");
    	Preference pref = findPreference("pref_sex");
    	
    	Resources res = getResources();
    	if (current.isEmpty()) pref.setSummary(res.getString(R.string.prefs_sex_summary));
    	else {         		
  	    	String summary = res.getString(R.string.unknown);
  	    	if (current.equals("Male")) summary = res.getString(R.string.male);
  	    	else if (current.equals("Female")) summary = res.getString(R.string.female);
  	    	pref.setSummary(summary);  	
    	}
    }

	/**
	 * Any value other than the four screen codes, including the empty default, shows the
	 * statistics summary.
	 */
	public void updateStartScreenSummary() {
		Preference pref = findPreference("pref_start_screen");
		String value = sharedPreferences.getString("pref_start_screen", "");

		if (value.equalsIgnoreCase("log_entry_screen")) pref.setSummary(getResources().getString(R.string.log_summary));
		else if (value.equalsIgnoreCase("calculator_screen")) pref.setSummary(getResources().getString(R.string.calculator_summary));
		else if (value.equalsIgnoreCase("logbook_screen")) pref.setSummary(getResources().getString(R.string.logbook_summary));
		else if (value.equalsIgnoreCase("graph_screen")) pref.setSummary(getResources().getString(R.string.graph_summary));
		else pref.setSummary(getResources().getString(R.string.statistics_summary));
	}

	/**
	 * Refreshes the therapy summary, then the brand and precision summaries, then enables settings
	 * by therapy kind as PreferenceHelper reports it, not from the value read here. Non-pump
	 * therapy disables the brand list, stores PumpActionsBasalSuspended as true with a synchronous
	 * commit and cancels the basal alarm. Pill therapy disables precision, active insulin (also
	 * unchecked), its duration, sensitivities and ratios; other therapies enable them again but do
	 * not re-check active insulin.
	 */
	@SuppressLint("CommitPrefEdits")
	public void updateTherapy() {
		Preference pref = findPreference("pref_therapy");
		if (pref == null) return;

		String current = sharedPreferences.getString("pref_therapy", "MDI");
		int i = AppUtils.findStringIndex(getActivity(), R.array.therapy_values, current);
		pref.setSummary(getActivity().getResources().getStringArray(R.array.therapy_entries)[i]);

		updateBrand();
		updatePrecision();
		ListPreference listPref = (ListPreference) getPreferenceManager().findPreference("pref_pump_brand");

		if (PreferenceHelper.isTherapyPump()) {
			listPref.setEnabled(true);
		} else {
			listPref.setEnabled(false);

			// mark basal as suspended
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("PumpActionsBasalSuspended", true);
			BasalBroadcastReceiver.cancelBasalAlarm(getActivity());
			editor.commit();
		}

		// disable specific settings when pills therapy
		Preference precisionPref = getPreferenceManager().findPreference("pref_dose_precision");
		CheckBoxPreference activeInsulinPref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_calc_active_insulin");
		Preference activeDurationPref = getPreferenceManager().findPreference("pref_insulin_activity_duration");
		Preference sensitivitiesPref = getPreferenceManager().findPreference("pref_insulin_sensitivities");
		Preference ratioPref = getPreferenceManager().findPreference("pref_carbohydrates_ratios");

		if (PreferenceHelper.isTherapyPills()) {
			precisionPref.setEnabled(false);
			activeInsulinPref.setEnabled(false);
			activeInsulinPref.setChecked(false);
			activeDurationPref.setEnabled(false);
			sensitivitiesPref.setEnabled(false);
			ratioPref.setEnabled(false);
		} else {
			precisionPref.setEnabled(true);
			activeInsulinPref.setEnabled(true);
			activeDurationPref.setEnabled(true);
			sensitivitiesPref.setEnabled(true);
			ratioPref.setEnabled(true);
		}
	}

	/**
	 * When the key is absent, the system 24-hour setting decides the summary.
	 */
	public void updateTimeFormat() {
        boolean _24time = sharedPreferences.getBoolean("pref_is24time_format", android.text.format.DateFormat.is24HourFormat(this.getActivity()));
        findPreference("pref_is24time_format").setSummary(_24time ? getString(R.string.hh_mm) : getString(R.string.hh_mm_am_pm));
    }
    
    /**
     * Formats the stored millis in UTC with the pattern PreferenceHelper picks for the context; a
     * missing value reads as 0, which shows as midnight, such as 00:00 in a 24-hour pattern.
     */
    public void updateTimeSummary(String key) {
        TimePreference pref = ((TimePreference) findPreference(key));
        
        if (pref == null) return;

        long timestamp = sharedPreferences.getLong(key, 0);

        java.text.DateFormat format = new SimpleDateFormat(PreferenceHelper.getTimeFormatPattern(pref.getContext()));
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = format.format(new Date(timestamp));

        pref.setSummary(time);
    }
    
    /**
     * Compares the stored value with the default units string from the given Resources and shows
     * the matching label; the raw stored value is returned.
     */
    public String updateUnitsSummary(Resources res) {
    	Preference pref = findPreference("pref_units");
    	String unit = sharedPreferences.getString("pref_units", getString(R.string.prefs_default_units));
    	
    	if (unit.equals(res.getString(R.string.prefs_default_units))) pref.setSummary(res.getString(R.string.prefs_default_units_eu));
    	else pref.setSummary(res.getString(R.string.prefs_default_units_us));

    	return unit;
	}

    /**
     * Same flow as updateHeight for pref_weight with kg or lbs, but the empty-value prompt comes
     * from the field r, so onResume must have run first.
     */
    public void updateWeight(boolean convert) {
    	String weight = sharedPreferences.getString("pref_weight", "");    	

    	String unit = sharedPreferences.getString("pref_units", getString(R.string.prefs_default_units))
				.equalsIgnoreCase(getString(R.string.prefs_default_units)) ? "kg" : "lbs";

    	Preference pref = findPreference("pref_weight");
    	if (convert) {
			convertWeight(this.getActivity(), sharedPreferences);
			if (!weight.isEmpty()) weight = sharedPreferences.getString("pref_weight", "");
			if (pref != null) ((EditTextPreference) pref).setText(weight);
    	}    	
    	
    	String summary = StringUtils.concat(weight, " ", unit);
    	if (weight.isEmpty()) summary = StringUtils.concat(r.getString(R.string.prefs_weight_summary), " (", unit, ")");
    	
    	if (pref != null) pref.setSummary(summary);
    }
}
