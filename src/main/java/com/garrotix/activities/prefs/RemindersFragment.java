/*
 * Shows the reminder settings and turns stored values into readable summaries. For alarm, sound
 * duration and the three automatic reminders, the stored value's index in a values array picks the
 * label at the same index in the matching entries array, so each pair of arrays must stay in the
 * same order. The sound summary is the title of the stored ringtone. onPreferenceChange refreshes
 * only the summary of the key that changed.
 */
package com.garrotix.activities.prefs;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.garrotix.R;
import com.garrotix.activities.Preferences;
import com.lorvivel.wtf.ResourceUtils;
import com.lorvivel.wtf.ViewUtils;

public class RemindersFragment extends Preferences.PreferencesBaseFragment
		implements Preference.OnPreferenceChangeListener {

	@Override
	public String getTitleCategoryKey() {
		return "pref_category_reminders";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.reminders_preferences);
		hideTitleCategoryOnDualPane();

		ViewUtils.logScreen(getClass().getName(), getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void reloadSummaries() {
		updateSound(sharedPreferences);
		updateSoundDuration(sharedPreferences);
		updateAlarm(sharedPreferences);
		updateAutoReminder(sharedPreferences, "pref_reminder_carb_auto");
		updateAutoReminder(sharedPreferences, "pref_reminder_low_glucose_auto");
		updateAutoReminder(sharedPreferences, "pref_reminder_hi_glucose_auto");
	}

	/**
	 * The stored value defaults to "0"; its position in alarm_signal_spinner_values selects the
	 * label from alarm_signal_spinner_entries.
	 */
	void updateAlarm(SharedPreferences sharedPreferences) {
		String alarm = sharedPreferences.getString("pref_reminder_alarm", "0");
		Preference alarmPref = findPreference("pref_reminder_alarm");
		// Set summary to be the user-description for the selected value
		String[] alarmEntries = getActivity().getResources().getStringArray(R.array.alarm_signal_spinner_entries);
		int index = ResourceUtils.getArrayIndex(getActivity(), R.array.alarm_signal_spinner_values, alarm);
		alarmPref.setSummary(alarmEntries[index]);
	}

	/**
	 * Shared by the three automatic reminder keys; an unset key defaults to "-1" before the
	 * lookup.
	 */
	void updateAutoReminder(SharedPreferences sharedPreferences, String reminderPreferenceKey) {
		String reminder = sharedPreferences.getString(reminderPreferenceKey, "-1");
		int index = ResourceUtils.getArrayIndex(getActivity(), R.array.pref_logentry_reminders_values, reminder);
		String[] reminderEntries = getActivity().getResources().getStringArray(R.array.pref_logentry_reminders_entries);
		String reminderText = reminderEntries[index];
		Preference reminderPref = findPreference(reminderPreferenceKey);
		reminderPref.setSummary(reminderText);
	}

	/**
	 * The stored value is a ringtone URI and defaults to the system alarm sound.
	 */
	void updateSound(SharedPreferences sharedPreferences) {
		String filePath = sharedPreferences.getString("pref_reminder_sound", "content://settings/system/alarm_alert");
		Preference soundPref = findPreference("pref_reminder_sound");
		if (soundPref == null) {
			return;
		}
		
		String ringtoneTitle = "";

		// getRingtone can return null for a URI it cannot resolve; ringtoneTitle then stays empty
		// until the fallback below sets it.
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(filePath));
		if (ringtone != null) {
			ringtoneTitle = ringtone.getTitle(getActivity());
		}

		// fall back to the default alarm sound
		if (ringtone == null) {
			ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse("content://settings/system/alarm_alert"));
			ringtoneTitle = ringtone.getTitle(getActivity());
		}

		soundPref.setSummary(ringtoneTitle);
	}

	/**
	 * Defaults to "10". The matched duration label is inserted into the
	 * pref_alert_duration_summmary format string.
	 */
	void updateSoundDuration(SharedPreferences sharedPreferences) {
		String duration = sharedPreferences.getString("pref_reminder_sound_duration", "10");
		Preference durationPref = findPreference("pref_reminder_sound_duration");
		int index = ResourceUtils.getArrayIndex(getActivity(), R.array.pref_reminder_sound_duration_values, duration);
		String[] durationEntries = getActivity().getResources().getStringArray(R.array.pref_reminder_sound_duration_entries);
		String durationText = durationEntries[index];
		durationPref.setSummary(getString(R.string.pref_alert_duration_summmary, durationText));
	}

	/**
	 * Keys not listed fall through with no summary change; true is always returned, so the new
	 * value is kept.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object arg1) {
		if (pref.getKey().equals("pref_reminder_sound")) {
			updateSound(sharedPreferences);
		}
		else if (pref.getKey().equals("pref_reminder_sound_duration")) {
			updateSoundDuration(sharedPreferences);
		}
		else if (pref.getKey().equals("pref_reminder_alarm")) {
			updateAlarm(sharedPreferences);
		}
		else if (pref.getKey().equals("pref_reminder_carb_auto")
				|| pref.getKey().equals("pref_reminder_low_glucose_auto")
				|| pref.getKey().equals("pref_reminder_hi_glucose_auto")) {
			updateAutoReminder(sharedPreferences, pref.getKey());
		}
		return true;
	}

}
