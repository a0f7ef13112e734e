/*
 * Shows the splash screen, runs one-time upgrade steps chosen by the previously installed version
 * code, and then opens the next screen. onCreate reads the package info and the stored
 * PREVIOUS_VERSION into the shared fields. It calls upgradeDatabase and routeToNextScreen directly
 * only when the app is fully prepared. Otherwise onResume starts a remote-config fetch and a
 * background StartupTask, which share one CountDownLatch, while a progress view is shown.
 * routeToNextScreen chooses the target screen from the disclaimer and wizard state, the launching
 * intent's action, or a start-screen preference. Static helpers show a regional warning, map
 * serving texts to units, and clear the pending external-action state when the app is started from
 * the launcher.
 */
package com.garrotix.activities;

import com.garrotix.R;

import api.DiarySync;

import app.ble.BleServiceStarter;

import app.billing.tasks.ActionRunner;


import app.database.CategoryCache;
import app.database.EntryStore;
import app.database.FoodParser;
import app.database.FoodRecord;
import app.database.FoodRepository;
import app.database.InsulinCatalog;
import app.database.MedicationRepository;

import app.fendaria.DropboxSessionBase;

import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

import app.listeners.ConfirmDialogClickListener;
import app.listeners.LogEntryExtras;
import app.listeners.RemoteConfigCompleteListener;

import app.loader.StartupTask;

import app.prefs.TaggedHolder;

import app.sync.ReportUtils;

import app.task.TaskRunner;

import app.ui2.AppUtils;
import app.ui2.AnalyticsUtils;
import app.ui2.UiHelper;

import news.FeatureFlags;

import app.theme.ThemeApplier;

import app.prefs.PrefsHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garrotix.activities.setup.SetupWizardActivity;
import com.garrotix.comm.dto.Category;
import com.garrotix.comm.dto.Medication;
import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.comm.dto.dietsensor.DietSensorFoodItem;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.Ingredient;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.Serving;
import com.garrotix.fragments.MainMenu;
import com.garrotix.receivers.AutoSyncBroadcastReceiver;

import com.garrotix.activities.BaseActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/**
 * Loading activity, loads preferences and decides what activity to load
 */
public class SplashActivity extends BaseActivity {
    /**
     * Set in onCreate and again in onResume. routeToNextScreen reads versionCode from it, so it
     * stays null if the package lookup failed.
     */
    public PackageInfo packageInfo;
    /**
     * Version code stored under PREVIOUS_VERSION, or -1 when none is stored. Each upgrade step in
     * upgradeDatabase compares against it. If the package lookup in onCreate throws before the
     * assignment, it keeps Java's default of 0.
     */
    public int previousVersion;
    /**
     * True when no PREVIOUS_VERSION was stored. It is assigned only in onCreate, and
     * routeToNextScreen uses it to force the setup wizard.
     */
    public boolean firstRun;
    /**
     * Bound to the progress_text view in onResume, each time the activity resumes.
     */
    public TextView statusText;
    /**
     * Zero constant used both as the fallback for a missing time preference and as "no animation"
     * in onPause.
     */
    public static final int NONE = 0;

    /**
     * Returns true and shows the dialog when the user's country matches the regional condition;
     * otherwise it returns false and shows nothing. The runnable goes to the dialog's button
     * listener.
     */
    public static boolean checkRegionRestriction(Activity activity, Runnable networkFetchAction) {
        boolean alreadyShown = false;
        // Matches if the stored country is "AU" in any letter case, or if no country is stored,
        // the feature flag is off and PreferenceHelper reports Australia. isRestrictedRegion
        // repeats this exact condition, so the two must be changed together.
        if (PreferenceHelper.getUserCountry().equalsIgnoreCase("AU") || (PreferenceHelper.getUserCountry().isEmpty() && !PreferenceHelper.isFeatureFlagEnabled() && PreferenceHelper.isInAustralia())) {
            alreadyShown = true;
        }
        // Evaluated before the branch, so the cutoff check runs even when this method returns
        // false.
        boolean cutoffReached = isRestrictedRegion();

        if (alreadyShown) {
            // show regional availability warning
            showAustraliaDialog(activity, networkFetchAction, !cutoffReached);
            return true;
        }
        return false;
    }

