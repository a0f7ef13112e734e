/*
 * Shows and stores the settings of the CGM screen. onCreate looks up each ChoiceButton and gives
 * the two interval pickers their title and value arrays from resources. Every button gets a
 * listener built with this activity and an integer that tells the listener which control it
 * serves. onResume loads the current choices from the private "CGM_PREFS" shared preferences,
 * using fixed defaults when nothing is stored, and saveSettings writes the seven toggle states
 * back to the same file. Because onResume reloads on every return to the screen, the preferences
 * file holds the lasting state and the buttons only mirror it.
 */
package com.garrotix.activities;

import app.prefs.TaggedHolder;

import app.ui2.UiHelper;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;

import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;

import com.garrotix.activities.BaseActivity;
import app.listeners.CgmClickListener;
import app.listeners.ChoiceDialogClickListener;

/**
 * The buttons are public fields, so any code holding this activity, including the listeners built
 * in onCreate, can reach them.
 */
public class CGMActivity extends BaseActivity {

    /**
     * Root of the content layout; onResume applies the font scale to it.
     */
    public View rootView;
    public ChoiceButton intervalButton;
    public ChoiceButton displayIntervalButton;
    public ChoiceButton cgmNotificationButton;
    public ChoiceButton highAlarmButton;
    public ChoiceButton lowAlarmButton;
    public ChoiceButton noRecentDataAlarmButton;
    public ChoiceButton persistentNotificationButton;

    public ChoiceButton calibratedGlucoseButton;
    public ChoiceButton showCalibrationPointsButton;

    public View helpRow;

    @Override
    public final String getScreenName() {
        return "CGMActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.cgm_title));

        setContentLayout(R.layout.cgm_layout);

        rootView = findViewById(R.id.cgmRootView);

        intervalButton = findViewById(R.id.cgmIntervalButton);
        // Titles and values are read as two parallel resource arrays, so entry i of the titles
        // pairs with entry i of the values. ChoiceDialogClickListener receives both arrays plus 0,
        // which tells this save-interval picker apart from the display-interval picker built below
        // with 1.
        String[] cgmIntervalTitles = getResources().getStringArray(R.array.cgm_interval_values_titles_values);
        int[] cgmIntervalValues = getResources().getIntArray(R.array.cgm_interval_values);
        intervalButton.setSelectionList(cgmIntervalTitles);
        intervalButton.setTitle(getString(R.string.cgm_interval));
        intervalButton.setOnClickListener(new ChoiceDialogClickListener(this, cgmIntervalTitles, cgmIntervalValues, 0));

        calibratedGlucoseButton = findViewById(R.id.cgmSaveCalibrated);
        // The CgmClickListener codes on this screen run from 0 to 7, one per control; 1 is the
        // calibrated-glucose toggle.
        calibratedGlucoseButton.setOnClickListener(new CgmClickListener(this, 1));

        helpRow = findViewById(R.id.row_help);
        // Code 2 belongs to the help row, which is a plain View rather than a ChoiceButton.
        helpRow.setOnClickListener(new CgmClickListener(this, 2));

        displayIntervalButton = findViewById(R.id.cgmDisplayIntervalButton);
        String[] cgmDisplayIntervalTitles = getResources().getStringArray(R.array.cgm_display_interval_values_titles_values);
        int[] cgmDisplayIntervalValues = getResources().getIntArray(R.array.cgm_display_interval_values);
        displayIntervalButton.setSelectionList(cgmDisplayIntervalTitles);
        displayIntervalButton.setTitle(getString(R.string.cgm_display_hours_history));
        displayIntervalButton.setOnClickListener(new ChoiceDialogClickListener(this, cgmDisplayIntervalTitles, cgmDisplayIntervalValues, 1));

        cgmNotificationButton = findViewById(R.id.cgmEnableNotification);
        cgmNotificationButton.setOnClickListener(new CgmClickListener(this, 3));

        highAlarmButton = findViewById(R.id.cgmEnableHighAlarm);
        highAlarmButton.setOnClickListener(new CgmClickListener(this, 4));

        lowAlarmButton = findViewById(R.id.cgmEnableLowAlarm);
        lowAlarmButton.setOnClickListener(new CgmClickListener(this, 5));

        noRecentDataAlarmButton = findViewById(R.id.cgmEnableNoDataAlarm);
        noRecentDataAlarmButton.setOnClickListener(new CgmClickListener(this, 6));

        persistentNotificationButton = findViewById(R.id.cgmEnablePersistentNotification);
        persistentNotificationButton.setOnClickListener(new CgmClickListener(this, 7));

        showCalibrationPointsButton = findViewById(R.id.cgmShowCalibrationPoints);
        // Code 0 belongs to the calibration-points toggle, so it is wired last even though it has
        // the lowest code.
        showCalibrationPointsButton.setOnClickListener(new CgmClickListener(this, 0));
    }

