/*
 * Shows the reminder settings and keeps each summary in step with the stored value. Most summaries
 * look up the stored string in a values array and show the entry at the same index of the matching
 * entries array. The sound summary instead shows the title of the chosen ringtone.
 * onPreferenceChange refreshes the summary for the changed key, and reloadSummaries refreshes all
 * six.
 */
package com.garrotix.activities.prefs;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;

import com.garrotix.R;

public class RemindersPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public int getTitleResId() {
        return R.string.reminders;
    }

    @Override
    public void onCreatePreferences(Bundle icicle, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_reminders, rootKey);

        UiHelper.applyLanguage(getActivity(), getClass().getName());

        UiHelper.applyLanguage(getActivity(), getClass().getName());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Each key is tested separately, so only the matching summary is refreshed. Unknown keys
        // fall through, and the change is still accepted by returning true.
        if (preference.getKey().equals("pref_reminder_sound")) {
            updateSound(sharedPreferences);
        }

        if (preference.getKey().equals("pref_reminder_sound_duration")) {
            updateSoundDuration(sharedPreferences);
        }

        if (preference.getKey().equals("pref_reminder_alarm")) {
            updateAlarm(sharedPreferences);
        }

        if (preference.getKey().equals("pref_reminder_carb_auto") || preference.getKey().equals("pref_reminder_low_glucose_auto") || preference.getKey().equals("pref_reminder_hi_glucose_auto")) {
            updateAutoReminder(sharedPreferences, preference.getKey());
        }

        return true;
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

    public void updateAlarm(SharedPreferences sharedPreferences) {
        // "0" is the value used when nothing is stored yet.
        String alarmString = sharedPreferences.getString("pref_reminder_alarm", "0");
        Preference alarmPref = findPreference("pref_reminder_alarm");
        // The values and entries arrays must be parallel: if the stored string is the third value
        // (index 2), the label shown is the third entry.
        int idx = AppUtils.findStringIndex(getActivity(), R.array.prefs_reminder_alarm_values, alarmString);
        String alarmLabel = getActivity().getResources().getStringArray(R.array.prefs_reminder_alarm_entries)[idx];
        alarmPref.setSummary(alarmLabel);
    }

    /**
     * Shared by the three automatic reminder keys named in onPreferenceChange and reloadSummaries.
     * An unset key reads as "-1", which must also appear in the values array.
     */
    public void updateAutoReminder(SharedPreferences sharedPreferences, String preferenceName) {
        String alarmString = sharedPreferences.getString(preferenceName, "-1");
        int idx = AppUtils.findStringIndex(getActivity(), R.array.prefs_reminder_auto_ntimes_values, alarmString);
        String alarmLabel = getActivity().getResources().getStringArray(R.array.prefs_reminder_auto_ntimes_entries)[idx];
        Preference alarmPref = findPreference(preferenceName);
        alarmPref.setSummary(alarmLabel);
    }

    public void updateSound(SharedPreferences sharedPreferences) {
        String soundUri = sharedPreferences.getString("pref_reminder_sound", "content://settings/system/alarm_alert");

        Preference handlerPref = findPreference("pref_reminder_sound");
        // Returns early when the preference is not in the inflated hierarchy, since there is
        // nothing to label.
        if (handlerPref == null){
            return;
        }
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(soundUri));
        // If the stored URI yields no ringtone, the system alarm alert is used so a title can
        // still be shown.
        if (ringtone == null){
            ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse("content://settings/system/alarm_alert"));
        }

        handlerPref.setSummary(ringtone.getTitle(getActivity()));
    }

    public void updateSoundDuration(SharedPreferences sharedPreferences) {

        String duration = sharedPreferences.getString("pref_reminder_sound_duration", "10");

        Preference handlerPref = findPreference("pref_reminder_sound_duration");
        int idx = AppUtils.findStringIndex(getActivity(), R.array.prefs_reminder_sound_duration_values, duration);
        String alarmLabel = getActivity().getResources().getStringArray(R.array.prefs_reminder_sound_duration_entries)[idx];

        // The duration label, "10" when nothing is stored, is inserted into the summary format
        // string rather than shown on its own.
        String name = getString(R.string.pref_reminder_sound_duration_summary, alarmLabel);

        handlerPref.setSummary(name);
    }
}