    /**
     * True only when the regional condition holds and the current time is at or past the cutoff;
     * in every other case it returns false.
     */
    public static boolean isRestrictedRegion() {
        if (PreferenceHelper.getUserCountry().equalsIgnoreCase("AU") || (PreferenceHelper.getUserCountry().isEmpty() && !PreferenceHelper.isFeatureFlagEnabled() && PreferenceHelper.isInAustralia())) {
            final Calendar calendarNow = Calendar.getInstance();
            // Calendar months are zero-based, so the month argument 11 selects the twelfth month.
            // set() does not touch MILLISECOND, so the cutoff keeps the milliseconds of the moment
            // getInstance ran.
            final Calendar calendarCutoff = Calendar.getInstance();
            calendarCutoff.set(2022, 11, 1, 0, 0, 0);

            // The comparison is inclusive: a current time exactly equal to the cutoff counts as
            // restricted.
            if (calendarNow.getTimeInMillis() >= calendarCutoff.getTimeInMillis()) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Builds and shows a dialog with a single negative button. Both the button label and the
     * message depend on beforeCutoff. Clicks go to a ConfirmDialogClickListener holding the
     * activity, the action and the same flag. Returns the dialog that is already showing.
     */
    public static AlertDialog showAustraliaDialog(final Activity activity, final Runnable cutoffAction, boolean beforeCutoff) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Attention!");
        dialogBuilder.setNegativeButton(beforeCutoff ? activity.getResources().getString(R.string.myapps_continue) : activity.getResources().getString(R.string.year_seven), new ConfirmDialogClickListener(activity, cutoffAction, beforeCutoff));

        dialogBuilder.setMessage(beforeCutoff ? "Due to regulatory requirements, the GlucoLog app and services will be disabled in Australia after December 1st, 2022.! Please export all your data before that!" :
                "We are sorry, but due to regulatory requirements, GlucoLog is not currently available in Australia!");

        // show() must come first: the message TextView exists only after the dialog has been
        // created, so findViewById would return null before it.
        AlertDialog alertDialog = dialogBuilder.show();
        TextView textView = alertDialog.findViewById(android.R.id.message);
        // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.x_smallest_text));

        return alertDialog;
    }

    /**
     * Maps a serving description to a unit and a serving size:
     * 100g  -> g, 100
     * 100ml -> ml, 100
     * Xg    -> g, 100
     * anything else keeps its text with size 1
     *
     * @return unit and serving size
     */
    public static Object[] normalizeServingUnit(String quantity) {
        // Default result: the original text with size 1.0. The size is stored as a boxed Double
        // because the caller casts it with (Double). quantity must not be null, because
        // equalsIgnoreCase is called on it.
        Object[] data = {quantity, 1d};

        // The first two checks ignore case, but endsWith is case-sensitive. So "100G" becomes
        // ("g", 100), while "30G" keeps its text with size 1.
        if (quantity.equalsIgnoreCase("100g")) {
            data[0] = "g";
            data[1] = 100d;
        } else if (quantity.equalsIgnoreCase("100ml")) {
            data[0] = "ml";
            data[1] = 100d;
        } else if (quantity.endsWith("g")) {
            data[0] = "g";
            data[1] = 100d;
        }

        return data;
    }

    /**
     * Mutates the given intent in place and clears the static pending-action fields of
     * BaseActivity. It does nothing for a null intent.
     */
    public static void resetLauncherIntent(final Intent intent) {
        // Check if we need to clear intent data (prevent opening main activity by starting app from the Launcher)
        if (intent != null) {
            // was relaunched from the recent tasks?
            boolean launcherStart = (intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            String action = intent.getAction();

            // Any launcher-style start discards an external session that was left pending, so a
            // plain relaunch does not resume a previous caller's bolus request.
            if (launcherStart || ((action != null) && (action.equalsIgnoreCase(Intent.ACTION_MAIN)))) {
                // we use it for:
                //  - CalculatorActiviy because on intent it should calculate on different screen
                //  - LogEntryActivity because the same reason (but maybe now not necessary)
                BaseActivity.actionPending = false;
                BaseActivity.pendingSession = null;
                BaseActivity.pendingAction = null;

                // Only a relaunch from history with another action reaches this rewrite. The
                // intent object itself is changed, so later getAction calls on it return MAIN.
                if ((action != null) && !(action.equalsIgnoreCase(Intent.ACTION_MAIN))) {
                    intent.setAction(Intent.ACTION_MAIN);
                }
            }
        }
    }

    /**
     * Reads a stored meal start time and keeps only its local hour and minute. It rewrites the
     * time on the epoch day in UTC, then stores the same time plus one hour as the end time and
     * stamps pref_timestamp with the server time. Example: a start at local 07:30 is saved as
     * 27,000,000 ms, and the end as 30,600,000 ms.
     */
    public final void saveMealTimePreference(final String prefName, final String newPrefEnd) {
        final Calendar prefBreakfast = Calendar.getInstance();
        // Starting from epoch 0 in UTC makes seconds and milliseconds zero, so the saved value
        // depends only on the hour and minute that are set below.
        final Calendar calendar1970 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar1970.setTimeInMillis(0);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        TaggedHolder pref = PrefsHelper.edit(getBaseContext());
        // GET old startTime and set from start time new endTime for calculations
        prefBreakfast.setTimeInMillis(prefs.getLong(prefName, NONE));

        // The hour and minute are read in the device's default zone but written into the UTC
        // calendar. This stores local wall-clock time as an offset from midnight UTC.
        calendar1970.set(Calendar.HOUR_OF_DAY, prefBreakfast.get(Calendar.HOUR_OF_DAY));
        calendar1970.set(Calendar.MINUTE, prefBreakfast.get(Calendar.MINUTE));
        pref.putLongPref(calendar1970.getTimeInMillis(), prefName);

        // Adding 60 minutes can roll past midnight. For example, 23:30 (84,600,000 ms) becomes
        // 88,200,000 ms, which falls on the following day.
        calendar1970.add(Calendar.MINUTE, 60);

        pref.putLongPref(calendar1970.getTimeInMillis(), newPrefEnd);
        pref.putLongPref(PreferenceHelper.getServerTimeMillis(), "pref_timestamp");
        // All three values are written in one commit, so the start, end and timestamp change
        // together.
        pref.commitEdits();
    }


    /**
     * Runs the upgrade steps for the previously installed version
     */
    public final void upgradeDatabase() {// Update preferences
        // Must run first, because almost every step below reads settings through PreferenceHelper.
        PreferenceHelper.initialize(this, false);
        // This one store instance serves the SQL steps and the statistics reload after the upgrade
        // block.
        EntryStore dbo = EntryStore.getInstance(this);

        // The labelled block lets a new install leave all the version steps with one break. The
        // cache reload, statistics load and news check below still run afterwards.
        upgrades:
        {
            // Nothing to migrate on a fresh install. The NFC activity starts disabled here; a
            // later upgrade step re-enables it from the stored preference.
            if (previousVersion == -1) {
                // new install, no updates needed
                NFCConnectionActivity.setActivityEnabled(this, false);
                break upgrades;
            }

            // Each step uses a strict less-than test, so one launch runs every step above the old
            // version in ascending order. Example: previousVersion 100 skips the steps up to "<
            // 100" and runs "< 103" and every later one.
            if (previousVersion < 14) {
                if (!PreferenceHelper.isUnitsMetric()) {
                    // convert to kg
                    try {
                        // Multiplies stored weights by 0.45359237 to turn pounds into kilograms.
                        // Exceptions are swallowed so that a failing update does not stop the
                        // later steps.
                        dbo.database.execSQL("UPDATE entries_table SET weight=weight*0.45359237");
                    } catch (Exception b) {
                    }
                }
            }

            if (previousVersion < 16) {
                String med1Name = PreferenceHelper.getMedication1Name();
                String med2Name = PreferenceHelper.getMedication2Name();

                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();

                // change trademark to ®
                edit.putString("pref_medication_1", med1Name.replaceAll("\u2122", "\u00AE"));
                edit.putString("pref_medication_2", med2Name.replaceAll("\u2122", "\u00AE"));

                edit.apply();
            }

            if (previousVersion < 26) {
                // derive too-low/too-high limits from the glucose soft limits
                float lows = PreferenceHelper.getLowGlucoseMmol();
                float his = PreferenceHelper.getHighGlucoseMmol();

                lows = lows * 0.7f;
                his = his * 1.3f;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // This step runs after the "< 16" step, so the names it looks up already use the
                // replaced symbol. Names are matched in lower case against
                // InsulinCatalog.nameToId.
                String med1 = prefs.getString("pref_medication_1", this.getString(R.string.computation_default));
                String med2 = prefs.getString("pref_medication_2", this.getString(R.string.computation_default));

                // A name that is not in the catalog becomes 0. The map is queried twice so that
                // the null check happens before the Integer is unboxed to int.
                int med1Value = InsulinCatalog.nameToId.get(med1.toLowerCase()) == null ? 0 : (int) InsulinCatalog.nameToId.get(med1.toLowerCase());
                int med2Value = InsulinCatalog.nameToId.get(med2.toLowerCase()) == null ? 0 : (int) InsulinCatalog.nameToId.get(med2.toLowerCase());

                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // The values are stored as strings by concatenating them with an empty string,
                // matching how the other preferences here are written.
                edit.putString("pref_glucose_too_low", "" + (PreferenceHelper.isGlucoseUnitMgDl() ? StatsEngine.toMgDl(lows) : lows));
                edit.putString("pref_glucose_too_hi", "" + (PreferenceHelper.isGlucoseUnitMgDl() ? StatsEngine.toMgDl(his) : his));
                edit.putString("pref_medication_1", "" + med1Value);
                edit.putString("pref_medication_2", "" + med2Value);

                edit.apply();
            }

            if (previousVersion < 40) {
                // update all entries with deviceId
                try {
                    // The device id is concatenated straight into the SQL. As with the weight
                    // step, any failure is ignored and the upgrade continues.
                    dbo.database.execSQL("UPDATE entries_table SET device_id=" + PreferenceHelper.getDeviceId());
                    dbo.database.execSQL("UPDATE food_table SET device_id=" + PreferenceHelper.getDeviceId());
                } catch (Exception b) {
                }
            }

            if (previousVersion < 41) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();

                // 3,600,000 ms. Each meal start is moved one hour earlier to become the boundary
                // where that meal's ratio takes effect.
                long oneHour = 1L * 60 * 60 * 1000; // 1 hour in millis
                long breakfast = PreferenceHelper.getBreakfastTime() - oneHour;
                long lunch = PreferenceHelper.getLunchTime() - oneHour;
                long dinner = PreferenceHelper.getDinnerTime() - oneHour;

                // clear() resets every field before set(), giving 21:00 on a fixed day in the
                // default zone. This is compared with the shifted dinner time below.
                Calendar defaultNight = Calendar.getInstance();
                defaultNight.clear();
                defaultNight.set(1970, Calendar.FEBRUARY, 1, 21, 0, 0);
                long start = defaultNight.getTimeInMillis();

                String bf_carbs_string = prefs.getString("pref_breakfast_carb_ratio", "");
                String bf_insen_string = prefs.getString("pref_breakfast_insulin_sensitivity", "");
                String lu_carbs_string = prefs.getString("pref_lunch_carb_ratio", "");
                String lu_insen_string = prefs.getString("pref_lunch_insulin_sensitivity", "");
                String di_carbs_string = prefs.getString("pref_dinner_carb_ratio", "");
                String di_insen_string = prefs.getString("pref_dinner_insulin_sensitivity", "");
                String ns_carbs_string = prefs.getString("pref_night_carb_ratio", "");
                String ns_insen_string = prefs.getString("pref_night_insulin_sensitivity", "");

                // only update Carb Ratios
                if (!(bf_carbs_string.isEmpty() && lu_carbs_string.isEmpty() && di_carbs_string.isEmpty() && ns_carbs_string.isEmpty())) {
                    StatsEngine stats = StatsEngine.getInstance(this);

                    float dayRatio = stats.getIcRatio(); // load day ic
                    float icRatio = dayRatio;
                    // The night value, or the day ratio if there is none, is placed at minute 0,
                    // so the schedule has an entry from midnight.
                    if (!ns_carbs_string.isEmpty()) icRatio = AppUtils.parseLocalizedFloat(ns_carbs_string);
                    BasalRateUtils.setRate(icRatio, 0, "pref_carbohydrates_ratios");

                    float bfr = bf_carbs_string.isEmpty() ? dayRatio : AppUtils.parseLocalizedFloat(bf_carbs_string);
                    BasalRateUtils.setRate(bfr, BasalRateUtils.toMinuteOfDay(breakfast), "pref_carbohydrates_ratios");

                    float lur = lu_carbs_string.isEmpty() ? dayRatio : AppUtils.parseLocalizedFloat(lu_carbs_string);
                    BasalRateUtils.setRate(lur, BasalRateUtils.toMinuteOfDay(lunch), "pref_carbohydrates_ratios");

                    float dir = di_carbs_string.isEmpty() ? dayRatio : AppUtils.parseLocalizedFloat(di_carbs_string);
                    BasalRateUtils.setRate(dir, BasalRateUtils.toMinuteOfDay(dinner), "pref_carbohydrates_ratios");

                    // The raw millisecond values are compared, date part included, and an evening
                    // entry is added only when the shifted dinner time comes before the 21:00
                    // value.
                    if (dinner < start) {
                        float nsr = ns_carbs_string.isEmpty() ? dayRatio : AppUtils.parseLocalizedFloat(ns_carbs_string);
                        BasalRateUtils.setRate(nsr, BasalRateUtils.toMinuteOfDay(start), "pref_carbohydrates_ratios");
                    }

                    BasalRateUtils.clearKey("pref_carbohydrates_ratios");
                    // The schedule built up by the setRate calls is serialized into the default
                    // preferences through edit, which is applied at the end of this step.
                    edit.putString("pref_carbohydrates_ratios", BasalRateUtils.serialize(BasalRateUtils.loadRates("pref_carbohydrates_ratios", false)));
                }

                // only update Sensitivities
                if (!(bf_insen_string.isEmpty() && lu_insen_string.isEmpty() && di_insen_string.isEmpty() && ns_insen_string.isEmpty())) {
                    float icsens = StatsEngine.instance.getInsulinSensitivity(false); // load day values
                    BasalRateUtils.setRate(ns_insen_string.isEmpty() ? icsens : AppUtils.parseLocalizedFloat(ns_insen_string), 0, "pref_insulin_sensitivities");

                    BasalRateUtils.setRate(bf_insen_string.isEmpty() ? icsens : AppUtils.parseLocalizedFloat(bf_insen_string), BasalRateUtils.toMinuteOfDay(breakfast), "pref_insulin_sensitivities");

                    BasalRateUtils.setRate(lu_insen_string.isEmpty() ? icsens : AppUtils.parseLocalizedFloat(lu_insen_string), BasalRateUtils.toMinuteOfDay(lunch), "pref_insulin_sensitivities");

                    BasalRateUtils.setRate(di_insen_string.isEmpty() ? icsens : AppUtils.parseLocalizedFloat(di_insen_string), BasalRateUtils.toMinuteOfDay(dinner), "pref_insulin_sensitivities");

                    if (dinner < start) {
                        BasalRateUtils.setRate(ns_insen_string.isEmpty() ? icsens : AppUtils.parseLocalizedFloat(ns_insen_string), BasalRateUtils.toMinuteOfDay(start), "pref_insulin_sensitivities");
                    }

                    BasalRateUtils.clearKey("pref_insulin_sensitivities");
                    edit.putString("pref_insulin_sensitivities", BasalRateUtils.serialize(BasalRateUtils.loadRates("pref_insulin_sensitivities", false)));
                }

                // set default dose precision
                edit.putString("pref_dose_precision", "DOSE_PRECISION_0_05");

                edit.apply();
            }


            if (previousVersion < 45) {
                // reinitialize the Dropbox client
                if (PreferenceHelper.prefs.getBoolean("pref_use_dropbox", false)) {
                    // The client is re-initialized only when that sync option is enabled.
                    DropboxSessionBase.initClient(this);
                }
            }


            if (previousVersion < 48) {
                // reload statistics
                StatsEngine.getInstance(this).loadStats(dbo.getEntriesLast91Days());

            }


            if (previousVersion < 99) {
                AppUtils.clearDirectory(PreferenceHelper.tempDir);
            }

            if (previousVersion < 100) {
                // Drops the static client, then clears the "mPrefs" file with a synchronous
                // commit, so the stored session is gone before the option is switched off.
                DropboxSessionBase.client = null;

                SharedPreferences settings = this.getSharedPreferences("mPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.clear().commit();

                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                edit.putBoolean("pref_use_dropbox", false);
                edit.apply();
            }

            if (previousVersion < 103) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // Copies the long stored under pref_device_id into pref_first_install_timestamp,
                // defaulting to 0 if it is missing.
                edit.putLong("pref_first_install_timestamp", prefs.getLong("pref_device_id", 0));
                edit.apply();
            }

            if (previousVersion < 126) {
                String fullname = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_name", "");
                String[] parts = {"", ""};
                if (!fullname.trim().isEmpty()) {
                    // Splits at the first space only. Example: "first middle last" gives "first"
                    // and "middle last". A single word leaves the last name empty, and a blank
                    // name leaves both empty.
                    String[] split = fullname.split(" ", 2);
                    if (split.length > 0) parts[0] = split[0];
                    if (split.length > 1) parts[1] = split[1];
                }
                TaggedHolder pref = PrefsHelper.edit(this);
                pref.putStringIfEnabled("pref_first_name", parts[0], true);
                pref.putStringIfEnabled("pref_last_name", parts[1], true);
                pref.commitEdits();
                AutoSyncBroadcastReceiver.cancelAutoSync(this);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                // convert categories
                EntryStore dbo1 = EntryStore.getInstance(this);
                try {
                    dbo1.beginTransaction();
                    // Converts up to 20 named categories. Entries that referenced slot i by the
                    // value i + 1000 are moved to the saved category's input_id. Example: slot 3
                    // rewrites rows with category 1003.
                    for (int i = 1; i <= 20; i++) {
                        String name = prefs.getString("pref_category_" + i, "");
                        if (!name.isEmpty()) {
                            Category c = new Category();
                            c.name = name;
                            CategoryCache.saveCategory(this, c);
                            dbo1.ensureOpen();
                            // Uses c.input_id as it stands after saveCategory returns, inside the
                            // open transaction.
                            dbo1.database.execSQL("UPDATE entries_table SET category=" + c.input_id + " WHERE category=" + (i + 1000));
                        }
                    }
                    dbo1.markTransactionSuccessful();
                } finally {
                    // The transaction is marked successful only after the loop completes, so rows
                    // written before an exception are rolled back and the exception still propagates.
                    dbo1.endTransaction();
                }

                SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);

                // convert pill medications
                EntryStore dbo2 = EntryStore.getInstance(this);
                try {
                    dbo2.beginTransaction();
                    // Slots 1 to 100 are scanned. Empty names are skipped, so gaps between slots
                    // are allowed.
                    for (int i = 1; i <= 100; i++) {
                        String name = prefs2.getString("pref_med_pill_" + i, "");
                        if (!name.isEmpty()) {
                            Medication m = new Medication(name);
                            MedicationRepository.getInstance().saveMedication(this, m, 0);
                        }
                    }
                    dbo2.markTransactionSuccessful();
                } finally {
                    dbo2.endTransaction();
                }
                // Loads the bundled food script before the legacy foods are copied into the new
                // tables below.
                FoodRepository.initFoodsFromAsset(this, "FOOD_SQL_SCRIPT.sql", "");

                EntryStore dbo3 = EntryStore.getInstance(this);
                FoodParser parser = new FoodParser();
                parser.activity = this;
                AnalyticsUtils.logEvent(this, "FOOD_DATABASE", null, null, null);
                PreferenceHelper.isUnitsMetric();

                // collect favorite food ids for the current language
                EntryStore favoritesDbo = EntryStore.getInstance(this);
                String language = PreferenceHelper.getLanguage2();
                favoritesDbo.ensureOpen();
                // The language is upper-cased to match the stored lang values. With no language,
                // only rows whose lang is null are collected. Both forms append the user filter.
                String favoritesQuery = language != null
                        ? "SELECT * FROM food_favorites_table WHERE lang IS NULL OR lang='" + language.toUpperCase() + "'" + EntryStore.andUserFilter()
                        : "SELECT * FROM food_favorites_table WHERE lang IS NULL" + EntryStore.andUserFilter();
                HashSet<Long> favoriteIds = new HashSet<>();
                Cursor cursor = null;
                try {
                    cursor = favoritesDbo.database.rawQuery(favoritesQuery, null);
                    // On an empty result, moveToFirst leaves the cursor after the last row, so the
                    // loop body never runs and the set stays empty.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        favoriteIds.add(cursor.getLong(cursor.getColumnIndex("food_id")));
                        cursor.moveToNext();
                    }
                } finally {
                    // The finally block closes the cursor even if the query or a read throws.
                    EntryStore.closeCursor(cursor);
                }
                parser.items = favoriteIds;

                ArrayList<FoodRecord> records = new ArrayList<>();
                // Each legacy record is flagged as a favourite when its foodId appears in the
                // collected set.
                for (FoodRecord record : EntryStore.getInstance(parser.activity).getAllFoods()) {
                    record.isFavorite = parser.items.contains(record.foodId);
                    records.add(record);
                }

                // The three statements are compiled once and rebound for every row. Bind indexes
                // are 1-based and follow the column order given in each array.
                SQLiteStatement foodInsert = dbo3.compileInsertStatement("food", new String[]{"food_type",
                        "user_id", "is_public", "input_id", "date_created", "date_modified",
                        "name", "barcode", "language"});

                SQLiteStatement servingInsert = dbo3.compileInsertStatement("serving", new String[]{"food_input_id", "serving_input_id",
                        "date_created", "date_modified", "serving", "serving_size", "total_carbs", "total_fat",
                        "protein", "calories"});

                SQLiteStatement insertFavourite = dbo3.compileInsertStatement("favorite_food", new String[]{"user_id",
                        "input_id", "date_created", "date_modified"});
                // Holds the name of the previous record. Consecutive records with the same name
                // are treated as servings of one food, so only the first of them inserts the food
                // and favourite rows.
                String dumpCategory = "";
                // The food id of the current group. It becomes the food's input_id and each
                // serving's food_input_id.
                long servingId = -1;
                // Serving input ids start at this value and increase by one for every serving
                // inserted.
                int servingInputId = 500000;

                try {
                    dbo3.beginTransaction();
                    for (FoodRecord foodItem : records) {
                        if (!dumpCategory.equals(foodItem.name)) {
                            //FOODS
                            servingId = foodItem.foodId;
                            dumpCategory = foodItem.name;
                            boolean favourite = foodItem.isFavorite;

                            foodInsert.bindString(1, "food");
                            if (foodItem.isCustom) {
                                // A custom food gets user_id 0, is_public 0 and its own timestamp
                                // as its dates. A bundled food gets a null user_id, is_public 1
                                // and 0 for both dates.
                                foodInsert.bindLong(2, 0);
                            } else {
                                foodInsert.bindNull(2);
                            }
                            foodInsert.bindLong(3, foodItem.isCustom ? 0 : 1);
                            foodInsert.bindLong(4, servingId);
                            foodInsert.bindLong(5, foodItem.isCustom ? foodItem.timestamp : 0);
                            foodInsert.bindLong(6, foodItem.isCustom ? foodItem.timestamp : 0);
                            foodInsert.bindString(7, dumpCategory);
                            if (foodItem.barcode != null) {
                                foodInsert.bindString(8, foodItem.barcode);
                            } else {
                                foodInsert.bindNull(8);
                            }
                            if (foodItem.language != null) {
                                foodInsert.bindString(9, foodItem.language);
                            } else {
                                foodInsert.bindNull(9);
                            }
                            foodInsert.executeInsert();

                            //FAVOURITES
                            if (favourite) {
                                // A favourite row is tied to the current user and stamped with the
                                // current time.
                                insertFavourite.bindLong(1, PreferenceHelper.getCurrentUserId());
                                insertFavourite.bindLong(2, servingId);
                                insertFavourite.bindLong(3, System.currentTimeMillis());
                                insertFavourite.bindLong(4, System.currentTimeMillis());
                                insertFavourite.executeInsert();
                            }
                        }

                        //SERVINGS
                        Object[] sizeAndServing = normalizeServingUnit(foodItem.quantity);
                        servingInsert.bindLong(1, servingId);
                        servingInsert.bindLong(2, servingInputId);
                        servingInsert.bindLong(3, foodItem.timestamp);
                        servingInsert.bindLong(4, foodItem.timestamp);
                        servingInsert.bindString(5, sizeAndServing[0].toString()); //serving
                        // The cast succeeds because normalizeServingUnit always stores a Double in
                        // slot 1.
                        servingInsert.bindDouble(6, (Double) sizeAndServing[1]); //serving_size
                        servingInsert.bindDouble(7, foodItem.carbs); //total_carbs
                        servingInsert.bindDouble(8, foodItem.fats); //total_fat
                        servingInsert.bindDouble(9, foodItem.proteins);
                        servingInsert.bindDouble(10, foodItem.calories);
                        servingInsert.executeInsert();
                        servingInputId++;
                    }

                    // The whole copy runs in one transaction. Any exception skips this mark, so
                    // endTransaction rolls back every food, serving and favourite inserted here.
                    dbo3.markTransactionSuccessful();
                } finally {
                    dbo3.endTransaction();
                }
            }

            if (previousVersion < 131) {
                // The script name and its suffix are passed as a pair to initFoodsFromAsset.
                FoodRepository.initFoodsFromAsset(this, "FOOD_ADD_OZ_SERVINGS_SQL_SCRIPT.sql", "_FOOD_ADD_OZ_SERVINGS_SQL_SCRIPT");
            }

            if (previousVersion < 137) {
                // With a logged-in user, duplicates are flagged and a sync is run. Without one,
                // duplicates are fixed in the local database only.
                if (PreferenceHelper.getCurrentUserId() > 0) {
                    // a user is logged in: flag duplicates for fixing and sync
                    TaggedHolder pref = PrefsHelper.edit(getBaseContext());
                    pref.putBooleanPref("FIX_DUPLICATES", true);
                    pref.commitEdits();
                    DiarySync sync = new DiarySync(getBaseContext());
                    try {
                        // Any exception from the sync is caught, so the remaining upgrade steps
                        // still run.
                        sync.sync(null, false, false, false, true, true, false);
                    } catch (Exception e) {
                        Log.getStackTraceString(e);
                    }
                } else {
                    dbo.fixDuplicateEntries();
                }
            }

            if (previousVersion < 138) {
                // Normalizes all three meal start times and creates end times one hour after each.
                saveMealTimePreference("pref_breakfast_time", "pref_breakfast_end_time");

                saveMealTimePreference("pref_lunch_time", "pref_lunch_end_time");

                saveMealTimePreference("pref_dinner_time", "pref_dinner_end_time");
            }

            if (previousVersion < 140) {
                HashSet<String> oldUnitList = FoodRepository.units;
                long maxFoodInputId = EntryStore.getInstance(this).getMaxFoodInputId();

                // no foods present yet: load the bundled foods
                if (!(maxFoodInputId > 0)) {
                    FoodRepository.initFoodsFromAsset(this, "FOOD_SQL_SCRIPT.sql", "");
                    FoodRepository.initFoodsFromAsset(this, "FOOD_ADD_OZ_SERVINGS_SQL_SCRIPT.sql", "_FOOD_ADD_OZ_SERVINGS_SQL_SCRIPT");
                }
            }

            if (previousVersion < 166) {
                TaggedHolder taggedHolder = PrefsHelper.edit(this);
                taggedHolder.putIntPref(1, "PREF_EXTERNAL_SOURCE_ON_FOOD_SCREEN");
                taggedHolder.commitEdits();
            }

            if (previousVersion < 168) {
                // Restores the NFC activity's enabled state from the stored preference, after it
                // was disabled for new installs at the top.
                NFCConnectionActivity.setActivityEnabled(this, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_ENABLE_LIBRE_NFC", false));
            }

            if (previousVersion < 170) {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
                // NfcAdapter.getDefaultAdapter returns null on devices without NFC, so the option
                // is switched off there.
                if (nfcAdapter == null) {
                    TaggedHolder prefs = PrefsHelper.edit(this);
                    prefs.putBooleanPref("PREF_ENABLE_LIBRE_NFC", false);
                    prefs.commitEdits();
                }
            }

            if (previousVersion < 180) {
                // fix food diary with orphaned servings
                boolean madeFixes;
                EntryStore dboFix = EntryStore.getInstance(this);
                try {
                    dboFix.beginTransaction();
                    // The repair runs inside its own transaction, and its result is captured
                    // before the transaction ends.
                    madeFixes = dboFix.fixOrphanServings();
                    dboFix.markTransactionSuccessful();
                } finally {
                    dboFix.endTransaction();
                }
                if (madeFixes) {
                    boolean isSynced = false;
                    boolean isConfiguredWifiAvailable = false;
                    boolean isConfiguredChargingState = false;
                    boolean onlyBackupOnCharging = false;
                    boolean onlyBackupConfiguredWifi = false;
                    // schedule a data sync
                    ReportUtils.enqueueSyncWork(this, "com.garrotix.SYNC_DATA", isSynced, isConfiguredWifiAvailable, isConfiguredChargingState, onlyBackupOnCharging, onlyBackupConfiguredWifi, false, true);
                }
            }

            if (previousVersion < 204) {
                // Posted to the main looper, so the task runs later on the main thread rather than
                // inside this call.
                new Handler(getMainLooper()).post(new TaskRunner(this, 18, dbo, false));
            }

            if (previousVersion < 206) {
                // The order matters. Removing servings first lets the next statement delete foods
                // left without servings, and the favourite and recent rows are removed only after
                // the foods they point to are gone.
                dbo.database.execSQL("delete from ingredient where component_serving_input_id=0");
                dbo.database.execSQL("delete from serving where serving_input_id=0");
                dbo.database.execSQL("delete from food where NOT EXISTS(select 1 from serving where serving.food_input_id=food.input_id)");
                dbo.database.execSQL("delete from food where food_type='meal' AND NOT EXISTS(select 1 from ingredient where ingredient.owner_food_id=food.input_id)");
                dbo.database.execSQL("delete from favorite_food where NOT EXISTS(select 1 from food where favorite_food.input_id=food.input_id)");
                dbo.database.execSQL("delete from recent_food where NOT EXISTS(select 1 from food where recent_food.food_input_id=food.input_id)");
            }

            if (previousVersion < 230) {
                // disable Google Fit sync and forget its last sync time
                TaggedHolder prefs = PrefsHelper.edit(this);
                // Turns the option off and removes its last-sync time in one commit.
                prefs.putBooleanPref("pref_use_google_fit", false);
                prefs.removePref("PREF_GOOGLE_FIT_LAST_SYNC");
                prefs.commitEdits();
            }

            if (previousVersion < 232) {
                // assign the saved BLE devices to the current user
                Set<BLEDevice> bleDevices = BleServiceStarter.getSavedDevices(this);
                // With no saved devices, only this step is skipped; the later steps in this block
                // still run.
                if (bleDevices.size() != 0) {
                    // Every saved device is assigned the current user id before the set is saved
                    // back.
                    for (BLEDevice bleDevice : bleDevices) {
                        bleDevice.setUserId(PreferenceHelper.getCurrentUserId());
                    }

                    // store these values to preferences
                    final TaggedHolder prefs = PrefsHelper.edit(this, "BLE_DEVICES_PREFS");
                    // The set is stored as JSON with Gson in the separate BLE_DEVICES_PREFS file.
                    prefs.putStringIfEnabled("BLE_DEVICE_LIST", new Gson().toJson(bleDevices), true);
                    prefs.commitEdits();
                }
            }

            // This second "< 230" check comes after the "< 232" step and runs for every version
            // under 230.
            if (previousVersion < 230) {
                TaggedHolder prefs = PrefsHelper.edit(this);
                prefs.putBooleanPref("PREF_USER_IS_DIGA", false);
                prefs.commitEdits();
            }

            if (previousVersion < 250) {
                // copy the Nightscout token into the secret preference
                SharedPreferences prefs3 = PreferenceManager.getDefaultSharedPreferences(this);
                // Reads the token through a user-scoped key and copies it only when it is
                // non-empty, so no empty secret is written.
                String token = prefs3.getString("" + PreferenceHelper.getUserScopedKey("PREF_NIGHTSCOUT_TOKEN"), "");
                if (!token.isEmpty()) {
                    TaggedHolder prefs = PrefsHelper.edit(this);
                    prefs.putStringIfEnabled("PREF_NIGHTSCOUT_SECRET", token, true);
                    prefs.commitEdits();
                }
            }
        }


        // drop cache
        CategoryCache.reload(getApplicationContext());

        StatsEngine s = StatsEngine.getInstance(this);
        // Statistics are loaded only if no earlier step or startup path already loaded them.
        if (!s.stats.loaded) {
            s.loadStats(dbo.getEntriesLast91Days());
        }

        long lastVersionUpdateCheck = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getLong("PREF_NEWS_LAST_TIME_CHECK", 0);

        // check only once in 60 minutes...
        if (System.currentTimeMillis() - lastVersionUpdateCheck > (60 * 60 * 1000)) {
            long lastVersionUpdateRead = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getLong("PREF_NEWS_LAST_TIME_READ", 0);
            // On the first check the read time is set to now. The local variable keeps 0, so
            // FeatureFlags receives 0 on that run.
            if (lastVersionUpdateRead == 0) {
                // not read yet? => set "read" to "now"
                TaggedHolder pref = PrefsHelper.edit(getBaseContext());
                pref.putLongPref(System.currentTimeMillis(), "PREF_NEWS_LAST_TIME_READ");
                pref.commitEdits();
            }

            // fetch the news feed in the background
            FeatureFlags flags = new FeatureFlags(lastVersionUpdateRead);
            // The static flag is set before execute, so this fetch sees it.
            FeatureFlags.forceRefresh = true;
            flags.listener = new ActionRunner(this, flags, 11);
            // The feed URL comes from string resources. ActionRunner becomes the listener for the
            // result.
            flags.execute(new String[]{getString(R.string.news_feed_url)});
        }
    }


