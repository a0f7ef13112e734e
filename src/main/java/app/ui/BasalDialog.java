/*
 * Shows a pump basal dialog for suspending delivery, switching among up to three basal profiles,
 * or setting a temporary basal by percent or absolute rate for a chosen duration. The constructor
 * binds the views and hides each profile button whose rate list is empty. It then restores the
 * last action from default SharedPreferences keys prefixed PumpActionsBasal. While the user edits,
 * BasalClickListener and TextChangeWatcher call back into restoreChoices and the radio buttons.
 * onConfirm stores the chosen action, saves a LogEntry through EntryStore and schedules or cancels
 * basal alarms. It then reloads stats, widgets, sync and the main activity.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.database.EntryStore;
import app.database.LogEntry;
import app.format.NumberFormatter;
import app.insulin.BasalProfile;
import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;
import app.insulin.ProfileSeries;
import app.insulin.StatsEngine;
import app.listeners.MainDialogCallback;
import app.sync.ReportUtils;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.activities.MainActivity;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.receivers.BasalBroadcastReceiver;
import com.garrotix.receivers.SyncWorker;
import com.garrotix.widget.WidgetIntentReceiver;

import java.util.HashSet;

public final class BasalDialog extends BaseDialog {
    public final EditText percentEdit;
    public final TextView percentLabel;
    public final RadioButton percentRadio;
    public final ChoiceButton profileOneChoice;
    public final ChoiceButton profileThreeChoice;
    public final ChoiceButton profileTwoChoice;
    public final EditText rateEdit;
    public final TextView rateLabel;
    public final RadioButton rateRadio;
    /**
     * Root of the layout, passed to UiHelper.applyTextScale so the font-scale preference affects
     * the whole dialog.
     */
    public final View rootView;
    /**
     * Takes focus each time the temp inputs are enabled or disabled.
     */
    public final View focusView;
    /**
     * One instance is shared by the five action buttons. restoreChoices detaches it while it sets
     * button states itself and reattaches it afterwards.
     */
    public final BasalClickListener choiceListener;
    /**
     * Supplies the MainActivity that onConfirm refreshes at the end.
     */
    public final MainDialogCallback listener;
    public final ChoiceButton durationChoice;
    public final RadioGroup typeGroup;
    public final ChoiceButton suspendChoice;
    public final ChoiceButton tempChoice;

    public BasalDialog(MainActivity activity, MainDialogCallback callback) {
        super(activity, R.layout.dialog_basal, activity.getString(R.string.action_basal));

        this.listener = callback;

        this.rootView = this.view.findViewById(R.id.dialog_basal_root);
        this.focusView = this.view.findViewById(R.id.dialogBasalFocusView);
        this.durationChoice = this.view.findViewById(R.id.dialog_basal_temp_duration);
        this.durationChoice.setSelectionList(activity.getResources().getStringArray(R.array.duration));
        // Mode 0 makes this button open a duration picker instead of acting as one of the
        // exclusive action choices.
        this.durationChoice.setOnClickListener(new BasalClickListener(this, 0));
        this.typeGroup = (RadioGroup) this.view.findViewById(R.id.dialog_basal_temp_type_group);
        this.suspendChoice = this.view.findViewById(R.id.dialog_basal_suspend);
        this.profileOneChoice = this.view.findViewById(R.id.dialog_basal_profile_1);
        this.profileTwoChoice = this.view.findViewById(R.id.dialog_basal_profile_2);
        this.profileThreeChoice = this.view.findViewById(R.id.dialog_basal_profile_3);

        // Setup profile buttons
        String formatUnits = activity.getString(R.string.text_format_units);

        // A profile whose rate preference is empty has its button hidden. Otherwise the label
        // shows the profile's daily total followed by the units text in parentheses.
        if (BasalRateUtils.isProfileEmpty("pref_basal_rates")) {
            this.profileOneChoice.setVisibility(View.GONE);
        } else {
            // Index 0 of BasalRateUtils.profiles is read as the profile behind pref_basal_rates.
            // Indexes 1 and 2 are used the same way for the second and third keys below.
            float dailyTotal = ((BasalProfile) BasalRateUtils.profiles.get(0)).getDailyTotal();
            StringBuilder text = new StringBuilder();
            text.append(activity.getString(R.string.text_profile1));
            text.append(" (");
            NumberFormatter.format(dailyTotal, 3, true, text, " ");
            text.append(formatUnits);
            text.append(")");
            this.profileOneChoice.setText(text.toString());
        }

        if (BasalRateUtils.isProfileEmpty("pref_basal_rates_2")) {
            this.profileTwoChoice.setVisibility(View.GONE);
        } else {
            float dailyTotal = ((BasalProfile) BasalRateUtils.profiles.get(1)).getDailyTotal();
            StringBuilder text = new StringBuilder();
            text.append(activity.getString(R.string.text_profile2));
            text.append(" (");
            NumberFormatter.format(dailyTotal, 3, true, text, " ");
            text.append(formatUnits);
            text.append(")");
            this.profileTwoChoice.setText(text.toString());
        }

        if (BasalRateUtils.isProfileEmpty("pref_basal_rates_3")) {
            this.profileThreeChoice.setVisibility(View.GONE);
        } else {
            float dailyTotal = ((BasalProfile) BasalRateUtils.profiles.get(2)).getDailyTotal();
            StringBuilder text = new StringBuilder();
            text.append(activity.getString(R.string.text_profile3));
            text.append(" (");
            NumberFormatter.format(dailyTotal, 3, true, text, " ");
            text.append(formatUnits);
            text.append(")");
            this.profileThreeChoice.setText(text.toString());
        }

        this.tempChoice = this.view.findViewById(R.id.dialog_basal_temp);
        this.percentRadio = this.view.findViewById(R.id.dialog_basal_temp_type_percent);
        this.rateRadio = this.view.findViewById(R.id.dialog_basal_temp_type_rate);

        // The same five-element array goes to every action button, including any profile buttons
        // hidden above.
        ChoiceButton[] choices = new ChoiceButton[]{this.suspendChoice, this.profileOneChoice, this.profileTwoChoice, this.profileThreeChoice, this.tempChoice};
        this.suspendChoice.setRadioGroup(choices);
        this.profileOneChoice.setRadioGroup(choices);
        this.profileTwoChoice.setRadioGroup(choices);
        this.profileThreeChoice.setRadioGroup(choices);
        this.tempChoice.setRadioGroup(choices);

        this.percentEdit = this.view.findViewById(R.id.dialog_basal_temp_percentage_edit);
        this.percentLabel = this.view.findViewById(R.id.dialog_basal_temp_percentage_label);

        this.rateEdit = (EditText) this.view.findViewById(R.id.dialog_basal_temp_rate_edit);
        this.rateLabel = this.view.findViewById(R.id.dialog_basal_temp_rate_label);
        // Typing in either field checks the matching radio button: mode 0 selects rate and mode 1
        // selects percent.
        this.rateEdit.addTextChangedListener(new TextChangeWatcher(this, 0));
        this.percentEdit.addTextChangedListener(new TextChangeWatcher(this, 1));

        // Preferences and state handling
        this.choiceListener = new BasalClickListener(this, 1);
        // Listeners are attached before restoreChoices runs. restoreChoices detaches them during
        // its own updates and attaches them again at the end.
        this.setChoiceListeners(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults apply when nothing is stored: profile 0, suspended, no temp, percent type, 100
        // percent and a rate of 0. So the first opening shows suspend checked.
        int profile = prefs.getInt("PumpActionsBasalProfile", 0);
        boolean isSuspended = prefs.getBoolean("PumpActionsBasalSuspended", true);
        boolean hasTemp = prefs.getBoolean("PumpActionsBasalTemp", false);
        int tempType = prefs.getInt("PumpActionsBasalTempType", 0);
        int tempPercent = prefs.getInt("PumpActionsBasalTempPercentValue", 100);
        float tempRate = prefs.getFloat("PumpActionsBasalTempRateValue", 0);

        // Defaults
        this.percentEdit.setText(AppUtils.formatTrimmed(tempPercent, 1));
        this.rateEdit.setText(AppUtils.formatFloat(tempRate, true, 3));

        // Durations are stored in minutes as 30 * (selection + 1), so a stored 90 maps back to
        // selection 90 / 30 - 1 = 2. A stored 0 leaves the button's default selection.
        int tempDuration = prefs.getInt("PumpActionsBasalTempDuration", 0);
        if (tempDuration > 0) {
            this.durationChoice.setSelection(tempDuration / 30 - 1);
        }

        // Restore state for basal dialog
        this.restoreChoices(profile, tempType, hasTemp, isSuspended);

        UiHelper.applyTextScale(this.rootView, PreferenceHelper.getFontScale());
    }

    @Override
    public final boolean onConfirm() {

        // Set actual modes and values for profiles and temp basal rates
        SharedPreferences p;
        int type;
        EntryStore store;
        Context context;
        SharedPreferences.Editor e;
        boolean percentChecked;
        int percent;
        float rate;
        int definedDuration;

        percentChecked = this.percentRadio.isChecked();
        context = this.context;
        p = PreferenceManager.getDefaultSharedPreferences(context);
        store = EntryStore.getInstance(context);
        // The shared store's syncEnabled is set from the feature flag before any entry below is
        // saved.
        store.syncEnabled = PreferenceHelper.isFeatureFlagEnabled();

        // The labelled block lets the no-choice case skip the stats, widget and sync refresh. The
        // activity refresh after the block still runs, and true is still returned.
        applyChange:
        {
            // Suspend writes only the suspended flag and leaves the profile and temp keys as they
            // are. It cancels the pending basal alarm and logs an entry carrying the
            // pump-suspended note.
            if (this.suspendChoice.isActivated()) {

                e = p.edit();
                e.putBoolean("PumpActionsBasalSuspended", true);

                BasalBroadcastReceiver.cancelBasalAlarm(context);
                e.apply();

                long now = System.currentTimeMillis();
                LogEntry entry = new LogEntry(now,
                        0.0F,
                        0.0F,
                        1e-11F,
                        0,
                        PreferenceHelper.getMedication1Id(),
                        PreferenceHelper.getMedication1Id(),
                        PreferenceHelper.getWeightKg(),
                        BasalRateUtils.getValueAt(now, "pref_carbohydrates_ratios"),
                        BasalRateUtils.getValueAt(now, "pref_insulin_sensitivities"),
                        PreferenceHelper.getMealTimeCategory(now, false),
                        null);

                // Every entry this class saves gets the same isTest and flagBits values.
                entry.isTest = true;
                entry.flagBits = 1;
                entry.notes = context.getString(R.string.text_pump_suspended);

                store.saveEntry(entry);

            } else if (this.profileOneChoice.isActivated()) {

                // Each profile branch stores the profile and logs it in setBasalProfile, then
                // schedules the next basal alarm.
                this.setBasalProfile(p, "pref_basal_rates");
                BasalBroadcastReceiver.scheduleNextBasal(context);

            } else if (this.profileTwoChoice.isActivated()) {

                this.setBasalProfile(p, "pref_basal_rates_2");
                BasalBroadcastReceiver.scheduleNextBasal(context);

            } else if (this.profileThreeChoice.isActivated()) {

                this.setBasalProfile(p, "pref_basal_rates_3");
                BasalBroadcastReceiver.scheduleNextBasal(context);

            } else if (this.tempChoice.isActivated()) {

                e = p.edit();
                e.putBoolean("PumpActionsBasalSuspended", false);
                e.putBoolean("PumpActionsBasalTemp", true);

                // Type 0 is percent and 1 is rate, the same codes the constructor and
                // restoreChoices read back.
                type = this.percentRadio.isChecked() ? 0 : 1;
                e.putInt("PumpActionsBasalTempType", type);

                percentChecked = this.percentRadio.isChecked();
                percent = AppUtils.parseIntLenient(this.percentEdit.getText().toString());
                rate = AppUtils.parseLocalizedFloat(this.rateEdit.getText().toString());

                e.putInt("PumpActionsBasalTempPercentValue", percent);
                e.putFloat("PumpActionsBasalTempRateValue", rate);

                // Converts the list position into minutes: selection 0 gives 30 and selection 3
                // gives 120.
                definedDuration = 30 * (1 + this.durationChoice.getSelection());
                e.putInt("PumpActionsBasalTempDuration", definedDuration);
                // The stored value is server time plus the duration in milliseconds. For example,
                // a 60-minute temp adds 3,600,000 ms.
                e.putLong("PumpActionsBasalTempStartTime", ((long) (definedDuration * 60000)) + PreferenceHelper.getServerTimeMillis());

                long now = System.currentTimeMillis();
                EntryStore tempStore = EntryStore.getInstance(context);

                float basalRate = rate;
                // For a percent temp, the logged rate is derived from the stored profile's rate at
                // this moment. For example, 150 percent of 0.8 U/h gives 150 * 0.8 / 100 = 1.2
                // U/h. A rate temp logs the typed value as is.
                if (percentChecked) {
                    // The profile index is read from preferences, not from the dialog. The temp
                    // branch never changes that key, so this is the last profile chosen.
                    String currentBasalProfileId = BasalRateUtils.profiles.get(p.getInt("PumpActionsBasalProfile", 0)).getKey();
                    basalRate = (percent * BasalRateUtils.getValueAt(now, currentBasalProfileId)) / 100.0F;
                }

                // The logged rate is passed through roundToStep with a 0.025 step. The note below
                // keeps the unrounded typed rate.
                LogEntry entry = new LogEntry(-1,
                        now,
                        0.0F,
                        0.0F,
                        AppUtils.roundToStep(basalRate, 0.025F),
                        0,
                        PreferenceHelper.getMedication1Id(),
                        PreferenceHelper.getMedication1Id(),
                        PreferenceHelper.getWeightKg(),
                        BasalRateUtils.getValueAt(now, "pref_carbohydrates_ratios"),
                        BasalRateUtils.getValueAt(now, "pref_insulin_sensitivities"),
                        PreferenceHelper.getMealTimeCategory(now, false),
                        context.getString(R.string.text_profile_temp));

                entry.isTest = true;
                entry.flagBits = 1;

                if (percentChecked) {
                    entry.notes = context.getString(R.string.text_profile_temp) + ": " + percent + "% -> " + definedDuration + " min";
                } else {
                    entry.notes = context.getString(R.string.text_profile_temp) + ": " + rate + "U/h -> " + definedDuration + " min";
                }

                tempStore.saveEntry(entry);

                e.putLong("pref_timestamp", PreferenceHelper.getServerTimeMillis());
                // A single apply writes all the temp keys together with the change timestamp.
                e.apply();

                // Schedule an alarm for the end of the temp basal duration
                definedDuration = p.getInt("PumpActionsBasalTempDuration", 0);
                boolean basalScheduled = BasalBroadcastReceiver.basalScheduled;

                // The end alarm is based on device time plus the duration, while the value stored
                // above was based on server time.
                long alarmAt = System.currentTimeMillis() + definedDuration * 60000;
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent alarmIntent = BasalBroadcastReceiver.createBasalIntent(context);
                // On Android 12 and later, the exact alarm is set only when the app is allowed to
                // schedule exact alarms; otherwise no end alarm is set. KitKat up to that version
                // uses setExact. Older versions use set, which is exact there.
                if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.S)) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmAt, alarmIntent);
                    }
                } else if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmAt, alarmIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmAt, alarmIntent);
                }
            } else {
                break applyChange;
            }

            // After any applied change, stats are rebuilt from the last 91 days of entries,
            // widgets are redrawn and a sync is started.
            StatsEngine.getInstance(context).loadStats(store.getEntriesLast91Days());
            WidgetIntentReceiver.updateWidgets(context, null);

            // Call sync
            HashSet activeSyncs = SyncWorker.activeSyncs;
            ReportUtils.startSync(this.context, false, true, false, true, false, false);
        }

        // This activity refresh runs on every confirm, even when no choice was activated.
        MainActivity activity = this.listener.activity;
        activity.invalidateOptionsMenu();
        activity.refreshList();
        activity.loadData();

        return true;
    }

    /**
     * Clears the suspend and temp flags and stores the profile index that matches the key. It logs
     * an entry whose fourth value is that profile's rate now and whose note is the profile's
     * label. An unrecognised key leaves the stored index unchanged and logs an empty note. The
     * edits are applied only after the entry is saved.
     */
    public final void setBasalProfile(SharedPreferences p, String id) {
        SharedPreferences.Editor e = p.edit();
        e.putBoolean("PumpActionsBasalSuspended", false);
        e.putBoolean("PumpActionsBasalTemp", false);

        String buttonText;

        switch (id) {
            case "pref_basal_rates":
                e.putInt("PumpActionsBasalProfile", 0);
                buttonText = this.context.getString(R.string.text_profile1);
                break;
            case "pref_basal_rates_2":
                e.putInt("PumpActionsBasalProfile", 1);
                buttonText = this.context.getString(R.string.text_profile2);
                break;
            case "pref_basal_rates_3":
                e.putInt("PumpActionsBasalProfile", 2);
                buttonText = this.context.getString(R.string.text_profile3);
                break;
            default:
                buttonText = "";
        }

        long now = System.currentTimeMillis();

        // Write a log entry for profile selection
        EntryStore store = EntryStore.getInstance(this.context);

        LogEntry entry = new LogEntry(now,
                0.0F,
                0.0F,
                BasalRateUtils.getValueAt(now, id),
                0.0F,
                PreferenceHelper.getMedication1Id(),
                PreferenceHelper.getMedication1Id(),
                PreferenceHelper.getWeightKg(),
                BasalRateUtils.getValueAt(now, "pref_carbohydrates_ratios"),
                BasalRateUtils.getValueAt(now, "pref_insulin_sensitivities"),
                PreferenceHelper.getMealTimeCategory(now, false),
                null);

        entry.isTest = true;
        entry.flagBits = 1;
        entry.notes = buttonText;

        store.saveEntry(entry);

        e.putLong("pref_timestamp", PreferenceHelper.getServerTimeMillis());
        e.apply();

    }

    /**
     * Redraws the selection with a fixed precedence: suspend wins over temp, and temp wins over a
     * profile. A profile index outside 0 to 2 checks no profile button. The temp inputs end up
     * enabled only when the temp choice is checked. Listeners are detached for the duration.
     */
    public final void restoreChoices(int profile, int type, boolean hasTemp, boolean isSuspended) {
        this.setChoiceListeners(false);
        // The radios are cleared first, so a type other than 0 or 1 leaves both unchecked.
        this.typeGroup.clearCheck();
        this.suspendChoice.setChecked(isSuspended);

        // The inputs are disabled first and enabled again only in the temp case, so every other
        // state leaves them disabled.
        this.setTempInputsEnabled(false);
        if (!isSuspended) {
            if (hasTemp) {
                this.tempChoice.setChecked(true);
                this.setTempInputsEnabled(true);
            } else {
                switch (profile) {
                    case 0:
                        this.profileOneChoice.setChecked(true);
                        break;
                    case 1:
                        this.profileTwoChoice.setChecked(true);
                        break;
                    case 2:
                        this.profileThreeChoice.setChecked(true);
                        break;
                }
            }
        }

        switch (type) {
            case 0:
                this.percentRadio.setChecked(true);
                break;
            case 1:
                this.rateRadio.setChecked(true);
                break;
        }

        this.setChoiceListeners(true);
    }

    /**
     * Passing false sets the five action buttons' listeners to null, so clicks on them no longer
     * reach BasalClickListener until it is reattached.
     */
    public final void setChoiceListeners(boolean enabled) {
        if (enabled) {
            this.suspendChoice.setOnClickListener(this.choiceListener);
            this.profileOneChoice.setOnClickListener(this.choiceListener);
            this.profileTwoChoice.setOnClickListener(this.choiceListener);
            this.profileThreeChoice.setOnClickListener(this.choiceListener);
            this.tempChoice.setOnClickListener(this.choiceListener);
        } else {
            this.suspendChoice.setOnClickListener(null);
            this.profileOneChoice.setOnClickListener(null);
            this.profileTwoChoice.setOnClickListener(null);
            this.profileThreeChoice.setOnClickListener(null);
            this.tempChoice.setOnClickListener(null);
        }
    }

    /**
     * Focus moves to focusView before the fields are toggled, whichever way they change.
     */
    public final void setTempInputsEnabled(boolean enabled) {
        this.focusView.requestFocus();

        this.percentRadio.setEnabled(enabled);
        this.rateRadio.setEnabled(enabled);
        this.durationChoice.setEnabled(enabled);
        this.percentEdit.setEnabled(enabled);
        this.percentLabel.setEnabled(enabled);
        this.rateEdit.setEnabled(enabled);
        this.rateLabel.setEnabled(enabled);
    }
}