    @Override
    public final void onResume() {
        super.onResume();

        // PreferenceHelper is initialised again on each resume before its font scale is read and
        // applied to the whole tree.
        PreferenceHelper.initialize(this, true);
        UiHelper.applyTextScale(rootView, PreferenceHelper.getFontScale());

        // The save-interval index defaults to 3, the fourth title of the interval array, when no
        // value has been stored yet.
        int intervalIndex = this.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).getInt("CGM_PREF_SAVE_INTERVAL_INDEX" + "", 3);
        intervalButton.setSelection(intervalIndex);

        boolean calibrated = this.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).getBoolean("CGM_PREF_SAVE_CALIBRATED_GLUCOSE" + "", true);
        calibratedGlucoseButton.setChecked(calibrated);

        // The display-interval index reuses the same local and defaults to 1, the second entry of
        // its array.
        intervalIndex = this.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).getInt("CGM_PREF_DISPLAY_INTERVAL_INDEX" + "", 1);
        displayIntervalButton.setSelection(intervalIndex);

        // Every toggle defaults to checked except the persistent notification, which defaults to
        // unchecked.
        boolean cgmNotification = this.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).getBoolean("CGM_PREF_ENABLE_CGM_NOTIFICATION" + "", true);
        cgmNotificationButton.setChecked(cgmNotification);

        boolean highAlarm = this.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).getBoolean("CGM_PREF_ENABLE_HIGH_ALARM" + "", true);
        highAlarmButton.setChecked(highAlarm);

        boolean lowAlarm = this.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).getBoolean("CGM_PREF_ENABLE_LOW_ALARM" + "", true);
        lowAlarmButton.setChecked(lowAlarm);

        boolean noRecentDataAlarm = this.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).getBoolean("CGM_PREF_ENABLE_NO_RECENT_DATA_ALARM" + "", true);
        noRecentDataAlarmButton.setChecked(noRecentDataAlarm);

        boolean persistentNotification = this.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).getBoolean("CGM_PREF_ENABLE_PERSISTENT_NOTIFICATION" + "", false);
        persistentNotificationButton.setChecked(persistentNotification);
        // The persistent notification depends on the CGM notification: when that one is stored as
        // off, its button is disabled so it cannot be changed.
        if (!cgmNotification) {
            persistentNotificationButton.setEnabled(false);
        }

        boolean showCalibrationPoints = this.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE).getBoolean("CGM_PREF_SHOW_CALIBRATION_POINTS" + "", true);
        showCalibrationPointsButton.setChecked(showCalibrationPoints);
    }

    /**
     * Reads each toggle's activated state and puts it into one editor opened for "CGM_PREFS". A
     * single commitEdits call finishes the batch, and onResume reads the values back under the
     * same keys. Only the seven booleans are written here.
     */
    public final void saveSettings() {
        TaggedHolder prefs = PrefsHelper.edit(this, "CGM_PREFS");
        prefs.putBooleanPref("CGM_PREF_SAVE_CALIBRATED_GLUCOSE", calibratedGlucoseButton.isActivated());
        prefs.putBooleanPref("CGM_PREF_ENABLE_CGM_NOTIFICATION", cgmNotificationButton.isActivated());
        prefs.putBooleanPref("CGM_PREF_ENABLE_HIGH_ALARM", highAlarmButton.isActivated());
        prefs.putBooleanPref("CGM_PREF_ENABLE_LOW_ALARM", lowAlarmButton.isActivated());
        prefs.putBooleanPref("CGM_PREF_SHOW_CALIBRATION_POINTS", showCalibrationPointsButton.isActivated());
        prefs.putBooleanPref("CGM_PREF_ENABLE_NO_RECENT_DATA_ALARM", noRecentDataAlarmButton.isActivated());
        prefs.putBooleanPref("CGM_PREF_ENABLE_PERSISTENT_NOTIFICATION", persistentNotificationButton.isActivated());
        prefs.commitEdits();

        // Turning the persistent notification off also removes any notification already shown with
        // id 3130 at once, through the system NotificationManager.
        if (!persistentNotificationButton.isActivated()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(3130);
        }
    }
}