    /**
     * Route to next activity
     */
    public final void routeToNextScreen() {
        // detect first app run since version upgrade
        if (!firstRun && packageInfo.versionCode > previousVersion) {
            // The old value is re-read from preferences rather than taken from the field, and
            // saved as UPGRADED_FROM_VERSION.
            int fromVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt("PREVIOUS_VERSION", -1);
            TaggedHolder prefs = PrefsHelper.edit(this);
            // Update the previous version pref to the current so everything isn't performed again
            prefs.putIntPref(packageInfo.versionCode, "PREVIOUS_VERSION");
            prefs.putBooleanPref("UPGRADED", true);
            prefs.putIntPref(fromVersion, "UPGRADED_FROM_VERSION");
            prefs.commitEdits();
        }
        // check if notice dialog was shown
        boolean isDisclaimerAccepted = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DISCLAIMER_ACCEPTED", false);
        // The disclaimer gate comes before everything else, including the setup wizard and any
        // external action in the intent.
        if (!isDisclaimerAccepted) {
            Intent activityScreen = new Intent(this, StartupActivity.class);
            startActivity(activityScreen);
            finish();
            return;
        }

        SharedPreferences prefs1 = PreferenceHelper.prefs;
        // The wizard counts as shown when the feature flag is enabled or the completion flag is
        // stored.
        boolean isWizardShown = PreferenceHelper.isFeatureFlagEnabled() || prefs1.getBoolean("PREFS_WIZARD_COMPLETED", false);
        // A first run always goes to the wizard once the disclaimer has been accepted, even if the
        // wizard flag is set.
        if (firstRun || !isWizardShown) {
            // Setup Wizard wasn't shown yet
            Intent setupWizard = new Intent(this, SetupWizardActivity.class);
            setupWizard.putExtra("initial_setup", true);
            setupWizard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(setupWizard);
            finish();
            return;
        }

        Intent activityScreen = null;
        final Intent callerActivityIntent = getIntent();
        String action = callerActivityIntent.getAction();
        Bundle extras = callerActivityIntent.getExtras();
        // Both an action and extras are required. An intent with this action but no extras falls
        // through to the start-screen branch.
        if (action != null && extras != null && action.equals("com.garrotix.action.SAVE_LOG_ENTRY")) {
            // special action, for saving BG
            LogEntryExtras extra = new LogEntryExtras();
            activityScreen = new Intent(this, LogEntryActivity.class);
            activityScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // With no DATETIME extra, the entry time is the current time.
            extra.entryTime = extras.getLong("DATETIME", System.currentTimeMillis());
            extra.notes = extras.getString("NOTES");
            // The ESTIMATED boolean becomes flag value 1, and its absence becomes 0.
            extra.flags = extras.getBoolean("ESTIMATED") ? 1L : 0L;
            extra.writeToIntent(activityScreen);
            // A caller that started this for a result gets it from the log entry screen.
            if (getCallingActivity() != null) {
                activityScreen.setAction("com.garrotix.action.ACTION_RETURN_RESULT");
                activityScreen.putExtra("isActivityForResult", true);
                activityScreen.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }

            // The incoming glucose is treated as mmol/L and converted only when mg/dL is the
            // selected unit. Example: with mg/dL, 5.5 is passed through toMgDl before formatting.
            float gl = extras.getFloat("GLUCOSE", 0f);
            if (PreferenceHelper.isGlucoseUnitMgDl()) {
                gl = StatsEngine.toMgDl(gl);
            }
            activityScreen.putExtra("Glucose", AppUtils.formatTrimmed(gl, 1));
            activityScreen.putExtra("Carbs", AppUtils.formatTrimmed(StatsEngine.convertToUnits(extras.getFloat("CARBS", 0f)), 1));
            activityScreen.putExtra("Prots", AppUtils.formatTrimmed(extras.getFloat("PROTEIN", 0f), 1));
            activityScreen.putExtra("Fats", AppUtils.formatTrimmed(extras.getFloat("FAT", 0f), 1));
            activityScreen.putExtra("Cals", AppUtils.formatTrimmed(extras.getFloat("CALORIES", 0f), 1));
            activityScreen.putExtra("notes", extras.getString("NOTES", ""));
            int eIndex = extras.getInt("EXERCISE_INDEX", -1);
            // A non-negative exercise index is mapped through getPrimaryIndexAt, while -1 is
            // passed through unchanged.
            activityScreen.putExtra("SelectedExercisePos", eIndex > -1 ? PreferenceHelper.getPrimaryIndexAt(eIndex) : eIndex);
            activityScreen.putExtra("EXTRA_EXERCISE_DURATION", AppUtils.formatTrimmed(extras.getInt("EXERCISE_DURATION", 0), 1));
            activityScreen.putExtra("EXTRA_EXERCISE_COMMENT", extras.getString("EXERCISE_COMMENT", ""));

            startActivity(activityScreen);
            // also reset startup intent (to prevent reopening by relaunching this activity)
            Intent startupIntent = getIntent();
            if (startupIntent != null) {
                String startupAction = startupIntent.getAction();
                // it's not necessary to check for Intent.CATEGORY_LAUNCHER
                if ((startupAction != null) && !(startupAction.equalsIgnoreCase(Intent.ACTION_MAIN))) {
                    // Rewriting the action and calling setIntent keeps a later recreation of this
                    // activity from saving the entry a second time.
                    startupIntent.setAction(Intent.ACTION_MAIN);
                    setIntent(startupIntent);
                }
            }
        } else if (action != null && extras != null && action.equals("com.garrotix.action.CALCULATE_BOLUS")) {
            activityScreen = new Intent(this, CalculatorActivity.class);
            activityScreen.setAction("com.garrotix.action.CALCULATE_BOLUS");
            // This route uses NEW_TASK together with CLEAR_TOP, unlike the log-entry route, which
            // adds only CLEAR_TOP.
            activityScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            float carbs = extras.getFloat("Carbs", 0f);
            float prots = extras.getFloat("Prots", 0f);
            float fats = extras.getFloat("Fats", 0f);
            float cals = extras.getFloat("Cals", 0f);

            String strCarbs = AppUtils.formatTrimmed(carbs, 1);
            String strProts = AppUtils.formatTrimmed(prots, 1);
            String strFats = AppUtils.formatTrimmed(fats, 1);
            String strCals = AppUtils.formatTrimmed(cals, 1);

            float weight = extras.getFloat("Weight", 0f);
            String strWeight = AppUtils.formatTrimmed(weight, 1);
            // The incoming weight is stored only when no weight is set, so an existing value is
            // never overwritten.
            if (PreferenceHelper.getWeightKg() == 0) {
                TaggedHolder prefs = PrefsHelper.edit(this);
                prefs.putStringIfEnabled("pref_weight", strWeight, true);
                prefs.commitEdits();
            }

            // A missing list defaults to "[]". Malformed JSON is caught and a null result becomes
            // an empty list, so the loop below always has a list to iterate.
            String foodList = extras.getString("FoodList", "[]");
            Type type = new DietSensorFoodListToken().getType();
            List<DietSensorFoodItem> listFood = null;
            try {
                listFood = new Gson().fromJson(foodList, type);
            } catch (JsonSyntaxException e) {
                Log.getStackTraceString(e);
            }
            if (listFood == null) {
                listFood = new ArrayList<>();
            }
            ArrayList<IngredientDetails> ingredientsFood = new ArrayList<>();
            for (DietSensorFoodItem i : listFood) {
                IngredientDetails item = new IngredientDetails();
                item.food = new Food();
                item.serving = new Serving();
                item.ingredient = new Ingredient();
                // The ingredient keeps the original serving_size, even when it is 0 or negative.
                item.ingredient.component_quantity = i.serving_size;

                item.food.name = i.name;
                item.food.food_type = "food";

                // This replaces the Serving created just above with the repository's default
                // serving, which is then filled in.
                item.serving = FoodRepository.newDefaultServing();
                // Nutrients are divided by the serving size to give per-serving values; a size of
                // 0 or less divides by 1. Example: 200 kcal with serving_size 2 gives 100 kcal per
                // serving.
                float serving_size = i.serving_size > 0 ? i.serving_size : 1f;
                item.serving.serving = i.serving;
                item.serving.serving_size = 1f;
                // these values are always for 1 _serving
                item.serving.calories = i.cal / serving_size;
                item.serving.total_fat = i.fat / serving_size;
                item.serving.total_carbs = i.carbs / serving_size;
                item.serving.protein = i.prot / serving_size;
                ingredientsFood.add(item);
            }

            // The totals are passed in the order calories, fat, carbs, protein.
            IngredientSnapshot result = new IngredientSnapshot(ingredientsFood, new float[]{cals, fats, carbs, prots});

            activityScreen.putExtra("Carbs", strCarbs);
            activityScreen.putExtra("Prots", strProts);
            activityScreen.putExtra("Fats", strFats);
            activityScreen.putExtra("Cals", strCals);
            activityScreen.putExtra("CalcSelectedFood", result);

            // this session comes from an external caller
            BaseActivity.actionPending = true;
            BaseActivity.pendingSession = extras.getString("Session");
            BaseActivity.pendingAction = extras.getString("CallbackAction");
            startActivity(activityScreen);
            // also reset startup intent (to prevent reopening by relaunching this activity)
            Intent startupIntent = getIntent();
            if (startupIntent != null) {
                String startupAction = startupIntent.getAction();
                // it's not necessary to check for Intent.CATEGORY_LAUNCHER
                if ((startupAction != null) && !(startupAction.equalsIgnoreCase(Intent.ACTION_MAIN))) {
                    startupIntent.setAction(Intent.ACTION_MAIN);
                    setIntent(startupIntent);
                }
            }
        } else {

            String start_screen = null;
            if (extras != null) {
                // An explicit start_screen extra takes precedence. Without one the saved
                // preference is used, and an empty value opens MainActivity.
                start_screen = extras.getString("start_screen");
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (start_screen == null)
                start_screen = prefs.getString("pref_start_screen", "");

            if (start_screen.equalsIgnoreCase("log_entry_screen")) {
                // open log entry
                MainMenu.openLogEntry(this, -2L, -1);
            } else if (start_screen.equalsIgnoreCase("calculator_screen")) {
                // open calculator or food tabbed activity
                activityScreen = new Intent(this, CalculatorActivity.class);
                // For pill therapy the food tab opens instead of the calculator tab.
                if (PreferenceHelper.isTherapyPills()) {
                    activityScreen.putExtra("showFood", true);
                    activityScreen.putExtra("showCalculator", false);
                } else {
                    activityScreen.putExtra("showFood", false);
                    activityScreen.putExtra("showCalculator", true);
                }
                startActivity(activityScreen);
            } else if (start_screen.equalsIgnoreCase("food_screen")) {
                // open calculator or food tabbed activity
                activityScreen = new Intent(this, CalculatorActivity.class);
                activityScreen.putExtra("showFood", true);
                activityScreen.putExtra("showCalculator", false);
                startActivity(activityScreen);
            } else if (start_screen.equalsIgnoreCase("graph_screen")) {
                // open graph
                activityScreen = new Intent(this, GraphboardActivity.class);
                activityScreen.putExtra("reset", true);
                startActivity(activityScreen);
            } else if (start_screen.equalsIgnoreCase("logbook_screen")) {
                // open logbook
                startActivity(new Intent(this, LogbookActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
        }
        // Every path that reaches here has started its target screen, so the splash closes and is
        // not left on the back stack.
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API level S or newer one theme applier is used, and on older levels the TaggedHolder
        // variant is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) new ThemeApplier(this).applySplashTheme();
        else new TaggedHolder(this, 6).applySplashTheme();

        setContentView(R.layout.activity_splash);

        // Check if we need to clear intent data (prevent opening main activity by starting app from the Launcher)
        resetLauncherIntent(getIntent());

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            // Assigns the field and tests it in one expression. An install with no stored version
            // gets previousVersion -1 and firstRun true.
            firstRun = (previousVersion = p.getInt("PREVIOUS_VERSION", -1)) == -1;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup throws, previousVersion keeps 0 and firstRun stays false. Since 0 is
            // below 250, the direct path below is skipped.
            e.printStackTrace();
        }

        // everything already prepared: continue without the startup work
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean statsLoaded = StatsEngine.getInstance(this).stats.loaded;
        // 250 is the highest step threshold in upgradeDatabase, so any pending step sends startup
        // through onResume and the background task instead.
        boolean upgradePending = previousVersion < 250;
        boolean digaChecked = prefs.contains("is_DiGA_applicable");
        // This shortcut needs all four conditions. routeToNextScreen always calls finish, and
        // finishing inside onCreate makes the platform skip onResume, so the background startup
        // does not run after the shortcut.
        if (!firstRun && digaChecked && !upgradePending && statsLoaded) {
            upgradeDatabase();
            routeToNextScreen();
        }
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Check if we need to clear intent data (prevent opening main activity by starting app from the Launcher)
        resetLauncherIntent(intent);

        // always save intent, because it can be important
        setIntent(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Remove the animation of the transition
        overridePendingTransition(NONE, NONE);
    }


    @Override
    public final void onResume() {
        super.onResume();

        final View progressContainer = findViewById(R.id.progress_container);
        final ContentLoadingProgressBar progressBar = findViewById(R.id.progress_bar);
        statusText = findViewById(R.id.progress_text);

        // Tints the indeterminate spinner white, keeping the source alpha.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            previousVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt("PREVIOUS_VERSION", -1);
            // Checked before the preference is written below, so it is false only on the first
            // resume after install.
            boolean justInstalled = PreferenceManager.getDefaultSharedPreferences(this).contains("JUST_INSTALLED");
            boolean newInstall = previousVersion == -1;

            // observer to notify about progress status
            final PrefsHelper observer = new PrefsHelper(this, 15);

            // A one-count latch handed to both the remote-config listener and StartupTask, which
            // lets the two coordinate.
            CountDownLatch signal = new CountDownLatch(1);

            // turn flag to true only on 1st run after first install
            TaggedHolder pref = PrefsHelper.edit(this);
            // The marker is written only when absent, so later resumes do not commit it again.
            if (!justInstalled) {
                pref.putBooleanPref("JUST_INSTALLED", true);
                pref.commitEdits();
            }

            // Passes 15 × 60 = 900 to the fetch. The listener is tied to this activity and
            // receives the progress observer, the editor and the latch.
            PreferenceHelper.remoteConfig.fetch(15 * 60).addOnCompleteListener(this,
                    new RemoteConfigCompleteListener(observer, pref, signal, 0));
            // run the startup work while the progress view is shown
            UiHelper.runInBackground(this, progressContainer,
                    new StartupTask(this, newInstall, signal, 2));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, neither the fetch nor the startup task is started on
            // this resume.
            e.printStackTrace();
        }
    }

}
