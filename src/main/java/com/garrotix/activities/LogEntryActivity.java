/*
 * Runs the screen for creating and editing one logbook entry: glucose, carbs, insulin,
 * medications, body and lab values, exercise, a photo and an optional reminder, spread over three
 * pager pages with an optional logbook list beside them. fillFromEntry copies a stored entry into
 * the inputs. Unsaved input travels as a LogEntryExtras snapshot: buildSnapshot captures it on
 * pause, save-state and hand-off to other screens, and restoreDraft puts it back. commitEntry
 * parses every input into a new LogEntry, resolves clashes with the store and hands off to
 * completeSave, which notifies paired devices, stores or removes the photo, schedules a reminder
 * and picks the next screen. Inputs are touched only after applyPreferences sets viewsReady, and
 * device and wearable callbacks feed readings into the open form.
 */
package com.garrotix.activities;

import app.database.CategoryCache;
import app.database.EntryStore;
import app.database.LogEntry;
import app.database.LogFilter;
import app.database.MedicationRepository;

import app.ui.ClickDispatcher;
import app.ui.InputRow;
import app.ui.ToggleListener;

import app.listeners.AdapterItemClickListener;
import app.listeners.EntryActionListener;
import app.listeners.EntryMergeDialogListener;
import app.listeners.KeyboardLayoutListener;
import app.listeners.LogEntryCallback;
import app.listeners.LogEntryClickListener;
import app.listeners.LogEntryDialogListener;
import app.listeners.LogEntryExtras;
import app.listeners.LogEntryPageListener;
import app.listeners.LogEntryRunnable;
import app.listeners.PhotoCaptureActivity;
import app.listeners.SaveEntryDialogListener;
import app.listeners.TabPagerAdapter;

import app.logentry.LogEntryAdvancedFragment;
import app.logentry.LogEntryBaseFragment;
import app.logentry.LogEntryBasicFragment;
import app.logentry.LogEntryFragment;

import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.TimeSegments;

import app.ble.BleServiceStarter;
import app.ble.BaseBleManager;
import app.ble.InjectionNotifier;

import app.diary.list.Reminder;
import app.task.TaskRunner;
import app.sync.ReportUtils;

import app.ui2.AnalyticsUtils;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import androidx.core.content.ContextCompat;
import app.util.StringUtils;

import app.dialog.NavigationDialogCallback;

import text.StringBuilders;

import app.format.NumberFormatter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.garrotix.activities.logbook.LogbookView;
import com.garrotix.comm.dto.Medication;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.LogEntryFood;
import com.garrotix.comm.dto.food.Serving;
import com.garrotix.comm.dto.patterns.PatternFilter;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.DataInputFragment;
import com.garrotix.fragments.DataInputSpinnerFragment;
import com.garrotix.fragments.DateTimeInputFragment;
import com.garrotix.fragments.ImageButton;
import com.garrotix.receivers.RemindersBroadcastReceiver;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Extends PhotoCaptureActivity, which delivers captured images through onImageReceived. The lint
 * suppression covers the SimpleDateFormat built from a preference pattern in completeSave.
 */
@SuppressLint("SimpleDateFormat")
public class LogEntryActivity extends PhotoCaptureActivity {
    public static final int DEFAULT_MODE;
    public ViewGroup expandContainer;
    public ViewGroup contentLayout;
    public DataInputFragment creatinineInput;
    public ViewGroup rootLayout;
    public Serializable selectedFoodData;
    public DataInputFragment calciumInput;
    public View bolusSiteButton;
    public DataInputFragment totalProteinInput;
    public ViewPager viewPager;
    public View basalSiteButton;
    public DataInputFragment sodiumInput;
    public View bolusSplitRow;
    public DataInputFragment potassiumInput;
    public View basalSplitRow;
    public DataInputFragment bicarbonateInput;
    public DataInputFragment chlorideInput;
    public TabLayout tabLayout;
    public DataInputFragment alpInput;
    public LogEntryPageListener pageChangeListener;
    public DataInputFragment altInput;
    /**
     * The three pager pages, in tab order. onCreate reuses instances the fragment manager
     * restored, and fillFromEntry asks each page to refresh its time displays.
     */
    public LogEntryBaseFragment[] fragments;
    public DataInputFragment astInput;
    public DataInputFragment bilirubinInput;
    public DataInputFragment bunInput;
    public View primaryDetails;
    /**
     * Set from the JSON extra "patternFilter" in applyPreferences. Its date range is copied into
     * logFilter, and it is handed to the logbook on every applyLogFilter call.
     */
    public PatternFilter patternFilter;
    public DateTimeInputFragment dateInput;
    public View secondaryDetails;
    public CheckBox sensorCheck;
    public View fingerSiteButton;
    public CheckBox estimatedCheck;
    /**
     * Read from the EXTRA_BOLUS_SPLIT bundle entry. When it is non-null after a save, completeSave
     * shows a three-button dialog instead of navigating straight away.
     */
    public TimeSegments bolusSplitData;
    public DateTimeInputFragment timeInput;
    public ChoiceButton mealCategoryButton;
    /**
     * Absolute path of the JPEG written in onImageReceived; it survives recreation through the
     * CurrentPhotoPath state key.
     */
    public String currentPhotoPath;
    public DataInputFragment glucoseInput;
    public DataInputFragment carbsInput;
    public ChoiceButton medicationsButton;
    public DataInputFragment insulinInput;
    public DataInputFragment correctionInput;
    public DataInputFragment basalInput;
    public EditText extraBolusEdit;
    public ChoiceButton reminderChoice;
    public Spinner durationSpinner;
    public DataInputFragment cholesterolInput;
    public View advancedSection;
    public DataInputFragment ketonesInput;
    public LinearLayout medicationContainer;
    public DataInputFragment caloriesInput;
    public ImageView photoView;
    public DataInputFragment proteinInput;
    /**
     * Photo shown and saved with the entry, or null for none. When an entry that had a photo is
     * saved without one, commitEntry stores a negative modifiedTime.
     */
    public Bitmap photoBitmap;
    public DataInputFragment fatInput;
    public DataInputFragment cholesterolLdlInput;
    public TextView photoLabel;
    public DataInputFragment cholesterolHdlInput;
    public View photoRow;
    public DataInputFragment triglyceridesInput;
    public TextView carbBreakdownLabel;
    public DataInputFragment weightInput;
    public DataInputFragment hba1cInput;
    public DataInputFragment systolicInput;
    public DataInputFragment diastolicInput;
    public LogbookView logbookView;
    public TextView titleView;
    public DataInputFragment pulseInput;
    /**
     * One row per non-deleted medication after loadMedications, in the same order as the
     * container's children. Before that it is null, which serializeMedications treats as no
     * medications.
     */
    public InputRow[] medicationRows;
    public TextView filterLabel;
    public EditText glucoseEdit;
    public EditText carbsEdit;
    public EditText proteinEdit;
    public KeyboardLayoutListener layoutListener;
    public EditText fatsEdit;
    public TextView therapyShortcut;
    public EditText caloriesEdit;
    public TextView therapySettingsShortcut;
    public EditText bolusEdit;
    public ChoiceButton exerciseChoice;
    public EditText basalEdit;
    public ChoiceButton usUnitsChoice;
    public EditText notesEdit;
    public ChoiceButton siUnitsChoice;
    public View footerView;
    public ChoiceButton microalbuminTypeChoice;
    public DataInputFragment microalbuminInput;
    public DataInputFragment creatinineClearanceInput;
    public DataInputSpinnerFragment exerciseSpinner;
    public DataInputFragment egfrInput;
    public DataInputFragment exerciseCommentInput;
    public DataInputFragment cystatinInput;
    /**
     * Entry store singleton, taken in onCreate and fetched again at the start of commitEntry.
     */
    public EntryStore dbHelper;
    public DataInputFragment exerciseDurationInput;
    public DataInputFragment albuminInput;
    /**
     * Page whose saveEntry runs first in commitEntry; onCreate starts it at the first page.
     */
    public LogEntryBaseFragment currentFragment = null;
    /**
     * Created empty in onCreate, filled from the LOG_ENTRY_FILTER preference in applyPreferences,
     * and replaced by a serialized copy in applyLogFilter.
     */
    public LogFilter logFilter = null;
    /**
     * Stored entry being edited, or null for a new one. hasChanges, commitEntry and
     * updateSiteVisibility branch on it, and completeSave replaces it with the entry just saved.
     */
    public LogEntry currentEntry = null;
    /**
     * While false, suggestReminderSelection may change the reminder choice, completeSave formats
     * reminderMessage, and buildSnapshot stores -1 instead of the position. While true, a fixed
     * resource text is used.
     */
    public boolean reminderManuallySet = false;
    /**
     * Format string chosen by suggestReminderSelection; completeSave passes the reminder name into
     * it with String.format.
     */
    public String reminderMessage = "";
    /**
     * Site picks returned by the site screens under request codes 1, 2 and 3, with -1 meaning
     * none. commitEntry copies only values above -1, and updateSiteIcons picks each icon on the
     * same test.
     */
    public int bolusSiteIndex = -1;
    public int basalSiteIndex = -1;
    public int fingerSiteIndex = -1;
    /**
     * Bolus and basal medication ids, -1 until applyInputLabels replaces them with the preference
     * defaults. commitEntry zeroes the matching dose when an id is still -1.
     */
    public int bolusInsulinId = -1;
    public int basalInsulinId = -1;
    /**
     * Once true, onCreate stops reading the launching intent's extras. onSaveInstanceState stores
     * true, so a recreated screen does not apply them a second time.
     */
    public boolean extrasCleared = false;
    /**
     * Stored exercise value as kept in the entry's illness field; the spinner shows
     * PreferenceHelper.getPrimaryIndexAt of it.
     */
    public int exerciseIndex = 0;
    /**
     * Position in CategoryCache, not a category id, with -1 meaning not chosen. applyPreferences
     * and hasChanges fill it from the meal-time category for the current time.
     */
    public int mealCategory = -1;
    public boolean categoryPending = false;
    /**
     * Expansion state of the medication section, recomputed in applyInputLabels from the saved
     * medications and the current entry.
     */
    public boolean medicationsExpanded = true;
    public boolean extendedBolusVisible = false;
    /**
     * Server time of the current photo. commitEntry stores it in the entry's modifiedTime, and
     * hasChanges compares the two.
     */
    public long photoTimestamp = 0L;
    /**
     * Set by updatePhotoView after it has run once and cleared by onImageReceived. Together with
     * the view's visibility, it lets updatePhotoView skip redundant work.
     */
    public boolean photoLoaded = false;
    /**
     * onMeasurementReceived sets bit 2 when a bolus came from a device and bit 4 for a basal.
     * commitEntry copies the bits to the entry, and completeSave skips device notification for a
     * dose whose bit is set.
     */
    public long entryFlags = 0L;
    /**
     * Logbook list position of the edited entry. After recreation it is used to reload
     * currentEntry from the adapter's cursor.
     */
    public int selectedItemPos = -1;
    /**
     * -1 means a new entry, and any value above -1 is loaded from the store. A bundle value of -2
     * makes readEntryFromBundle return to the empty form instead.
     */
    public long entryId = -1L;
    /**
     * Unsaved form state, built in onPause and onSaveInstanceState or read from a bundle;
     * restoreDraft writes it back into the views.
     */
    public LogEntryExtras pendingSnapshot = null;
    /**
     * Set in applyPreferences once the inputs exist. applyInputLabels and restoreDraft return at
     * once until it is true.
     */
    public boolean viewsReady = false;

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * Clears the logbook list's checked item and the adapter highlight, then invalidates and
     * relayouts the list so the change shows. Does nothing without a logbook or an adapter.
     */
    public static void clearLogbookChoices(LogEntryActivity activity) {
        LogbookView logbook = activity.logbookView;
        if (logbook != null && logbook.adapter != null) {
            logbook.list.clearChoices();
            logbook.adapter.highlightedPosition = -1;
            logbook.list.invalidateViews();
            logbook.list.requestLayout();
        }
    }

    /**
     * Reads a cholesterol-type input and, when cholesterol is set to mg/dL, multiplies it by
     * 0.02586 before storing; 200 becomes 5.172. In other units the typed value passes through
     * unchanged.
     */
    public static float getScaledFloatValue(DataInputFragment input) {
        float value = getFloatValue(input);
        if (PreferenceHelper.isCholesterolMgDl()) {
            value *= 0.02586F;
        }
        return value;
    }

    /**
     * Blank text parses as "0", so an empty input yields 0, the value every emptiness test in
     * hasChanges and commitEntry checks for.
     */
    public static float getFloatValue(DataInputFragment input) {
        String text = ((EditText) input.getInputView()).getText().toString();
        return AppUtils.parseLocalizedFloat(text.isEmpty() ? "0" : text);
    }

    /**
     * Uses the same blank-as-zero rule as getFloatValue, with the lenient integer parser.
     */
    public static int getIntValue(DataInputFragment input) {
        String text = ((EditText) input.getInputView()).getText().toString();
        return AppUtils.parseIntLenient(text.isEmpty() ? "0" : text);
    }

    /**
     * Returns the number as text only when it is positive, so zero and negative values leave the
     * field blank. An int argument widens to float, so 151 shows as "151.0".
     */
    public static String formatOptional(float value) {
        return value > 0.0F ? "" + value : "";
    }

    /**
     * Saves the received image as a JPEG in the app's pictures directory and as the LastEntryPhoto
     * PNG, then reads the JPEG back at reduced size for display. photoLoaded is cleared first so
     * updatePhotoView does not skip the refresh.
     */
    @Override
    public final void onImageReceived(Bitmap bitmap) {
        photoLoaded = false;
        // Both saves work on a full-size copy of the received bitmap.
        Bitmap copy = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        File pictureDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        currentPhotoPath = new File(pictureDir, "Glucobook_log_entry_photo.jpg").getAbsolutePath();
        UiHelper.saveJpeg(copy, pictureDir, "Glucobook_log_entry_photo");
        UiHelper.savePng(copy, "LastEntryPhoto");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPhotoPath, options);
        // The sample size shrinks the longer side to about 480 pixels: a 4000 x 3000 JPEG gives 8
        // and decodes at 500 x 375. Images under 960 pixels give 0 or 1, and both decode at full
        // size.
        int inSampleSize = Math.max(options.outWidth, options.outHeight) / 480;
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        photoBitmap = BitmapFactory.decodeFile(currentPhotoPath, options);
        // The server time stamps the photo. commitEntry compares this stamp with the stored
        // entry's modifiedTime to tell a new photo from the old one.
        photoTimestamp = PreferenceHelper.getServerTimeMillis();
        updatePhotoView();
    }

    public final void handleNavigationAction(int mode) {
        // Mode 1 closes the screen, mode 2 goes to the first page, and anything else shows the
        // entry in the logbook, opening it when it is not on screen. A sync is started in every
        // case.
        // A caller that asked for the result (ACTION_RETURN_RESULT) gets the saved entry back.
        if (getIntent().getBooleanExtra("isActivityForResult", false)) {
            // The result carries the same extras as putEntryExtras plus the saved entry's external
            // id. mode is forced to 1, so the screen always closes in this case.
            Intent result = new Intent();
            putEntryExtras(result);
            result.putExtra("ENTRY_ID", currentEntry.externalId);
            setResult(RESULT_OK, result);
            mode = 1;
        }
        if (mode == 1) {
            finish();
        } else if (mode == 2) {
            showMainPage();
        } else {
            LogbookView logbook = this.logbookView;
            if (logbook == null) {
                startActivity(new Intent(this, LogbookActivity.class));
                finish();
            } else {
                // With the logbook beside the form, the list scrolls to the saved entry's time
                // instead of a new logbook screen being opened.
                logbook.scrollToTime(currentEntry.timestamp, false);
            }
        }
        ReportUtils.startSync(this, false, false, false, true, true, false);
    }

    public final void updateReminderAvailability() {
        if (!PreferenceHelper.prefs.getBoolean("pref_enable_reminder_auto", true)) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(dateInput.getYear(), dateInput.getMonth(), dateInput.getDay(), timeInput.getHour(),
                timeInput.getMin(), 0);
        // Entry time is rebuilt from the inputs. An entry at 14:00 checked at 15:30 is 5,400,000
        // ms old, over the 3,600,000 ms limit, so the choice is reset and disabled. A future time
        // gives a negative age and stays enabled.
        long timeMillis = calendar.getTimeInMillis();
        // Entries older than an hour get no automatic reminder
        if (System.currentTimeMillis() - timeMillis > 3600000L) {
            reminderChoice.setSelection(0);
            reminderChoice.setEnabled(false);
        } else {
            reminderChoice.setEnabled(true);
        }
    }

    /**
     * Captures every input as raw text, plus selections, ids and flags, with no parsing or unit
     * conversion, so restoreDraft can put back exactly what was typed. It is called from onPause,
     * onSaveInstanceState and putEntryExtras.
     */
    public final LogEntryExtras buildSnapshot() {
        LogEntryExtras snapshot = new LogEntryExtras();
        snapshot.entryId = entryId;
        snapshot.entryTime = getEntryTimeMillis();
        snapshot.glucose = glucoseEdit.getText();
        snapshot.carbs = carbsEdit.getText();
        snapshot.proteins = proteinEdit.getText();
        snapshot.fats = fatsEdit.getText();
        snapshot.calories = caloriesEdit.getText();
        snapshot.bolus = bolusEdit.getText();
        snapshot.extendedBolus = extraBolusEdit.getText();
        snapshot.extendedBolusSel = durationSpinner.getSelectedItemPosition();
        snapshot.notes = notesEdit.getText();
        snapshot.calcSelectedFood = selectedFoodData;
        snapshot.categorySel = mealCategory;
        snapshot.lastPhoto = photoBitmap;
        snapshot.photoTimestamp = photoTimestamp;
        snapshot.selectedItemPos = selectedItemPos;
        snapshot.basal = basalEdit.getText();
        snapshot.weight = ((EditText) weightInput.getInputView()).getText();
        snapshot.ketones = ((EditText) ketonesInput.getInputView()).getText();
        snapshot.bloodPressureSystolic = ((EditText) systolicInput.getInputView()).getText();
        snapshot.bloodPressureDiastolic = ((EditText) diastolicInput.getInputView()).getText();
        snapshot.bloodPressurePulse = ((EditText) pulseInput.getInputView()).getText();
        snapshot.selectedExercisePos = exerciseIndex;
        snapshot.exerciseComment = ((EditText) exerciseCommentInput.getInputView()).getText();
        snapshot.exerciseDuration = ((EditText) exerciseDurationInput.getInputView()).getText();
        snapshot.hba1c = ((EditText) hba1cInput.getInputView()).getText();
        snapshot.cholesterol = ((EditText) cholesterolInput.getInputView()).getText();
        snapshot.cholesterolLdl = ((EditText) cholesterolLdlInput.getInputView()).getText();
        snapshot.cholesterolHdl = ((EditText) cholesterolHdlInput.getInputView()).getText();
        snapshot.triglycerides = ((EditText) triglyceridesInput.getInputView()).getText();
        snapshot.labUsUnits = usUnitsChoice.isActivated();
        snapshot.microalbuminTestType = microalbuminTypeChoice.getSelection();
        snapshot.microalbumin = ((EditText) microalbuminInput.getInputView()).getText();
        snapshot.creatinineClearance = ((EditText) creatinineClearanceInput.getInputView()).getText();
        snapshot.egfr = ((EditText) egfrInput.getInputView()).getText();
        snapshot.cystatinC = ((EditText) cystatinInput.getInputView()).getText();
        snapshot.albumin = ((EditText) albuminInput.getInputView()).getText();
        snapshot.creatinine = ((EditText) creatinineInput.getInputView()).getText();
        snapshot.calcium = ((EditText) calciumInput.getInputView()).getText();
        snapshot.totalProtein = ((EditText) totalProteinInput.getInputView()).getText();
        snapshot.sodium = ((EditText) sodiumInput.getInputView()).getText();
        snapshot.potassium = ((EditText) potassiumInput.getInputView()).getText();
        snapshot.bicarbonate = ((EditText) bicarbonateInput.getInputView()).getText();
        snapshot.chloride = ((EditText) chlorideInput.getInputView()).getText();
        snapshot.alp = ((EditText) alpInput.getInputView()).getText();
        snapshot.alt = ((EditText) altInput.getInputView()).getText();
        snapshot.ast = ((EditText) astInput.getInputView()).getText();
        snapshot.bilirubin = ((EditText) bilirubinInput.getInputView()).getText();
        snapshot.bun = ((EditText) bunInput.getInputView()).getText();
        // A reminder position is kept only when the user picked it. Otherwise -1 is stored, which
        // restoreDraft skips, so suggestReminderSelection can choose again.
        snapshot.selectedAutoRemindersPos = reminderManuallySet ? reminderChoice.getSelection() : -1;
        // Medications are stored as the same JSON string commitEntry saves, or null when no row is
        // checked.
        snapshot.medications = serializeMedications();
        snapshot.selectedBolusInsulin = bolusInsulinId;
        snapshot.selectedBasalInsulin = basalInsulinId;
        snapshot.bolusInjectionSite = bolusSiteIndex;
        snapshot.basalInjectionSite = basalSiteIndex;
        snapshot.fingerTestSite = fingerSiteIndex;
        snapshot.flags = entryFlags;
        snapshot.isSensor = sensorCheck.isChecked();
        snapshot.isEstimated = estimatedCheck.isChecked();
        return snapshot;
    }

    /**
     * Writes the snapshot into an intent for the calculator screen or a result, then adds the
     * exercise spinner's selection and comment under their own keys.
     */
    public final void putEntryExtras(Intent intent) {
        buildSnapshot().writeToIntent(intent);
        intent.putExtra("EXTRA_EXERCISE_SEL", exerciseSpinner.getSpinnerView().getSelection());
        intent.putExtra("EXTRA_EXERCISE_COMMENT", ((EditText) exerciseCommentInput.getInputView()).getText());
    }

    /**
     * Rebuilds the medication rows from a JSON list: each parsed medication is marked added, the
     * list is merged with the saved medications, and each non-deleted result gets a row.
     * fillFromEntry and restoreDraft call it, and it removes any rows already shown.
     */
    public final void loadMedications(String json) {
        List<Medication> list = Medication.parseMedications(json);
        MedicationRepository repository = MedicationRepository.getInstance();
        Iterator<Medication> iterator = list.iterator();
        while (iterator.hasNext()) {
            // Every medication from the JSON starts as added, so its row is checked below.
            iterator.next().added = true;
        }
        ArrayList merged = repository.mergeWithSaved(this, list);
        // Counting first sizes the row array to hold exactly the rows added in the second loop,
        // which skips deleted medications the same way.
        int count = 0;
        for (Medication medication : (ArrayList<Medication>) merged) {
            if (!medication.deleted) {
                count++;
            }
        }
        medicationRows = new InputRow[count];
        medicationContainer.removeAllViews();
        medicationContainer.setTag(2131361802, Integer.valueOf(1));
        int index = 0;
        for (Medication medication : (ArrayList<Medication>) merged) {
            if (medication.deleted) {
                continue;
            }
            InputRow row = new InputRow(this);
            // Each row inflates its own layout, and its value field starts disabled.
            // ToggleListener is attached before setChecked below, so it runs when the data checks
            // a row, just as it does for a tap.
            row.inputCheck = (CheckBox) (row.contentView = LayoutInflater.from(row.getContext()).inflate(2131492925, null))
                    .findViewById(2131296724);
            (row.inputView = (EditText) row.contentView.findViewById(2131296729)).setEnabled(false);
            row.suffixView = (TextView) row.contentView.findViewById(2131296726);
            row.inputSuffixView = (TextView) row.contentView.findViewById(2131296727);
            row.inputCheck.setOnCheckedChangeListener(new ToggleListener(row, 0));
            row.contentView.setVisibility(View.GONE);
            row.addView(row.contentView);
            medicationRows[index] = row;
            medicationContainer.addView(row);
            // The formatted quantity is used as both text and hint, so serializeMedications still
            // finds a quantity after the field is cleared.
            String quantity = medication.formatQuantity();
            row.getInputCheck().setChecked(medication.added);
            row.setText(medication.getFullname());
            row.getInputView().setText(quantity);
            row.setSuffix("x");
            row.setHint(quantity);
            row.setInputFormat(8194);
            row.setInputViewSuffix(medication.getQuantityUnit());
            row.setVisibility(View.VISIBLE);
            // The Medication object is kept on the row; serializeMedications writes the typed
            // quantity back into it.
            row.setInfo(medication);
            index++;
        }
        UiHelper.applyTextScale(medicationContainer, PreferenceHelper.getFontScale());
    }

    /**
     * Copies currentEntry into every input, converting stored values to display units, and resets
     * photo, medications, sites, flags and food data to the entry's. currentEntry must be loaded
     * first; applyPreferences, onGlucoseReceived and onMeasurementReceived load it just before
     * calling this.
     */
    public final void fillFromEntry() {
        LogEntry entry = currentEntry;
        // Insulin ids come from the entry's activity and carbSource fields. They are set before
        // updateSiteVisibility so its button labels name the entry's insulins.
        bolusInsulinId = entry.activity;
        basalInsulinId = entry.carbSource;
        updateSiteVisibility();
        dateInput.setTime(currentEntry.toCalendar());
        timeInput.setTime(currentEntry.toCalendar());
        float glucose = currentEntry.glucose;
        glucoseEdit.setText(glucose > 0.0F ? AppUtils.formatDisplayValue(glucose) : "");
        // Carbs are stored in insulinDose. StatsEngine.convertToUnits converts them to display
        // units, and they are shown with one decimal.
        float carbs = currentEntry.insulinDose;
        carbsEdit.setText(carbs > 0.0F ? AppUtils.formatTrimmed(StatsEngine.convertToUnits(carbs), 1) : "");
        float bolus = currentEntry.bolus;
        bolusEdit.setText(bolus > 0.0F ? AppUtils.formatTrimmed(bolus, 3) : "");
        float extendedBolus = currentEntry.extraBolus;
        extraBolusEdit.setText(extendedBolus > 0.0F ? AppUtils.formatTrimmed(extendedBolus, 3) : "");
        float basal = currentEntry.basal;
        basalEdit.setText(basal > 0.0F ? AppUtils.formatTrimmed(basal, 3) : "");
        String notes = currentEntry.notes;
        notesEdit.setText(notes == null ? "" : notes);
        int durationPosition;
        // The duration is looked up in the duration string array only when an extended bolus
        // exists; otherwise the spinner goes to its first item. exerciseLevel holds the duration,
        // matching what commitEntry writes.
        if (currentEntry.extraBolus > 0.0F) {
            String duration = "" + currentEntry.exerciseLevel;
            durationPosition = AppUtils.findStringIndexInArray(getResources(), 2130903056, duration);
        } else {
            durationPosition = 0;
        }
        durationSpinner.setSelection(durationPosition);
        updateCarbBreakdown();
        // mealCategory holds the position mapped from the stored category id in sourceType, not
        // the id itself.
        setMealCategory(mealCategory = CategoryCache.getPositionForId(currentEntry.sourceType));
        EditText weightEdit = (EditText) weightInput.getInputView();
        LogEntry weightEntry = currentEntry;
        // Weight is shown through getWeightKg with one decimal. HbA1c, blood pressure and pulse
        // follow from the height, stress, sleepQuality and pulse fields, each blank when not
        // positive.
        weightEdit.setText(weightEntry.weight > 0.0F ? AppUtils.formatFloat(weightEntry.getWeightKg(), true, 1) : "");
        ((EditText) hba1cInput.getInputView())
                .setText(currentEntry.height > 0.0F ? "" + PreferenceHelper.toHba1cMmol(currentEntry.height) : "");
        ((EditText) systolicInput.getInputView()).setText(currentEntry.stress > 0 ? "" + currentEntry.stress : "");
        ((EditText) diastolicInput.getInputView()).setText(currentEntry.sleepQuality > 0 ? "" + currentEntry.sleepQuality : "");
        ((EditText) pulseInput.getInputView()).setText(currentEntry.pulse > 0 ? "" + currentEntry.pulse : "");
        ((EditText) proteinInput.getInputView()).setText(currentEntry.fiberUnits > 0.0F ? "" + currentEntry.fiberUnits : "");
        ((EditText) fatInput.getInputView()).setText(currentEntry.protein > 0.0F ? "" + currentEntry.protein : "");
        ((EditText) caloriesInput.getInputView()).setText(currentEntry.sugar > 0 ? "" + currentEntry.sugar : "");
        // In mg/dL mode, stored cholesterol values pass through StatsEngine.toCarbUnits, and
        // triglycerides, kept in calories, are multiplied by 88.57 and rounded. For example, 1.7
        // gives 150.569 + 0.5, truncated to 151 and shown as "151.0".
        if (PreferenceHelper.isCholesterolMgDl()) {
            ((EditText) cholesterolInput.getInputView())
                    .setText(formatOptional(StatsEngine.toCarbUnits(currentEntry.ketones)));
            ((EditText) cholesterolLdlInput.getInputView())
                    .setText(formatOptional(StatsEngine.toCarbUnits(currentEntry.heartRate)));
            ((EditText) cholesterolHdlInput.getInputView())
                    .setText(formatOptional(StatsEngine.toCarbUnits(currentEntry.steps)));
            ((EditText) triglyceridesInput.getInputView())
                    .setText(formatOptional((int) (currentEntry.calories * 88.57F + 0.5F)));
        } else {
            ((EditText) cholesterolInput.getInputView()).setText(formatOptional(currentEntry.ketones));
            ((EditText) cholesterolLdlInput.getInputView()).setText(formatOptional(currentEntry.heartRate));
            ((EditText) cholesterolHdlInput.getInputView()).setText(formatOptional(currentEntry.steps));
            ((EditText) triglyceridesInput.getInputView()).setText(formatOptional(currentEntry.calories));
        }
        // Ketones in mg/dL are multiplied by 5.81 and rounded: 1.5 gives 8.715 + 0.5 = 9.215,
        // shown as "9.0".
        if (PreferenceHelper.isKetonesMgDl()) {
            EditText ketonesEdit = (EditText) ketonesInput.getInputView();
            float ketones = currentEntry.ketonesLevel;
            ketonesEdit.setText(formatOptional((int) (ketones * 5.81F + 0.5F)));
        } else {
            ((EditText) ketonesInput.getInputView()).setText(formatOptional(currentEntry.ketonesLevel));
        }
        // The lab unit toggle is stored in isDeleted, with true selecting US units. The lab values
        // below come from the same fields commitEntry writes them to.
        siUnitsChoice.setChecked(!currentEntry.isDeleted);
        usUnitsChoice.setChecked(currentEntry.isDeleted);
        microalbuminTypeChoice.setSelection(currentEntry.sleepMinutes);
        ((EditText) microalbuminInput.getInputView()).setText(formatOptional(currentEntry.fat));
        ((EditText) creatinineClearanceInput.getInputView()).setText(formatOptional(currentEntry.saturatedFat));
        ((EditText) egfrInput.getInputView()).setText(formatOptional(currentEntry.transFat));
        ((EditText) cystatinInput.getInputView()).setText(formatOptional(currentEntry.carbohydrates));
        ((EditText) albuminInput.getInputView()).setText(formatOptional(currentEntry.fibre));
        ((EditText) creatinineInput.getInputView()).setText(formatOptional(currentEntry.sugars));
        ((EditText) calciumInput.getInputView()).setText(formatOptional(currentEntry.proteins));
        ((EditText) totalProteinInput.getInputView()).setText(formatOptional(currentEntry.sodium));
        ((EditText) sodiumInput.getInputView()).setText(formatOptional(currentEntry.cholesterol));
        ((EditText) potassiumInput.getInputView()).setText(formatOptional(currentEntry.alcohol));
        ((EditText) bicarbonateInput.getInputView()).setText(formatOptional(currentEntry.vitaminA));
        ((EditText) chlorideInput.getInputView()).setText(formatOptional(currentEntry.vitaminC));
        ((EditText) alpInput.getInputView()).setText(formatOptional(currentEntry.calcium));
        ((EditText) altInput.getInputView()).setText(formatOptional(currentEntry.iron));
        ((EditText) astInput.getInputView()).setText(formatOptional(currentEntry.potassium));
        ((EditText) bilirubinInput.getInputView()).setText(formatOptional(currentEntry.magnesium));
        ((EditText) bunInput.getInputView()).setText(formatOptional(currentEntry.zinc));
        // The spinner takes the primary index for the stored illness value, while exerciseIndex
        // keeps the stored value itself.
        exerciseSpinner.getSpinnerView().setSelection(PreferenceHelper.getPrimaryIndexAt(currentEntry.illness));
        exerciseIndex = currentEntry.illness;
        exerciseCommentInput.setMaxLength(254);
        EditText commentEdit = (EditText) exerciseCommentInput.getInputView();
        String comment = currentEntry.tags;
        commentEdit.setText(comment == null ? "" : comment);
        ((EditText) exerciseDurationInput.getInputView())
                .setText(currentEntry.location > 0 ? "" + currentEntry.location : "");
        // modifiedTime doubles as the photo stamp. A positive value loads the photo saved under
        // the entry id, and zero or a negative value, which marks a removed photo, clears it.
        if ((photoTimestamp = currentEntry.modifiedTime) > 0L) {
            this.photoBitmap = UiHelper.loadPhoto(this, PreferenceHelper.getCurrentUserId(), "" + currentEntry.entryId);
        } else {
            this.photoBitmap = null;
            photoView.setImageBitmap(null);
        }
        updatePhotoView();
        loadMedications(currentEntry.medicationsJson);
        boolean visible;
        if (currentEntry.extraBolus > 0.0F) {
            visible = true;
        } else {
            visible = false;
        }
        // The extended bolus section opens only when the entry has an extended bolus.
        extendedBolusVisible = visible;
        setAdvancedExpanded(visible, false);
        updateReminderAvailability();
        LogEntry loaded = currentEntry;
        bolusSiteIndex = loaded.sortOrder;
        basalSiteIndex = loaded.recordOrder;
        fingerSiteIndex = loaded.tagOrder;
        entryFlags = loaded.flags;
        // Stored foods are parsed into an IngredientSnapshot whose four totals add up each
        // ingredient's calories, fat, carbs and protein, in that order. A null parse result gives
        // an empty list, and an entry without foods JSON clears selectedFoodData.
        if (loaded.foodsJson != null) {
            List list = loaded.parseIngredients();
            IngredientSnapshot snapshot = new IngredientSnapshot();
            snapshot.nutrientValues = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
            if (list == null) {
                snapshot.ingredients = new ArrayList<>();
            } else {
                snapshot.ingredients = list;
                for (IngredientDetails details : (List<IngredientDetails>) list) {
                    float totalFat = details.getTotalFat();
                    float totalCarb = details.getTotalCarb();
                    float protein = details.getProtein();
                    float calories = details.getCalories();
                    float[] totals = snapshot.nutrientValues;
                    totals[0] += calories;
                    totals[1] += totalFat;
                    totals[2] += totalCarb;
                    totals[3] += protein;
                }
            }
            selectedFoodData = snapshot;
        } else {
            selectedFoodData = null;
        }
        sensorCheck.setChecked(currentEntry.isSensor);
        estimatedCheck.setChecked(currentEntry.isFlag0Set());
        // Site icons and each page's time display are refreshed last, once the site indices and
        // date are in place.
        updateSiteIcons();
        LogEntryBaseFragment[] pages = fragments;
        for (LogEntryBaseFragment page : pages) {
            page.updateTimeDisplays();
        }
    }

    /**
     * Finishes a save after the store holds the entry. It notifies paired devices of a recent
     * dose, records the weight, writes or deletes the photo file, reloads, schedules a reminder,
     * shows a toast and navigates. Device notification runs only when notify is true.
     */
    public final void completeSave(EntryStore store, LogEntry entry, boolean notify, float weight, int mode) {
        if (notify) {
            // Device notification needs a non-zero bolus or basal and an entry time within 600000
            // ms (10 minutes) of now, with seconds and milliseconds zeroed. An entry at 12:00
            // saved at 12:09:59 compares against 12:09:00, so it qualifies.
            if (entry.bolus != 0.0F || entry.basal != 0.0F) {
                Calendar now = Calendar.getInstance();
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                if (Math.abs(now.getTimeInMillis() - entry.timestamp) <= 600000L) {
                    // The two counts are paired bolus and basal devices. Each dose goes only to
                    // its own kind, and only when its flag bit (2 for bolus, 4 for basal) is
                    // clear, because onMeasurementReceived sets those bits for doses that came
                    // from a device.
                    int[] counts = BleServiceStarter.countBolusBasalDevices(this);
                    int bolusCount = counts[0];
                    if (bolusCount != 0 || counts[1] != 0) {
                        if (bolusCount > 0 && entry.bolus > 0.0F && (entry.flags & 2L) != 2L) {
                            BaseBleManager.setInjectionPending(this, false, true);
                            InjectionNotifier.notifyInjection(this, entry, false);
                        }
                        if (counts[1] > 0 && entry.basal > 0.0F && (entry.flags & 4L) != 4L) {
                            BaseBleManager.setInjectionPending(this, true, true);
                            InjectionNotifier.notifyInjection(this, entry, true);
                        }
                    }
                }
            }
        }
        store.storeLastWeight(entry, weight);
        Bitmap photo = this.photoBitmap;
        // A photo is written, named by the entry id, only when it is newer than the previous
        // entry's. Otherwise a negative modifiedTime, set by commitEntry when the photo was
        // removed, deletes the old JPEG if the previous entry had one.
        if (photo != null && (currentEntry == null || entry.modifiedTime > currentEntry.modifiedTime)) {
            int userId = PreferenceHelper.getCurrentUserId();
            Bitmap photoToSave = this.photoBitmap;
            String name = "" + entry.entryId;
            UiHelper.saveJpeg(photoToSave, UiHelper.getPhotoDir(this, userId), name);
        } else if (entry.modifiedTime < 0L) {
            LogEntry previous = currentEntry;
            if (previous != null && previous.modifiedTime > 0L) {
                int userId = PreferenceHelper.getCurrentUserId();
                String name = "" + entry.entryId;
                File dir = UiHelper.getPhotoDir(this, userId);
                new File(dir, StringUtils.concat(name, ".jpg")).delete();
            }
        }
        // currentEntry becomes the saved entry before the reminder id is derived from its entryId.
        currentEntry = entry;
        reloadInBackground();
        long reminderTime;
        int selection;
        // A reminder is scheduled only when automatic reminders are on and a position other than 0
        // is chosen. The names and delays are parallel string arrays indexed by that position.
        if (PreferenceHelper.prefs.getBoolean("pref_enable_reminder_auto", true)
                && (selection = reminderChoice.getSelection()) != 0) {
            String[] names = getResources().getStringArray(2130903096);
            String[] delays = getResources().getStringArray(2130903097);
            String message = reminderManuallySet ? getString(2131887180, names[selection])
                    : String.format(reminderMessage, names[selection]);
            // Delays are minutes added to the entered time: a delay of 30 on an entry at 14:00
            // schedules 14:30, because delay * 60000 ms is added.
            int delay = Integer.parseInt(delays[selection]);
            Calendar calendar = Calendar.getInstance();
            calendar.set(dateInput.getYear(), dateInput.getMonth(), dateInput.getDay(), timeInput.getHour(),
                    timeInput.getMin(), 0);
            long entryTime = calendar.getTimeInMillis();
            Calendar base = Calendar.getInstance();
            base.set(2010, 0, 1);
            AppUtils.setStartOfDay(base);
            long baseTime = base.getTimeInMillis();
            // The reminder id is the entry id minus a fixed base time at start of day, cast to
            // int, which keeps the low 32 bits. Saving the same entry again therefore finds and
            // replaces its earlier reminder.
            int reminderId = (int) (currentEntry.entryId - baseTime);
            Iterator iterator = Reminder.loadAll(this).iterator();
            Reminder existing;
            // Finds the first saved reminder with the same request id; existing stays null when
            // none matches.
            do {
                if (!iterator.hasNext()) {
                    existing = null;
                    break;
                }
                existing = (Reminder) iterator.next();
            } while (existing.requestId != reminderId);
            new RemindersBroadcastReceiver();
            // An old reminder with the same id is cancelled and removed before the new one is
            // scheduled and stored, so this path leaves one reminder per id.
            if (existing != null) {
                RemindersBroadcastReceiver.cancelAlarm(this, existing.requestId);
                AppUtils.removeReminder(this, existing.requestId);
            }
            Reminder reminder = new Reminder(reminderId, message);
            reminder.scheduleOnce(entryTime + delay * 60000);
            reminder.soundIndex = Integer.parseInt(PreferenceHelper.prefs.getString("pref_reminder_alarm", "0"));
            RemindersBroadcastReceiver.scheduleAlarm(this, reminder.serialize());
            AppUtils.addReminder(this, reminder);
            reminderTime = reminder.time.getTime();
        } else {
            reminderTime = 0L;
        }
        // With a reminder, the toast adds its time in the preference time format on a new,
        // coloured line; without one, only the saved message shows.
        String reminderText = reminderTime != 0L
                ? "<br/><font color=\"" + UiHelper.getHexColor(this, 2131100533) + "\">"
                + getString(2131887181, new SimpleDateFormat(PreferenceHelper.getTimeFormatPattern(this)).format(new Date(reminderTime)))
                + "</font>" : "";
        UiHelper.showToast(this, getResources().getString(2131886706) + reminderText);
        refreshLogbook();
        // Split data defers navigation to a three-button dialog whose callback carries the mode;
        // otherwise navigation happens at once.
        if (bolusSplitData != null) {
            UiHelper.showThreeButtonDialog(this, getString(2131886467), getString(2131886459),
                    new NavigationDialogCallback(mode, 6, this), getString(2131886893), getString(2131886894));
        } else {
            handleNavigationAction(mode);
        }
    }

    /**
     * Returns null when rows were never built or no row is checked, which hasChanges and
     * commitEntry read as no medications. Otherwise each checked row's quantity is written into
     * its Medication and the list is serialized. A row with empty text falls back to its hint, so
     * hint "2" gives quantity 2.
     */
    public final String serializeMedications() {
        InputRow[] rows = medicationRows;
        if (rows == null) {
            return null;
        }
        boolean noneChecked = true;
        for (InputRow row : rows) {
            if (row.getInputCheck().isChecked()) {
                noneChecked = false;
            }
        }
        if (noneChecked) {
            return null;
        }
        ArrayList<Medication> list = new ArrayList<>();
        for (InputRow row : medicationRows) {
            if (row.getInputCheck().isChecked()) {
                String text = row.getInputView().getText().toString();
                if (text.isEmpty()) {
                    text = row.getInputView().getHint().toString();
                }
                float quantity = AppUtils.parseLocalizedFloat(text);
                Medication info = (Medication) row.getInfo();
                info.quantity = quantity;
                list.add(info);
            }
        }
        return Medication.serializeMedicationList(list);
    }

    /**
     * Handles three kinds of launch and reports whether it did. When it returns true, onCreate
     * stops and onNewIntent skips readEntryFromBundle.
     */
    public final boolean handleNotificationIntent(Bundle bundle) {
        int reminderId = bundle.getInt("com.garrotix.REMINDER_ID", -1);
        // A reminder notification stops its sound, drops any snoozed copy, cancels the
        // notification under the reminder id and opens an empty form. The extra is removed so a
        // later pass does not handle it twice.
        if (reminderId != -1) {
            new RemindersBroadcastReceiver();
            RemindersBroadcastReceiver.stopAlarmSound();
            RemindersBroadcastReceiver.removeSnoozedAlarm(this, reminderId);
            ((NotificationManager) getSystemService("notification")).cancel(reminderId);
            showMainPage();
            getIntent().removeExtra("com.garrotix.REMINDER_ID");
            return true;
        }
        // Any NOTIFICATION_ID extra cancels notification 777, whatever value the extra holds.
        if (bundle.getInt("NOTIFICATION_ID", -1) != -1) {
            ((NotificationManager) getSystemService("notification")).cancel(777);
            showMainPage();
            getIntent().removeExtra("NOTIFICATION_ID");
            return true;
        }
        String action = getIntent().getAction();
        // Insulin sent from a device is handed to a TaskRunner, together with the bundle, on a new
        // thread.
        if (action != null && action.equals("com.garrotix.NEW_INSULIN_FROM_DEVICE")) {
            new Thread(new TaskRunner(13, this, bundle)).start();
            return true;
        }
        return false;
    }

    /**
     * Sets the form up for the current preferences and intent: filter, date and time formats with
     * the time set to now, meal category, listeners, reminder visibility and lab units. It then
     * loads an existing entry or restores the draft, and applies a pattern filter passed in the
     * extras.
     */
    public final void applyPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        logFilter.parse(preferences.getString("LOG_ENTRY_FILTER", ""));
        photoView.setImageBitmap(photoBitmap);
        dateInput.setFormat(PreferenceHelper.getDateFormat());
        timeInput.setFormat(PreferenceHelper.getTimeFormatPattern(this));
        long now = System.currentTimeMillis();
        dateInput.setTime(now);
        timeInput.setTime(now);
        int category = mealCategory;
        // With no category chosen yet, the meal-time category for now is used.
        if (category == -1) {
            setMealCategory(CategoryCache.getPositionForId(PreferenceHelper.getMealTimeCategory(now, true)));
        } else {
            setMealCategory(category);
        }
        (exerciseChoice = exerciseSpinner.getSpinnerView()).setOnClickListener(new LogEntryClickListener(this, 6));
        timeInput.setOnChangeListener(new LogEntryCallback(this, 0));
        dateInput.setOnChangeListener(new EntryActionListener(this, 0));
        reminderChoice.setVisibility(PreferenceHelper.prefs.getBoolean("pref_enable_reminder_auto", true) ? View.VISIBLE : View.GONE);
        // The lab units default to US units when the general units are not metric.
        boolean usUnits = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("lab_us_units", !PreferenceHelper.isUnitsMetric());
        siUnitsChoice.setChecked(!usUnits);
        usUnitsChoice.setChecked(usUnits);
        // An existing entry is loaded and shown before viewsReady is set.
        long id = this.entryId;
        if (id > -1L) {
            currentEntry = this.dbHelper.getEntryById(id);
            fillFromEntry();
        }
        // viewsReady must be set before applyInputLabels and restoreDraft, because both return at
        // once while it is false.
        viewsReady = true;
        applyInputLabels();
        if (this.entryId == -1L) {
            restoreDraft();
        }
        BaseBundle extras = getIntent().getExtras();
        if (extras != null) {
            String json = extras.getString("patternFilter");
            // A pattern filter from the intent narrows the log filter to its from and to dates,
            // and both filters are then applied to the logbook.
            if (json != null) {
                PatternFilter filter = patternFilter = new Gson().fromJson(json, PatternFilter.class);
                logbookView.setPatternFilter(filter);
                LogFilter dataFilter = logFilter;
                PatternFilter pattern = patternFilter;
                dataFilter.fromTime = pattern.fromDate;
                dataFilter.toTime = pattern.toDate;
                applyLogFilter(dataFilter);
            }
        }
    }

    /**
     * Writes pendingSnapshot back into the views, then takes entryId from it and reloads
     * currentEntry when that id is above -1. Does nothing before viewsReady or without a snapshot;
     * its callers run it only while entryId is -1.
     */
    public final void restoreDraft() {
        if (viewsReady) {
            LogEntryExtras snapshot = this.pendingSnapshot;
            if (snapshot != null) {
                this.entryId = snapshot.entryId;
                long time = snapshot.entryTime;
                // A time of 0 or less leaves the date and time inputs as they are.
                if (time > 0L) {
                    dateInput.setTime(time);
                    timeInput.setTime(this.pendingSnapshot.entryTime);
                }
                glucoseEdit.setText(this.pendingSnapshot.glucose);
                sensorCheck.setChecked(this.pendingSnapshot.isSensor);
                estimatedCheck.setChecked(this.pendingSnapshot.isEstimated);
                carbsEdit.setText(this.pendingSnapshot.carbs);
                proteinEdit.setText(this.pendingSnapshot.proteins);
                fatsEdit.setText(this.pendingSnapshot.fats);
                caloriesEdit.setText(this.pendingSnapshot.calories);
                bolusEdit.setText(this.pendingSnapshot.bolus);
                extraBolusEdit.setText(this.pendingSnapshot.extendedBolus);
                Bitmap photo = this.pendingSnapshot.lastPhoto;
                // The breakdown is recomputed from the restored bolus texts.
                updateCarbBreakdown();
                if (photo != null) {
                    this.photoBitmap = photo;
                    photoTimestamp = this.pendingSnapshot.photoTimestamp;
                    updatePhotoView();
                }
                boolean visible;
                // The extended bolus section opens when its text is non-empty and not exactly "0",
                // so "0.0" still opens it.
                if (this.pendingSnapshot.extendedBolus.length() > 0
                        && !this.pendingSnapshot.extendedBolus.toString().equals("0")) {
                    visible = true;
                } else {
                    visible = false;
                }
                extendedBolusVisible = visible;
                setAdvancedExpanded(visible, false);
                CharSequence notes = this.pendingSnapshot.notes;
                if (notes != null) {
                    notesEdit.setText(notes);
                }
                // The duration and category selections are posted to run later on the UI thread
                // rather than set here. categoryPending marks the category one as still
                // outstanding.
                if (this.pendingSnapshot.extendedBolusSel != -1) {
                    expandContainer.post(new LogEntryRunnable(this, 3));
                }
                if (this.pendingSnapshot.categorySel != -1) {
                    categoryPending = true;
                    expandContainer.post(new LogEntryRunnable(this, 4));
                }
                LogEntryExtras current = this.pendingSnapshot;
                this.selectedItemPos = current.selectedItemPos;
                basalEdit.setText(current.basal);
                ((EditText) weightInput.getInputView()).setText(this.pendingSnapshot.weight);
                ((EditText) ketonesInput.getInputView()).setText(this.pendingSnapshot.ketones);
                ((EditText) systolicInput.getInputView()).setText(this.pendingSnapshot.bloodPressureSystolic);
                ((EditText) diastolicInput.getInputView()).setText(this.pendingSnapshot.bloodPressureDiastolic);
                ((EditText) pulseInput.getInputView()).setText(this.pendingSnapshot.bloodPressurePulse);
                int exercise = this.pendingSnapshot.selectedExercisePos;
                exerciseIndex = exercise;
                // An exercise value below 0 leaves the spinner as it is.
                if (exercise > -1) {
                    exerciseChoice.setSelection(PreferenceHelper.getPrimaryIndexAt(exercise));
                }
                ((EditText) exerciseCommentInput.getInputView()).setText(this.pendingSnapshot.exerciseComment);
                ((EditText) exerciseDurationInput.getInputView()).setText(this.pendingSnapshot.exerciseDuration);
                ((EditText) hba1cInput.getInputView()).setText(this.pendingSnapshot.hba1c);
                ((EditText) cholesterolInput.getInputView()).setText(this.pendingSnapshot.cholesterol);
                ((EditText) cholesterolLdlInput.getInputView()).setText(this.pendingSnapshot.cholesterolLdl);
                ((EditText) cholesterolHdlInput.getInputView()).setText(this.pendingSnapshot.cholesterolHdl);
                ((EditText) triglyceridesInput.getInputView()).setText(this.pendingSnapshot.triglycerides);
                ((EditText) triglyceridesInput.getInputView()).setText(this.pendingSnapshot.triglycerides);
                usUnitsChoice.setChecked(this.pendingSnapshot.labUsUnits);
                siUnitsChoice.setChecked(!this.pendingSnapshot.labUsUnits);
                microalbuminTypeChoice.setSelection(this.pendingSnapshot.microalbuminTestType);
                ((EditText) microalbuminInput.getInputView()).setText(this.pendingSnapshot.microalbumin);
                ((EditText) creatinineClearanceInput.getInputView()).setText(this.pendingSnapshot.creatinineClearance);
                ((EditText) egfrInput.getInputView()).setText(this.pendingSnapshot.egfr);
                ((EditText) cystatinInput.getInputView()).setText(this.pendingSnapshot.cystatinC);
                ((EditText) albuminInput.getInputView()).setText(this.pendingSnapshot.albumin);
                ((EditText) creatinineInput.getInputView()).setText(this.pendingSnapshot.creatinine);
                ((EditText) calciumInput.getInputView()).setText(this.pendingSnapshot.calcium);
                ((EditText) totalProteinInput.getInputView()).setText(this.pendingSnapshot.totalProtein);
                ((EditText) sodiumInput.getInputView()).setText(this.pendingSnapshot.sodium);
                ((EditText) potassiumInput.getInputView()).setText(this.pendingSnapshot.potassium);
                ((EditText) bicarbonateInput.getInputView()).setText(this.pendingSnapshot.bicarbonate);
                ((EditText) chlorideInput.getInputView()).setText(this.pendingSnapshot.chloride);
                ((EditText) alpInput.getInputView()).setText(this.pendingSnapshot.alp);
                ((EditText) altInput.getInputView()).setText(this.pendingSnapshot.alt);
                ((EditText) astInput.getInputView()).setText(this.pendingSnapshot.ast);
                ((EditText) bilirubinInput.getInputView()).setText(this.pendingSnapshot.bilirubin);
                ((EditText) bunInput.getInputView()).setText(this.pendingSnapshot.bun);
                int reminderPos = this.pendingSnapshot.selectedAutoRemindersPos;
                // The reminder position and the two insulin ids replace current values only when
                // they are not -1.
                if (reminderPos > -1) {
                    reminderChoice.setSelection(reminderPos);
                }
                LogEntryExtras saved = this.pendingSnapshot;
                int bolusInsulin = saved.selectedBolusInsulin;
                if (bolusInsulin > -1) {
                    bolusInsulinId = bolusInsulin;
                }
                int basalInsulin = saved.selectedBasalInsulin;
                if (basalInsulin > -1) {
                    basalInsulinId = basalInsulin;
                }
                // Site indices and flags are copied unconditionally, so a -1 in the snapshot
                // clears a site picked earlier.
                bolusSiteIndex = saved.bolusInjectionSite;
                basalSiteIndex = saved.basalInjectionSite;
                fingerSiteIndex = saved.fingerTestSite;
                entryFlags = saved.flags;
                // updateSiteVisibility runs after the insulin ids are restored, so the buttons
                // name them.
                updateSiteVisibility();
                loadMedications(this.pendingSnapshot.medications);
                long id = this.entryId;
                if (id > -1L) {
                    currentEntry = this.dbHelper.getEntryById(id);
                }
            }
        }
    }

    /**
     * Decides from the therapy type and currentEntry which insulin rows, buttons and extended
     * bolus section show. singleInsulin holds for a new entry under pills therapy, or for an entry
     * saved with isTest. commitEntry sets isTest when basal was recorded with the bolus insulin,
     * and the basal row then gets a different label and a combined suffix.
     */
    public final void updateSiteVisibility() {
        boolean singleInsulin;
        if (currentEntry != null || !PreferenceHelper.isTherapyPills()) {
            LogEntry entry = currentEntry;
            if (entry == null || !entry.isTest) {
                singleInsulin = false;
            } else {
                singleInsulin = true;
            }
        } else {
            singleInsulin = true;
        }
        boolean showBolus;
        // Under pump therapy the bolus part shows only for an entry with a positive total bolus;
        // every other therapy always shows it.
        if (PreferenceHelper.isTherapyPump()) {
            LogEntry entry = currentEntry;
            if (entry == null || !(entry.getTotalBolus() > 0.0F)) {
                showBolus = false;
            } else {
                showBolus = true;
            }
        } else {
            showBolus = true;
        }
        boolean showBasal;
        if (!singleInsulin) {
            if (PreferenceHelper.isTherapyPump()) {
                LogEntry entry = currentEntry;
                if (entry == null || !(entry.basal > 0.0F)) {
                    showBasal = false;
                } else {
                    showBasal = true;
                }
            } else {
                showBasal = true;
            }
        } else {
            showBasal = false;
        }
        // This early return is reached only under pump therapy, because any other therapy makes
        // showBolus true. It hides both rows and the extended bolus section for a new pump entry
        // or one without doses.
        if (!singleInsulin && !showBolus && !showBasal) {
            if (PreferenceHelper.isTherapyPump()) {
                bolusSplitRow.setVisibility(View.GONE);
                basalSplitRow.setVisibility(View.GONE);
                extendedBolusVisible = false;
                setAdvancedExpanded(false, false);
            }
            return;
        }
        bolusSplitRow.setVisibility(View.VISIBLE);
        basalSplitRow.setVisibility(View.VISIBLE);
        insulinInput.setButtonLabel(PreferenceHelper.getMedicationName(bolusInsulinId, true));
        basalInput.setSuffix(new StringBuilder().append(getString(2131887073))
                .append(singleInsulin ? "/" + getString(2131887019) : "").toString());
        if (PreferenceHelper.isTherapyPills()) {
            insulinInput.getButton().setType(4);
        }
        if (showBolus) {
            insulinInput.setButtonOnClickListener(new LogEntryClickListener(this, 0));
        } else {
            bolusSplitRow.setVisibility(View.GONE);
        }
        if (singleInsulin) {
            basalInput.setLabel(getString(2131886358));
        }
        if (showBasal) {
            basalInput.setButtonLabel(PreferenceHelper.getMedicationName(basalInsulinId, false));
            basalInput.setButtonOnClickListener(new LogEntryClickListener(this, 1));
        }
        if (!singleInsulin && !showBasal) {
            basalSplitRow.setVisibility(View.GONE);
        }
        LogEntry entry = currentEntry;
        // The extended bolus section opens when the entry has an extended bolus, or when the field
        // holds text other than empty or "0".
        if (entry == null || !(entry.extraBolus > 0.0)) {
            EditText text = extraBolusEdit;
            if (text == null || text.getText().toString().isEmpty() || extraBolusEdit.getText().toString().equals("0")) {
                extendedBolusVisible = false;
                setAdvancedExpanded(false, false);
            } else {
                extendedBolusVisible = true;
                setAdvancedExpanded(true, false);
            }
        } else {
            extendedBolusVisible = true;
            setAdvancedExpanded(true, false);
        }
        // Under pills or pump therapy, the bolus site button hides for a new entry or an isTest
        // entry.
        if (PreferenceHelper.isTherapyPills() || PreferenceHelper.isTherapyPump()) {
            LogEntry current = currentEntry;
            if (current == null || current.isTest) {
                bolusSiteButton.setVisibility(View.GONE);
                return;
            }
        }
        bolusSiteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Parses every input as commitEntry does and compares the result with currentEntry. A new
     * entry counts as changed when any value is non-zero, a note or medication exists, or a photo
     * is set. A stored entry is checked in stages that return true at the first difference.
     * onBackPressed and two menu actions use the result to decide whether to warn.
     */
    public final boolean hasChanges() {
        String glucoseText = glucoseEdit.getText().toString();
        boolean empty = glucoseText.isEmpty();
        String zero = "0";
        float glucose = AppUtils.parseLocalizedFloat(empty ? "0" : glucoseText);
        // Glucose in mg/dL is divided by 18.018 to match the stored unit: 180 becomes about 9.99.
        if (PreferenceHelper.isGlucoseUnitMgDl()) {
            glucose /= 18.018F;
        }
        boolean isSensor = sensorCheck.isChecked();
        boolean isEstimated = estimatedCheck.isChecked();
        String carbsText = carbsEdit.getText().toString();
        float carbsValue = AppUtils.parseLocalizedFloat(carbsText.isEmpty() ? "0" : carbsText);
        // Carbs are typed in the user's carb unit and multiplied by the unit size, so 2 with a
        // unit size of 10 gives 20.
        float carbs = carbsValue * PreferenceHelper.getCarbUnitSize();
        String bolusText = bolusEdit.getText().toString();
        float bolus = AppUtils.parseLocalizedFloat(bolusText.isEmpty() ? "0" : bolusText);
        String extendedText = extraBolusEdit.getText().toString();
        float extendedBolus = AppUtils.parseLocalizedFloat(extendedText.isEmpty() ? "0" : extendedText);
        int durationPosition = durationSpinner.getSelectedItemPosition();
        // The duration comes from the duration array only when an extended bolus is entered,
        // matching the 0 that commitEntry stores otherwise.
        int duration = extendedBolus == 0.0F ? 0
                : Integer.parseInt(getResources().getStringArray(2130903056)[durationPosition]);
        String basalText = basalEdit.getText().toString();
        float basal = AppUtils.parseLocalizedFloat(basalText.isEmpty() ? "0" : basalText);
        String notes = notesEdit.getText().toString();
        // Reading the form also fills an unset meal category from the current time, and later
        // calls and saves see that value.
        if (mealCategory == -1) {
            mealCategory = CategoryCache.getPositionForId(PreferenceHelper.getMealTimeCategory(System.currentTimeMillis(), true));
        }
        int categoryId = CategoryCache.getIdForPosition(mealCategory);
        String medications = serializeMedications();
        String weightText = ((EditText) weightInput.getInputView()).getText().toString();
        float weight = AppUtils.parseLocalizedFloat(!weightText.isEmpty() ? weightText : zero);
        // A typed weight of 150 becomes about 68.04.
        if (!PreferenceHelper.isUnitsMetric()) {
            // pounds to kilograms
            weight *= 0.45359236F;
        }
        float hba1c = getFloatValue(hba1cInput);
        // HbA1c not in percent is mapped by x / 10.929 + 2.15, so 53 becomes about 7.0. Zero stays
        // zero, so a blank field still counts as empty.
        if (!PreferenceHelper.isHba1cPercent()) {
            if (hba1c == 0.0F) {
                hba1c = 0.0F;
            } else {
                hba1c = hba1c / 10.929F + 2.15F;
            }
        }
        int systolic = getIntValue(systolicInput);
        int diastolic = getIntValue(diastolicInput);
        int pulse = getIntValue(pulseInput);
        int exercise = PreferenceHelper.getSecondaryIndexAt(exerciseSpinner.getSpinnerView().getSelection());
        String comment = ((EditText) exerciseCommentInput.getInputView()).getText().toString();
        int exerciseDuration = getIntValue(exerciseDurationInput);
        int calories = getIntValue(caloriesInput);
        float protein = getFloatValue(proteinInput);
        float fat = getFloatValue(fatInput);
        float cholesterol = getScaledFloatValue(cholesterolInput);
        float cholesterolLdl = getScaledFloatValue(cholesterolLdlInput);
        float cholesterolHdl = getScaledFloatValue(cholesterolHdlInput);
        float triglyceridesValue = getFloatValue(triglyceridesInput);
        // Triglycerides in mg/dL are scaled by 0.01129 (150 gives about 1.69), and ketones in
        // mg/dL by 0.17212 below (10 gives about 1.72).
        float triglycerides = PreferenceHelper.isCholesterolMgDl() ? triglyceridesValue * 0.01129F : triglyceridesValue;
        int testType = microalbuminTypeChoice.getSelection();
        float microalbumin = getFloatValue(microalbuminInput);
        float creatinineClearance = getFloatValue(creatinineClearanceInput);
        float egfr = getFloatValue(egfrInput);
        float cystatin = getFloatValue(cystatinInput);
        // The lab unit comes from the toggle's activated state and is compared with isDeleted on
        // the stored entry.
        boolean usUnits = this.usUnitsChoice.isActivated();
        float albumin = getFloatValue(albuminInput);
        float creatinine = getFloatValue(creatinineInput);
        float calcium = getFloatValue(calciumInput);
        float totalProtein = getFloatValue(totalProteinInput);
        float sodium = getFloatValue(sodiumInput);
        float potassium = getFloatValue(potassiumInput);
        float bicarbonate = getFloatValue(bicarbonateInput);
        float chloride = getFloatValue(chlorideInput);
        float alp = getFloatValue(alpInput);
        float alt = getFloatValue(altInput);
        float ast = getFloatValue(astInput);
        float bilirubin = getFloatValue(bilirubinInput);
        float bun = getFloatValue(bunInput);
        float ketonesValue = getFloatValue(ketonesInput);
        float ketones = PreferenceHelper.isKetonesMgDl() ? ketonesValue * 0.17212F : ketonesValue;
        LogEntry entry = currentEntry;
        if (entry == null) {
            return glucose != 0.0F || carbs != 0.0F || bolus != 0.0F || extendedBolus != 0.0F || basal != 0.0F
                    || !notes.isEmpty() || medications != null || weight != 0.0F || hba1c != 0.0F || systolic != 0
                    || diastolic != 0 || pulse != 0 || exercise != 0 || calories != 0 || cholesterol != 0.0F
                    || cholesterolHdl != 0.0F || cholesterolLdl != 0.0F || ketones != 0.0F || protein != 0.0F
                    || fat != 0.0F || this.photoBitmap != null || triglycerides != 0.0F || microalbumin != 0.0F
                    || creatinineClearance != 0.0F || egfr != 0.0F || cystatin != 0.0F || albumin != 0.0F
                    || creatinine != 0.0F || calcium != 0.0F || totalProtein != 0.0F || sodium != 0.0F
                    || potassium != 0.0F || bicarbonate != 0.0F || chloride != 0.0F || alp != 0.0F || alt != 0.0F
                    || ast != 0.0F || bilirubin != 0.0F || bun != 0.0F;
        }
        Calendar calendar = entry.toCalendar();
        // The time is compared to the minute.
        if (calendar.get(Calendar.YEAR) == dateInput.getYear() && calendar.get(Calendar.MONTH) == dateInput.getMonth()
                && calendar.get(Calendar.DAY_OF_MONTH) == dateInput.getDay() && calendar.get(Calendar.HOUR_OF_DAY) == timeInput.getHour()
                && calendar.get(Calendar.MINUTE) == timeInput.getMin()
                && AppUtils.roundToStep(glucose, 0.1F) == AppUtils.roundToStep(currentEntry.glucose, 0.1F)) {
            LogEntry current = currentEntry;
            // Each value is compared after roundToStep at the step listed here: 0.1 for glucose
            // and carbs, 0.01 for bolus, and 0.001 for extended bolus and basal. The duration and
            // category id compare exactly.
            if (isSensor == current.isSensor && isEstimated == current.isFlag0Set()
                    && AppUtils.roundToStep(carbs, 0.1F) == AppUtils.roundToStep(currentEntry.insulinDose, 0.1F)
                    && AppUtils.roundToStep(bolus, 0.01F) == AppUtils.roundToStep(currentEntry.bolus, 0.01F)
                    && AppUtils.roundToStep(extendedBolus, 0.001F) == AppUtils.roundToStep(currentEntry.extraBolus, 0.001F)
                    && duration == currentEntry.exerciseLevel
                    && AppUtils.roundToStep(basal, 0.001F) == AppUtils.roundToStep(currentEntry.basal, 0.001F)
                    && categoryId == currentEntry.sourceType) {
                // Notes are compared with a stored null treated as empty text, so an empty field
                // against no stored note is no change.
                if (!notes.isEmpty() || currentEntry.notes != null) {
                    String savedNotes = currentEntry.notes;
                    if (!notes.equals(savedNotes == null ? "" : savedNotes)) {
                        return true;
                    }
                }
                // Medications compare as JSON after the stored JSON is parsed and serialized
                // again, so both sides share one format. A list cleared from an entry that had one
                // counts as a change.
                if (medications != null || currentEntry.medicationsJson != null) {
                    if (medications == null) {
                        return true;
                    }
                    String savedMedications = currentEntry.medicationsJson;
                    if (!medications.equals(savedMedications == null ? ""
                            : Medication.serializeMedicationList(Medication.parseMedications(savedMedications)))) {
                        return true;
                    }
                }
                if (AppUtils.roundToStep(weight, 0.1F) == AppUtils.roundToStep(currentEntry.weight, 0.1F)
                        && AppUtils.roundToStep(hba1c, 0.01F) == AppUtils.roundToStep(currentEntry.height, 0.01F)
                        && AppUtils.roundToStep(cholesterol, 0.01F) == AppUtils.roundToStep(currentEntry.ketones, 0.01F)
                        && AppUtils.roundToStep(cholesterolLdl, 0.01F) == AppUtils.roundToStep(currentEntry.heartRate, 0.01F)
                        && AppUtils.roundToStep(cholesterolHdl, 0.01F) == AppUtils.roundToStep(currentEntry.steps, 0.01F)
                        && AppUtils.roundToStep(ketones, 0.01F) == AppUtils.roundToStep(currentEntry.ketonesLevel, 0.01F)
                        && calories == currentEntry.sugar
                        && AppUtils.roundToStep(protein, 0.1F) == AppUtils.roundToStep(currentEntry.fiberUnits, 0.1F)
                        && AppUtils.roundToStep(fat, 0.1F) == AppUtils.roundToStep(currentEntry.protein, 0.1F)) {
                    LogEntry saved = currentEntry;
                    if (systolic == saved.stress && diastolic == saved.sleepQuality && pulse == saved.pulse
                            && exercise == saved.illness && exerciseDuration == saved.location
                            && photoTimestamp == saved.modifiedTime) {
                        if (!comment.isEmpty() || currentEntry.tags != null) {
                            String savedComment = currentEntry.tags;
                            if (!comment.equals(savedComment != null ? savedComment : "")) {
                                return true;
                            }
                        }
                        LogEntry last = currentEntry;
                        // The lab values compare exactly, without rounding, against the fields
                        // commitEntry writes them to; any mismatch falls through to the final
                        // true.
                        if (triglycerides == last.calories && testType == last.sleepMinutes
                                && microalbumin == last.fat && creatinineClearance == last.saturatedFat
                                && egfr == last.transFat && cystatin == last.carbohydrates && usUnits == last.isDeleted
                                && albumin == last.fibre && creatinine == last.sugars && calcium == last.proteins
                                && totalProtein == last.sodium && sodium == last.cholesterol
                                && potassium == last.alcohol && bicarbonate == last.vitaminA
                                && chloride == last.vitaminC && alp == last.calcium && alt == last.iron && ast == last.potassium
                                && bilirubin == last.magnesium && bun == last.zinc) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Rejects glucose above 594 in mg/dL, or above 33 in the other unit, with an alert: 600 mg/dL
     * fails and 594 passes. commitEntry and the calculator menu item stop when it returns false.
     */
    public final boolean validateGlucoseRange() {
        String text = glucoseEdit.getText().toString();
        if (AppUtils.parseLocalizedFloat(text.isEmpty() ? "0" : text) > (PreferenceHelper.isGlucoseUnitMgDl() ? 594.0F : 33.0F)) {
            UiHelper.showAlertDialog(this, new LogEntryDialogListener(this), getString(2131886866), getString(2131886985),
                    getString(2131886461), null, true);
            return false;
        }
        return true;
    }

    /**
     * Calendar.set leaves the current milliseconds in place, so the remainder is removed:
     * 12:30:00.457 becomes 12:30:00.000. commitEntry uses this value for the stored time and for
     * both clash lookups.
     */
    public final long getEntryTimeMillis() {
        Calendar timestamp = Calendar.getInstance();
        timestamp.set(dateInput.getYear(), dateInput.getMonth(), dateInput.getDay(), timeInput.getHour(),
                timeInput.getMin(), 0);
        long millis = timestamp.getTimeInMillis();
        return millis - millis % 1000L;
    }

    /**
     * Resets entryId to -1 so the form counts as a new entry, moves to the first page, and posts a
     * follow-up runnable to run after the page change.
     */
    public final void showMainPage() {
        entryId = -1L;
        viewPager.setCurrentItem(0, true);
        viewPager.post(new LogEntryRunnable(this, 2));
    }

    /**
     * Takes entryId from ENTRY_ID. Above -1, it stops there and the entry is loaded later. At -2,
     * it opens the empty form and removes the extra. Any other value reads food, split data and a
     * fresh draft snapshot from the bundle.
     */
    public final void readEntryFromBundle(Bundle source) {
        if (source == null) {
            return;
        }
        long id = source.getLong("ENTRY_ID", -1L);
        entryId = id;
        if (id > -1L) {
            return;
        }
        if (id == -2L) {
            showMainPage();
            getIntent().removeExtra("ENTRY_ID");
            return;
        }
        selectedFoodData = source.getSerializable("CalcSelectedFood");
        bolusSplitData = (TimeSegments) source.getSerializable("EXTRA_BOLUS_SPLIT");
        (pendingSnapshot = new LogEntryExtras()).readFromBundle(source, true);
    }

    public final void refreshLogbook() {
        LogbookView logbook = this.logbookView;
        if (logbook != null) {
            logbook.refreshList();
        }
    }

    /**
     * The reload runs on a new thread; completeSave starts it right after replacing currentEntry.
     */
    public final void reloadInBackground() {
        new Thread(new LogEntryRunnable(this, 1)).start();
    }

    /**
     * Sets labels, unit suffixes, hints and input types for every input from the unit preferences,
     * fills missing insulin ids from preferences and sets the medication section's expansion. It
     * finishes by refreshing the site rows, breakdown, photo and menu. Returns at once until
     * viewsReady.
     */
    public final void applyInputLabels() {
        if (!viewsReady) {
            return;
        }
        getResources();
        boolean glucoseMmol = PreferenceHelper.getGlucoseUnit().equals("mmol/L");
        boolean cholesterolMmol = PreferenceHelper.getCholesterolUnit().equals("mmol/L");
        boolean ketonesMmol = PreferenceHelper.getKetonesUnit().equals("mmol/L");
        glucoseInput.setButtonLabel(getString(2131887153));
        glucoseInput.getButton().setType(4);
        glucoseInput.setSuffix(PreferenceHelper.getGlucoseUnit());
        String integerHint = "000";
        // Hints show the expected digit layout: "00.0" for mmol/L glucose and "000" otherwise.
        glucoseInput.setHint(glucoseMmol ? "00.0" : "000");
        glucoseInput.setInputType((glucoseMmol ? 8192 : 0) | 2);
        glucoseInput.setInputBackgroundColor(ContextCompat.getColor(this, 2131099669));
        carbsInput.setButtonLabel(getString(2131887151));
        carbsInput.getButton().setType(4);
        carbsInput.setSuffix(PreferenceHelper.getCarbsUnitLabel(true, true));
        boolean carbsInGrams = PreferenceHelper.getCarbohydratesUnit().equals("GRAMS");
        carbsInput.setHint(carbsInGrams ? "000" : "00.0");
        carbsInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Only ids still at -1 take the preference defaults, so ids loaded from an entry or draft
        // stay.
        int bolusInsulin = bolusInsulinId;
        bolusInsulinId = bolusInsulin == -1 ? PreferenceHelper.getMedication1Id() : bolusInsulin;
        int basalInsulin = basalInsulinId;
        basalInsulinId = basalInsulin == -1 ? PreferenceHelper.getMedication2Id() : basalInsulin;
        insulinInput.setButtonLabel(PreferenceHelper.getMedication1Name());
        insulinInput.setSuffix(getString(2131887073));
        insulinInput.setHint("00.00");
        insulinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        basalInput.setHint("00.00");
        basalInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        weightInput.setLabel(getString(2131887712));
        weightInput.setSuffix(PreferenceHelper.getWeightUnit());
        weightInput.setHint("000.0");
        weightInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        hba1cInput.setLabel(getString(2131888024));
        hba1cInput.setSuffix(PreferenceHelper.getHba1cUnitLabel().trim());
        boolean hba1cPercent = PreferenceHelper.isHba1cPercent();
        hba1cInput.setHint(hba1cPercent ? "00.0" : "000");
        hba1cInput.setInputType(hba1cPercent ? 8194 : 2);
        cholesterolInput.setLabel(getString(2131888023));
        cholesterolInput.setSuffix(PreferenceHelper.getCholesterolUnit());
        cholesterolInput.setHint(cholesterolMmol ? "00.0" : "000");
        cholesterolInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        cholesterolLdlInput.setLabel(getString(2131888022));
        cholesterolLdlInput.setSuffix(PreferenceHelper.getCholesterolUnit());
        cholesterolLdlInput.setHint(cholesterolMmol ? "00.0" : "000");
        cholesterolLdlInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        cholesterolHdlInput.setLabel(getString(2131888021));
        cholesterolHdlInput.setSuffix(PreferenceHelper.getCholesterolUnit());
        cholesterolHdlInput.setHint(cholesterolMmol ? "00.0" : "000");
        cholesterolHdlInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ketonesInput.setLabel(getString(2131888025));
        ketonesInput.setSuffix(PreferenceHelper.getKetonesUnit());
        ketonesInput.setHint(ketonesMmol ? "00.0" : "000");
        ketonesInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        proteinInput.setLabel(UiHelper.toSpanned(getString(2131887154)));
        proteinInput.setSuffix(getString(2131886521));
        proteinInput.setHint("0000");
        proteinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        fatInput.setLabel(UiHelper.toSpanned(getString(2131887152)));
        fatInput.setSuffix(getString(2131886521));
        fatInput.setHint("0000");
        fatInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        caloriesInput.setLabel(UiHelper.toSpanned(getString(2131888019)));
        caloriesInput.setSuffix(getString(2131888089));
        caloriesInput.setHint("0000");
        caloriesInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ((TextView) findViewById(2131297211)).setText(UiHelper.toSpanned("<b>" + getString(2131886376) + "</b>"));
        systolicInput.setLabel(getString(2131888018));
        systolicInput.setSuffix("mmHg");
        systolicInput.setHint("000");
        systolicInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        diastolicInput.setLabel(getString(2131886746));
        diastolicInput.setSuffix("mmHg");
        diastolicInput.setHint("000");
        diastolicInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pulseInput.setLabel(getString(2131887723));
        pulseInput.setSuffix(getString(2131886361));
        pulseInput.setHint("000");
        pulseInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        ((TextView) findViewById(2131297233)).setText(UiHelper.toSpanned("<b>" + getString(2131887521) + "</b>"));
        exerciseSpinner.setLabel(getString(2131886872));
        exerciseSpinner.setValidEntries(PreferenceHelper.secondaryKeys);
        exerciseCommentInput.setLabel(getString(2131886873));
        exerciseCommentInput.setHint("");
        exerciseCommentInput.hideSuffix();
        exerciseCommentInput.setMaxLength(254);
        exerciseCommentInput.setInputType(InputType.TYPE_CLASS_TEXT);
        exerciseDurationInput.setLabel(getString(2131886874));
        exerciseDurationInput.setSuffix(getString(2131888032));
        exerciseDurationInput.setHint("000");
        exerciseDurationInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        setMealCategory(mealCategory);
        int exercise = exerciseIndex;
        if (exercise > -1) {
            exerciseChoice.setSelection(PreferenceHelper.getPrimaryIndexAt(exercise));
        }
        MedicationRepository.getInstance().load(this);
        boolean expanded;
        // The medication section opens when any medication is saved or the current entry carries
        // medication JSON.
        if (MedicationRepository.medications.size() <= 0) {
            LogEntry entry = currentEntry;
            if (entry == null || entry.medicationsJson == null) {
                expanded = false;
            } else {
                expanded = true;
            }
        } else {
            expanded = true;
        }
        medicationsExpanded = expanded;
        medicationsButton.setExpanded(expanded);
        medicationContainer.setVisibility(!expanded ? View.GONE : View.VISIBLE);
        reminderChoice.setTitle(getString(2131887179));
        reminderChoice.setSelectionList(getResources().getStringArray(2130903096));
        correctionInput.setLabel(getString(2131886392));
        correctionInput.setSuffix(getString(2131887073) + " \u2192 ");
        correctionInput.setHint("00.00");
        correctionInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Lab suffixes follow the SI toggle's activated state rather than the stored preference.
        boolean siUnits = siUnitsChoice.isActivated();
        triglyceridesInput.setLabel(getString(2131887144));
        triglyceridesInput.setSuffix(PreferenceHelper.getCholesterolUnit());
        triglyceridesInput.setHint(cholesterolMmol ? "00.0" : integerHint);
        triglyceridesInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        int testType = microalbuminTypeChoice.getSelection();
        // The microalbumin unit follows the test type: 0 gives mcg/mg, 1 gives mcg/min, 2 gives
        // mg, and anything else gives "???".
        String microalbuminUnit = testType != 0 ? testType != 1 ? testType != 2 ? "???" : "mg" : "mcg/min" : "mcg/mg";
        microalbuminInput.setLabel(getString(2131887131));
        microalbuminInput.setSuffix(microalbuminUnit);
        microalbuminInput.setHint("00.0");
        microalbuminInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        creatinineClearanceInput.setLabel(getString(2131887129));
        creatinineClearanceInput.setSuffix("mL/min");
        creatinineClearanceInput.setHint("00.0");
        creatinineClearanceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        egfrInput.setLabel(getString(2131887137));
        egfrInput.setSuffix("mL/min");
        egfrInput.setHint("00.0");
        egfrInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        cystatinInput.setLabel(getString(2131887136));
        cystatinInput.setSuffix("mg/L");
        cystatinInput.setHint("00.0");
        cystatinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        albuminInput.setLabel(getString(2131887122));
        albuminInput.setSuffix(getString(siUnits ? 2131886979 : 2131886980));
        albuminInput.setHint("00.0");
        albuminInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        creatinineInput.setLabel(getString(2131887130));
        creatinineInput.setSuffix(getString(siUnits ? 2131887240 : 2131887281));
        creatinineInput.setHint("00.0");
        creatinineInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        calciumInput.setLabel(getString(2131887127));
        calciumInput.setSuffix(getString(siUnits ? 2131887287 : 2131887281));
        calciumInput.setHint("00.0");
        calciumInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        totalProteinInput.setLabel(getString(2131887134));
        totalProteinInput.setSuffix(getString(siUnits ? 2131886979 : 2131886980));
        totalProteinInput.setHint("00.0");
        totalProteinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        sodiumInput.setLabel(getString(2131887133));
        sodiumInput.setSuffix(getString(siUnits ? 2131887287 : 2131887208));
        sodiumInput.setHint("00.0");
        sodiumInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        potassiumInput.setLabel(getString(2131887132));
        potassiumInput.setSuffix(getString(siUnits ? 2131887287 : 2131887208));
        potassiumInput.setHint("00.0");
        potassiumInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        bicarbonateInput.setLabel(getString(2131887124));
        bicarbonateInput.setSuffix(getString(siUnits ? 2131887287 : 2131887208));
        bicarbonateInput.setHint("00.0");
        bicarbonateInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        chlorideInput.setLabel(getString(2131887128));
        chlorideInput.setSuffix(getString(siUnits ? 2131887287 : 2131887208));
        chlorideInput.setHint("00.0");
        chlorideInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        alpInput.setLabel(getString(2131887119));
        alpInput.setSuffix(getString(2131886086));
        alpInput.setHint("00.0");
        alpInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        altInput.setLabel(getString(2131887120));
        altInput.setSuffix(getString(2131886086));
        altInput.setHint("00.0");
        altInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        astInput.setLabel(getString(2131887121));
        astInput.setSuffix(getString(2131886086));
        astInput.setHint("00.0");
        astInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        bilirubinInput.setLabel(getString(2131887125));
        bilirubinInput.setSuffix(getString(!siUnits ? 2131887281 : 2131887240));
        bilirubinInput.setHint("00.0");
        bilirubinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        bunInput.setLabel(getString(2131887123));
        bunInput.setSuffix(getString(siUnits ? 2131887287 : 2131887281));
        bunInput.setHint("00.0");
        bunInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        updateSiteVisibility();
        updateCarbBreakdown();
        updatePhotoView();
        invalidateOptionsMenu();
    }

    /**
     * Saves the form as an entry. mode decides what follows: 0 comes from the save menu item, 1
     * closes the screen, and other values return to the empty form. handleNavigationAction applies
     * the same values after the save.
     */
    public final void commitEntry(int mode) {
        LogEntryBaseFragment fragment = currentFragment;
        if (fragment != null) {
            // The visible page saves its own fields first, so they are present in the views read
            // below.
            fragment.saveEntry();
        }
        // Out-of-range glucose stops the save before anything is parsed or written.
        if (!validateGlucoseRange()) {
            return;
        }
        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_CONVERSION_ID",
                "YOUR_CONVERSION_LABEL", "0.00", true);
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(notesEdit.getWindowToken(), 0);
        this.dbHelper = EntryStore.getInstance(this);
        long time = getEntryTimeMillis();
        String glucoseText = glucoseEdit.getText().toString();
        boolean empty = glucoseText.isEmpty();
        String zero = "0";
        float glucose = AppUtils.parseLocalizedFloat(empty ? "0" : glucoseText);
        if (PreferenceHelper.isGlucoseUnitMgDl()) {
            glucose /= 18.018F;
        }
        boolean isSensor = sensorCheck.isChecked();
        boolean isEstimated = estimatedCheck.isChecked();
        String carbsText = carbsEdit.getText().toString();
        float carbsValue = AppUtils.parseLocalizedFloat(carbsText.isEmpty() ? "0" : carbsText);
        float carbs = carbsValue * PreferenceHelper.getCarbUnitSize();
        int bolusInsulin = bolusInsulinId;
        int basalInsulin;
        // Without a saved entry, pills therapy records basal with the bolus insulin
        if (currentEntry == null && PreferenceHelper.isTherapyPills()) {
            basalInsulin = bolusInsulin;
        } else {
            basalInsulin = basalInsulinId;
        }
        String bolusText = bolusEdit.getText().toString();
        float bolus;
        // An insulin id of -1 drops that dose whatever was typed, and the extended bolus goes with
        // the bolus.
        if (bolusInsulin == -1) {
            bolus = 0.0F;
        } else {
            bolus = AppUtils.parseLocalizedFloat(bolusText.isEmpty() ? "0" : bolusText);
        }
        String extendedText = extraBolusEdit.getText().toString();
        float extendedBolus;
        if (bolusInsulin == -1) {
            extendedBolus = 0.0F;
        } else {
            extendedBolus = AppUtils.parseLocalizedFloat(extendedText.isEmpty() ? "0" : extendedText);
        }
        int durationPosition = durationSpinner.getSelectedItemPosition();
        // The duration is parsed from the spinner position every time but stored only when an
        // extended bolus is present.
        int duration = Integer.parseInt(getResources().getStringArray(2130903056)[durationPosition]);
        String basalText = basalEdit.getText().toString();
        float basal;
        if (basalInsulin == -1) {
            basal = 0.0F;
        } else {
            basal = AppUtils.parseLocalizedFloat(basalText.isEmpty() ? "0" : basalText);
        }
        String notes = notesEdit.getText().toString();
        int categoryId = CategoryCache.getIdForPosition(mealCategory);
        String medications = serializeMedications();
        String weightText = ((EditText) weightInput.getInputView()).getText().toString();
        float rawWeight = AppUtils.parseLocalizedFloat(weightText.isEmpty() ? "0" : weightText);
        float weight;
        if (!PreferenceHelper.isUnitsMetric()) {
            // pounds to kilograms
            weight = 0.45359236F * rawWeight;
        } else {
            weight = rawWeight;
        }
        String hba1cText = ((EditText) hba1cInput.getInputView()).getText().toString();
        float hba1c = AppUtils.parseLocalizedFloat(!hba1cText.isEmpty() ? hba1cText : zero);
        if (!PreferenceHelper.getHba1cUnit().equals("percent")) {
            if (hba1c == 0.0F) {
                hba1c = 0.0F;
            } else {
                hba1c = hba1c / 10.929F + 2.15F;
            }
        }
        int systolic = getIntValue(systolicInput);
        int diastolic = getIntValue(diastolicInput);
        int pulse = getIntValue(pulseInput);
        int exercise = PreferenceHelper.getSecondaryIndexAt(exerciseSpinner.getSpinnerView().getSelection());
        String comment = ((EditText) exerciseCommentInput.getInputView()).getText().toString();
        int exerciseDuration = getIntValue(exerciseDurationInput);
        int calories = getIntValue(caloriesInput);
        float protein = getFloatValue(proteinInput);
        float fat = getFloatValue(fatInput);
        float cholesterol = getScaledFloatValue(cholesterolInput);
        float cholesterolLdl = getScaledFloatValue(cholesterolLdlInput);
        float cholesterolHdl = getScaledFloatValue(cholesterolHdlInput);
        float triglyceridesValue = getFloatValue(triglyceridesInput);
        float triglycerides = PreferenceHelper.isCholesterolMgDl() ? triglyceridesValue * 0.01129F : triglyceridesValue;
        int testType = microalbuminTypeChoice.getSelection();
        float microalbumin = getFloatValue(microalbuminInput);
        float creatinineClearance = getFloatValue(creatinineClearanceInput);
        float egfr = getFloatValue(egfrInput);
        float cystatin = getFloatValue(cystatinInput);
        boolean usUnits = this.usUnitsChoice.isActivated();
        float albumin = getFloatValue(albuminInput);
        float creatinine = getFloatValue(creatinineInput);
        float calcium = getFloatValue(calciumInput);
        float totalProtein = getFloatValue(totalProteinInput);
        float sodium = getFloatValue(sodiumInput);
        float potassium = getFloatValue(potassiumInput);
        float bicarbonate = getFloatValue(bicarbonateInput);
        float chloride = getFloatValue(chlorideInput);
        float alp = getFloatValue(alpInput);
        float alt = getFloatValue(altInput);
        float ast = getFloatValue(astInput);
        float bilirubin = getFloatValue(bilirubinInput);
        float bun = getFloatValue(bunInput);
        float ketones = getFloatValue(ketonesInput);
        if (PreferenceHelper.isKetonesMgDl()) {
            ketones *= 0.17212F;
        }
        // A form whose values are all empty is not saved. Mode 0 shows a message, mode 1 closes
        // the screen, and other modes clear the form.
        if (glucose == 0.0F && carbs == 0.0F && bolus == 0.0F && extendedBolus == 0.0F && basal == 0.0F
                && notes.isEmpty() && medications == null && weight == 0.0F && hba1c == 0.0F && systolic == 0
                && diastolic == 0 && pulse == 0 && exercise == 0 && cholesterol == 0.0F && cholesterolLdl == 0.0F
                && cholesterolHdl == 0.0F && ketones == 0.0F && calories == 0 && protein == 0.0F && fat == 0.0F
                && triglycerides == 0.0F && microalbumin == 0.0F && creatinineClearance == 0.0F && egfr == 0.0F
                && cystatin == 0.0F && albumin == 0.0F && creatinine == 0.0F && calcium == 0.0F
                && totalProtein == 0.0F && sodium == 0.0F && potassium == 0.0F && bicarbonate == 0.0F
                && chloride == 0.0F && alp == 0.0F && alt == 0.0F && ast == 0.0F && bilirubin == 0.0F
                && bun == 0.0F) {
            if (mode == 0) {
                UiHelper.showTitledDialog(this, getString(2131888119), getString(2131887162));
            } else if (mode == 1) {
                finish();
            } else {
                showMainPage();
            }
            return;
        }
        // Closing with nothing changed skips saving; navigateBack runs instead of finish when
        // BaseActivity.actionPending is set.
        if (mode == 1 && !hasChanges()) {
            if (BaseActivity.actionPending) {
                navigateBack();
            } else {
                finish();
            }
            return;
        }
        LogEntry previous;
        LogEntry source;
        // An edited entry keeps its kind and external id, while a new one takes the current user
        // id and external id 0. Weight, carb ratio and sensitivity for the entry time come from
        // preferences and BasalRateUtils.
        LogEntry entry = new LogEntry((previous = currentEntry) != null ? previous.kind : PreferenceHelper.getCurrentUserId(),
                (source = currentEntry) != null ? source.externalId : 0L, time, glucose, carbs, basal, bolus,
                basalInsulin, bolusInsulin, PreferenceHelper.getWeightKg(),
                BasalRateUtils.getValueAt(time, "pref_carbohydrates_ratios"),
                BasalRateUtils.getValueAt(time, "pref_insulin_sensitivities"), categoryId,
                notes.isEmpty() ? null : notes, medications);
        // An empty exercise comment is stored as null, as empty notes are.
        String exerciseComment = comment.isEmpty() ? null : comment;
        // Body, exercise and cholesterol values go into the fields fillFromEntry reads back: HbA1c
        // into height, blood pressure into stress and sleepQuality, cholesterol into ketones,
        // heartRate and steps.
        entry.weight = weight;
        entry.height = hba1c;
        entry.stress = systolic;
        entry.sleepQuality = diastolic;
        entry.pulse = pulse;
        entry.illness = exercise;
        entry.tags = exerciseComment;
        entry.location = exerciseDuration;
        entry.ketones = cholesterol;
        entry.heartRate = cholesterolLdl;
        entry.steps = cholesterolHdl;
        entry.ketonesLevel = ketones;
        entry.sugar = calories;
        entry.fiberUnits = protein;
        entry.protein = fat;
        // The device flag bits from entryFlags are copied first, and then setFlag0 records the
        // estimated check.
        entry.flags = entryFlags;
        entry.setFlag0(isEstimated);
        entry.isSensor = isSensor;
        entry.flagBits = 1;
        LogEntry existingEntry = currentEntry;
        // Editing keeps the stored entryId. isTest marks a basal saved with the bolus insulin,
        // which updateSiteVisibility later shows as a single insulin row.
        if (existingEntry != null) {
            entry.entryId = existingEntry.entryId;
            if (basalInsulin == bolusInsulin && basal > 0.0F) {
                entry.isTest = true;
            }
        } else if (PreferenceHelper.isTherapyPills() && basal > 0.0F) {
            entry.isTest = true;
        }
        // An extended bolus of 0 stores both it and its duration as 0.
        if (extendedBolus != 0.0F) {
            entry.extraBolus = extendedBolus;
            entry.exerciseLevel = duration;
        } else {
            entry.extraBolus = 0.0F;
            entry.exerciseLevel = 0;
        }
        // The chosen foods are rebuilt as LogEntryFood records that join each ingredient's
        // quantity, food and serving data, then stored as JSON. An empty list stores null, and
        // with no food data foodsJson stays as the constructor left it.
        Serializable foodData = selectedFoodData;
        if (foodData != null) {
            List ingredients = ((IngredientSnapshot) foodData).ingredients;
            if (ingredients != null && ingredients.size() != 0) {
                ArrayList list = new ArrayList<>();
                for (IngredientDetails details : (List<IngredientDetails>) ingredients) {
                    LogEntryFood food = new LogEntryFood();
                    food.quantity = details.ingredient.component_quantity;
                    Food sourceFood = details.food;
                    food.name = sourceFood.name;
                    food.food_id = sourceFood.food_id;
                    food.input_id = sourceFood.input_id;
                    food.food_type = sourceFood.food_type;
                    food.brand = sourceFood.brand;
                    food.has_ingredients = sourceFood.has_ingredients;
                    food.glycemic_index = sourceFood.glycemic_index;
                    food.external_source_code = sourceFood.external_source_code;
                    food.external_source_id = sourceFood.external_source_id;
                    food.photo_id = sourceFood.photo_id;
                    Serving serving = details.serving;
                    food.serving = serving.serving;
                    food.serving_id = serving.serving_id;
                    food.serving_input_id = serving.serving_input_id;
                    food.serving_size = serving.serving_size;
                    food.calories = serving.calories;
                    food.total_fat = serving.total_fat;
                    food.saturated_fat = serving.saturated_fat;
                    food.trans_fat = serving.trans_fat;
                    food.total_carbs = serving.total_carbs;
                    food.fiber = serving.fiber;
                    food.sugars = serving.sugars;
                    food.protein = serving.protein;
                    food.sodium = serving.sodium;
                    food.cholesterol = serving.cholesterol;
                    list.add(food);
                }
                entry.foodsJson = new Gson().toJson(list);
            } else {
                entry.foodsJson = null;
            }
        }
        // Each site is written only when one was chosen.
        int bolusSite = bolusSiteIndex;
        if (bolusSite > -1) {
            entry.sortOrder = bolusSite;
        }
        int basalSite = basalSiteIndex;
        if (basalSite > -1) {
            entry.recordOrder = basalSite;
        }
        int fingerSite = fingerSiteIndex;
        if (fingerSite > -1) {
            entry.tagOrder = fingerSite;
        }
        Bitmap photo = this.photoBitmap;
        // modifiedTime tracks the photo. A newer photo stores its stamp, a removed photo stores a
        // negative server time, and otherwise an edited entry keeps its old value.
        if (photo != null && (currentEntry == null || photoTimestamp > currentEntry.modifiedTime)) {
            entry.modifiedTime = photoTimestamp;
        } else if (photo == null && currentEntry != null && currentEntry.modifiedTime > 0L) {
            // A negative timestamp marks the photo as removed
            entry.modifiedTime = -PreferenceHelper.getServerTimeMillis();
        } else if (currentEntry != null) {
            entry.modifiedTime = currentEntry.modifiedTime;
        }
        // Lab values go into the fields fillFromEntry and hasChanges read: triglycerides into
        // calories, the US-units toggle into isDeleted, and so on down the list.
        entry.calories = triglycerides;
        entry.sleepMinutes = testType;
        entry.fat = microalbumin;
        entry.saturatedFat = creatinineClearance;
        entry.transFat = egfr;
        entry.carbohydrates = cystatin;
        entry.isDeleted = usUnits;
        entry.fibre = albumin;
        entry.sugars = creatinine;
        entry.proteins = calcium;
        entry.sodium = totalProtein;
        entry.cholesterol = sodium;
        entry.alcohol = potassium;
        entry.vitaminA = bicarbonate;
        entry.vitaminC = chloride;
        entry.calcium = alp;
        entry.iron = alt;
        entry.potassium = ast;
        entry.magnesium = bilirubin;
        entry.zinc = bun;
        try {
            LogEntry edited = currentEntry;
            // An edited entry that fails the store's entryExists check for its external id and the
            // new time gets a three-button dialog. SaveEntryDialogListener receives the time,
            // entry, raw weight and mode to finish the save.
            if (edited != null && !this.dbHelper.entryExists(edited.externalId, time)) {
                UiHelper.showThreeButtonDialog(this, getResources().getString(2131887500),
                        getResources().getString(2131886700), new SaveEntryDialogListener(this, time, entry, rawWeight, mode),
                        getResources().getString(2131887786), getResources().getString(2131887787));
                return;
            }
            // Otherwise, an entry already stored at this exact time leads to a merge dialog. With
            // none, the entry is saved and completeSave runs with device notification on and the
            // weight as typed.
            LogEntry existing = this.dbHelper.getEntryAtTime(time);
            if (existing == null) {
                this.dbHelper.saveEntry(entry);
                AnalyticsUtils.logEvent(this, "Entry", "New", entry.foodsJson != null ? "Food List" : "", 1L);
                completeSave(this.dbHelper, entry, true, rawWeight, mode);
            } else {
                UiHelper.showWarningDialog(this, new EntryMergeDialogListener(this, entry, existing, rawWeight, mode),
                        getResources().getString(2131888100), getResources().getString(2131888102));
            }
        } catch (Exception e) {
            // On any failure an open transaction is ended, so the database is not left inside it,
            // and a failure toast is shown.
            EntryStore store = this.dbHelper;
            if (store.database != null && store.database.inTransaction()) {
                this.dbHelper.endTransaction();
            }
            e.printStackTrace();
            UiHelper.showToast(this, getResources().getString(2131888101));
        }
    }

    /**
     * Stores the position and shows the category name after the label. A position missing from
     * CategoryCache.positionToName shows "null".
     */
    public final void setMealCategory(int position) {
        mealCategory = position;
        mealCategoryButton.setSelection(position);
        mealCategoryButton.setText(getString(2131887173) + " - "
                + (String) CategoryCache.positionToName.get(Integer.valueOf(position)));
    }

    /**
     * Copies the filter through its serialized form, so later changes to the argument object do
     * not reach the stored filter. The copy is enabled unless empty, applied to the logbook with
     * the pattern filter, and saved under LOG_ENTRY_FILTER, which applyPreferences reads back.
     */
    public final void applyLogFilter(LogFilter filter) {
        boolean empty = (logFilter = new LogFilter(filter.serialize())).isEmpty();
        logFilter.filterEnabled = !empty;
        logbookView.setPatternFilter(patternFilter);
        logbookView.setDataFilter(logFilter);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("LOG_ENTRY_FILTER", logFilter.serialize());
        editor.apply();
        updateFilterIcon();
        runOnUiThread(new LogEntryRunnable(this, 0));
    }

    /**
     * Shows or hides the extended bolus section and sets the insulin button's expanded state to
     * match; when animated is true, a layout transition is started first.
     */
    public final void setAdvancedExpanded(boolean expanded, boolean animated) {
        insulinInput.getButton().setExpanded(expanded);
        if (animated) {
            UiHelper.animateLayoutChange(expandContainer, null);
        }
        advancedSection.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the text "label: bolus unit (share%) + extended unit (share%) = total unit" from the
     * bolus and extended bolus fields. Bolus 3 and extended 1 give a total of 4, with each share
     * from AppUtils.percentage against that total.
     */
    public final void updateCarbBreakdown() {
        float bolus = AppUtils.parseLocalizedFloat(bolusEdit.getText().toString());
        float extendedBolus = AppUtils.parseLocalizedFloat(extraBolusEdit.getText().toString());
        float total = bolus + extendedBolus;
        int bolusPercent = AppUtils.percentage(bolus, total);
        int extendedPercent = AppUtils.percentage(extendedBolus, total);
        StringBuilder builder = new StringBuilder();
        builder.append(getString(2131888081));
        builder.append(": ");
        NumberFormatter.format(bolus, 2, true, builder, " ");
        StringBuilder extendedBuilder = StringBuilders.of(builder.append(getString(2131887073)).append(" (")
                .append(AppUtils.formatTrimmed(bolusPercent, 1)).append("%) + ").toString());
        NumberFormatter.format(extendedBolus, 2, true, extendedBuilder, " ");
        StringBuilder totalBuilder = StringBuilders.of(extendedBuilder.append(getString(2131887073)).append(" (")
                .append(AppUtils.formatTrimmed(extendedPercent, 1)).append("%) = ").toString());
        NumberFormatter.format(total, 2, true, totalBuilder, " ");
        String text = totalBuilder.append(getString(2131887073)).toString();
        this.carbBreakdownLabel.setText(text);
    }

    public final void updateFilterIcon() {
        filterLabel.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(this, logFilter.filterEnabled ? 2131231063 : 2131231062), null, null, null);
    }

    /**
     * Each site button shows one of two icons, depending on whether its index is above -1.
     */
    public final void updateSiteIcons() {
        ((ImageButton) bolusSiteButton).setLeftImage(ContextCompat.getDrawable(this, bolusSiteIndex > -1 ? 2131230873 : 2131230870));
        ((ImageButton) basalSiteButton).setLeftImage(ContextCompat.getDrawable(this, basalSiteIndex > -1 ? 2131230873 : 2131230870));
        ((ImageButton) fingerSiteButton).setLeftImage(ContextCompat.getDrawable(this, fingerSiteIndex > -1 ? 2131231097 : 2131231096));
    }

    public final void updatePhotoView() {
        // With no photo, the view is set up once; later calls skip it while the view is already
        // hidden, until a new image resets photoLoaded.
        if (photoLoaded && this.photoBitmap == null && photoView.getVisibility() == View.GONE) {
            return;
        }
        Bitmap photo = this.photoBitmap;
        // With a photo, the scaled image is shown with an icon and no text. Without one, the view
        // is cleared and hidden and a text label is shown.
        if (photo != null) {
            UiHelper.setScaledImage(this, photoView, photo);
            photoView.setVisibility(View.VISIBLE);
            photoLabel.setCompoundDrawablesWithIntrinsicBounds(2131230944, 0, 0, 0);
            photoLabel.setText("");
        } else {
            photoView.setImageBitmap(null);
            photoView.setVisibility(View.GONE);
            photoLabel.setCompoundDrawablesWithIntrinsicBounds(2131231116, 0, 0, 0);
            photoLabel.setText(getString(2131886247));
        }
        photoLoaded = true;
    }

    @Override
    public final String getScreenName() {
        return "LogEntryActivity";
    }

    /**
     * Picks a reminder delay from preferences when the user has not chosen one and the choice is
     * enabled. The carb delay applies if carbs are positive, and the low or high glucose delay if
     * glucose is past its limit; the shortest wins and brings its message. Carb delay 120 and low
     * delay 15, with glucose under the low limit, give 15.
     */
    public final void suggestReminderSelection(float glucose, float carbs) {
        if (!PreferenceHelper.prefs.getBoolean("pref_enable_reminder_auto", true)) {
            return;
        }
        if (!reminderManuallySet && reminderChoice.isEnabled()) {
            int delay = Integer.parseInt(PreferenceHelper.prefs.getString("pref_reminder_carb_auto", "-1"));
            int lowDelay = Integer.parseInt(PreferenceHelper.prefs.getString("pref_reminder_low_glucose_auto", "-1"));
            int highDelay = Integer.parseInt(PreferenceHelper.prefs.getString("pref_reminder_hi_glucose_auto", "-1"));
            int none = -1;
            if (delay != -1 && carbs > 0.0F) {
                reminderMessage = getString(2131887664);
            } else {
                // Integer.MAX_VALUE stands for no delay yet, so the Math.min calls below take any
                // configured delay.
                delay = Integer.MAX_VALUE;
            }
            if (lowDelay != -1 && glucose > 0.0F && glucose <= PreferenceHelper.getLowGlucose()) {
                delay = Math.min(lowDelay, delay);
                // The message changes only when this delay is the minimum; a tie with the carb
                // delay also takes this message.
                if (delay == lowDelay) {
                    reminderMessage = getString(2131887666);
                }
            }
            if (highDelay != -1 && glucose > 0.0F && glucose >= PreferenceHelper.getHighGlucose()) {
                delay = Math.min(highDelay, delay);
                if (delay == highDelay) {
                    reminderMessage = getString(2131887665);
                }
            }
            // The delay, or -1 when no rule applied, is turned into text, and its position in the
            // delay array becomes the selection.
            String value = StringUtils.concat(delay != Integer.MAX_VALUE ? delay : none, "");
            int index = AppUtils.findStringIndexInArray(getResources(), 2130903097, value);
            reminderChoice.setSelection(index);
        }
    }

    /**
     * Sync callbacks may arrive off the UI thread, so the refresh is posted to it.
     */
    @Override
    public final void onSyncResult(String message) {
        runOnUiThread(new LogEntryRunnable(this, 7));
    }

    @Override
    public final void onSyncFinished() {
        runOnUiThread(new LogEntryRunnable(this, 6));
    }

    /**
     * Request 8000 is speech input appended to the notes; requests 1, 2 and 3 return the bolus,
     * basal and finger sites under SiteIndex. Any result other than 8000 that carries data is
     * first reread as entry extras.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && requestCode != 8000) {
            readEntryFromBundle(data.getExtras());
        }
        if (requestCode != 1 && requestCode != 2 && requestCode != 3) {
            if (data != null && requestCode == 8000 && resultCode == RESULT_OK) {
                ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
                String previousText = notesEdit.getText().toString();
                String text = StringBuilders.of(previousText).append(previousText.isEmpty() ? "" : "\n")
                        .append(results.get(0)).toString();
                notesEdit.setText(text);
                // The draft snapshot takes the new text too, so the draft that onResume restores
                // afterwards does not put back the older notes.
                pendingSnapshot.notes = text;
            }
        } else {
            if (requestCode == 1 && data != null && resultCode == RESULT_OK) {
                int site = bolusSiteIndex = data.getIntExtra("SiteIndex", -1);
                pendingSnapshot.bolusInjectionSite = site;
            }
            if (data != null && requestCode == 2 && resultCode == RESULT_OK) {
                int site = basalSiteIndex = data.getIntExtra("SiteIndex", -1);
                pendingSnapshot.basalInjectionSite = site;
            }
            if (data != null && requestCode == 3 && resultCode == RESULT_OK) {
                int site = fingerSiteIndex = data.getIntExtra("SiteIndex", -1);
                pendingSnapshot.fingerTestSite = site;
            }
            updateSiteIcons();
        }
        // Marks the intent extras as handled so a recreation does not apply them again.
        extrasCleared = true;
    }

    /**
     * Leaving with unsaved changes shows a warning whose listener decides what happens; without
     * changes, the normal back handling runs.
     */
    @Override
    public final void onBackPressed() {
        if (hasChanges()) {
            UiHelper.showWarningDialog(this, new LogEntryCallback(this, 3), getResources().getString(2131888119),
                    getResources().getString(2131887786));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the layout, the optional logbook pane with its shortcuts, the three pager pages and
     * the keyboard layout listener. It then handles the launching intent unless its extras were
     * already handled. The inputs are filled later, in applyPreferences and onResume.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(2131493005);
        titleView = (TextView) findViewById(2131298024);
        View subtitleView = (TextView) findViewById(2131298022);
        if (titleView != null && subtitleView != null) {
            subtitleView.setVisibility(View.GONE);
        }
        showHomeButton = true;
        extrasCleared = savedInstanceState != null && savedInstanceState.getBoolean("extrasCleared", false);
        this.logbookView = (LogbookView) findViewById(2131297223);
        // The title differs with and without the logbook pane.
        setTitle(getResources().getString(this.logbookView == null ? 2131887795 : 2131887796));
        logFilter = new LogFilter();
        (dbHelper = EntryStore.getInstance(this)).syncEnabled = PreferenceHelper.isFeatureFlagEnabled();
        rootLayout = (ViewGroup) findViewById(2131297251);
        viewPager = (ViewPager) findViewById(2131297282);
        (tabLayout = (TabLayout) findViewById(2131297277)).setupWithViewPager(viewPager);
        LogbookView logbook = this.logbookView;
        if (logbook != null) {
            logbook.setViewListOnClickListener(new AdapterItemClickListener(this, 2));
            this.logbookView.loadingView.setVisibility(View.VISIBLE);
            this.logbookView.isReady = true;
            filterLabel = (TextView) findViewById(2131297224);
            updateFilterIcon();
            filterLabel.setOnClickListener(new LogEntryClickListener(this, 2));
            ((TextView) findViewById(2131297225)).setOnClickListener(new LogEntryClickListener(this, 3));
            (therapyShortcut = (TextView) findViewById(2131297197)).setOnClickListener(new LogEntryClickListener(this, 4));
            (therapySettingsShortcut = (TextView) findViewById(2131297215)).setOnClickListener(new LogEntryClickListener(this, 5));
        }
        // Pages restored by the fragment manager are found by the tags a fragment pager adapter
        // gives its pages and reused; only missing pages are created.
        LogEntryFragment savedFirst = (LogEntryFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131297282:0");
        LogEntryFragment firstPage = savedFirst == null ? new LogEntryFragment() : savedFirst;
        LogEntryBasicFragment savedSecond = (LogEntryBasicFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131297282:1");
        LogEntryBasicFragment secondPage = savedSecond == null ? new LogEntryBasicFragment() : savedSecond;
        LogEntryAdvancedFragment savedThird = (LogEntryAdvancedFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:2131297282:2");
        fragments = new LogEntryBaseFragment[]{firstPage, secondPage, savedThird == null ? new LogEntryAdvancedFragment() : savedThird};
        pageChangeListener = new LogEntryPageListener(this);
        layoutListener = new KeyboardLayoutListener(this, 2);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        TabPagerAdapter tabAdapter = new TabPagerAdapter(this, getSupportFragmentManager(), 1);
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // The offscreen limit equals the page count, so all pages stay created and their inputs
        // stay readable from any tab.
        viewPager.setOffscreenPageLimit(fragments.length);
        currentFragment = fragments[0];
        footerView = findViewById(2131297216);
        Bundle extras = getIntent().getExtras();
        // A notification launch ends setup here, skipping the auto-sync stamp and
        // readEntryFromBundle.
        if (extras != null && !extrasCleared) {
            if (handleNotificationIntent(extras)) {
                return;
            }
            // An auto-sync notification launch records its time and clears the settings-update
            // mark in the default preferences.
            if (extras.getBoolean("AUTO_SYNC_NOTIFICATION", false)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putLong("LastAutoSyncNotificationTimestamp", System.currentTimeMillis());
                editor.putBoolean("LastAutoSyncNotificationSettingsUpdate", false);
                editor.apply();
            }
            readEntryFromBundle(extras);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131623943, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onMessageReceived(MessageEvent messageEvent) {
        Objects.toString(messageEvent);
        // Only the refresh-after-save path triggers a refresh on the UI thread; other message
        // paths are ignored.
        if (messageEvent.getPath().equals("/message_refresh_after_save")) {
            runOnUiThread(new LogEntryRunnable(this, 5));
        }
    }

    /**
     * Replaces the stored intent and, unless it was a notification, reads its entry extras.
     * Preferences are reapplied only when the views are ready, since applyPreferences fills them.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = getIntent().getExtras();
        if (extras != null && !handleNotificationIntent(extras)) {
            readEntryFromBundle(extras);
            if (viewsReady) {
                applyPreferences();
            }
        }
        extrasCleared = true;
    }

    /**
     * Returns false for every item this class handles; only a true result from the superclass
     * returns true. Items reached with unsaved changes show a warning dialog whose listener
     * carries the action.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case 2131297255:
                if (currentEntry == null) {
                    break;
                }
                UiHelper.showWarningDialog(this, new EntryActionListener(this, 1), getResources().getString(2131886743),
                        getResources().getString(2131886742));
                break;
            case 2131297257:
                {
                    if (!validateGlucoseRange()) {
                        return false;
                    }
                    // The calculator screen gets the draft extras, with the food view off and the
                    // calculator on.
                    Intent calculatorIntent = new Intent(this, CalculatorActivity.class);
                    putEntryExtras(calculatorIntent);
                    calculatorIntent.putExtra("showFood", false);
                    calculatorIntent.putExtra("showCalculator", true);
                    startActivity(calculatorIntent);
                    break;
                }
            case 2131297258:
                if (hasChanges()) {
                    UiHelper.showWarningDialog(this, new EntryActionListener(this, 2), getResources().getString(2131888119),
                            getResources().getString(2131887786));
                    break;
                }
                startActivity(new Intent(this, LogbookActivity.class));
                break;
            case 2131297259:
                if (hasChanges()) {
                    UiHelper.showWarningDialog(this, new LogEntryCallback(this, 2), getResources().getString(2131888119),
                            getResources().getString(2131887786));
                    break;
                }
                showMainPage();
                break;
            case 2131297260:
                commitEntry(0);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The wearable listeners and the page listener are removed here and added again in onResume.
     * The draft is captured only once the date input exists, because buildSnapshot reads the
     * inputs.
     */
    @Override
    public final void onPause() {
        Wearable.getDataClient(this).removeListener(this);
        Wearable.getMessageClient(this).removeListener(this);
        Wearable.getCapabilityClient(this).removeListener(this);
        viewPager.removeOnPageChangeListener(pageChangeListener);
        if (dateInput != null) {
            pendingSnapshot = buildSnapshot();
        }
        super.onPause();
    }

    /**
     * The first item shows only for a stored entry, the logbook item only for a new entry in
     * landscape, and the calculator only with the bolus advisor on and no pump therapy.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(2131297255).setVisible(currentEntry != null);
        menu.findItem(2131297258).setVisible(currentEntry == null && UiHelper.isLandscape(this));
        menu.findItem(2131297257).setVisible(PreferenceHelper.isBolusAdvisorEnabled() && !PreferenceHelper.isTherapyPump());
        return true;
    }

    /**
     * Request 11 launches the camera when granted and shows a dialog when denied. Request 12 goes
     * on to ask for the camera permission when granted and does nothing when denied. Other codes
     * go to the superclass.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 11 && requestCode != 12) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 11) {
            launchCamera();
            return;
        }
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 12) {
            UiHelper.requestCameraPermission(this, rootLayout);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (requestCode == 11) {
            builder.setTitle(2131887518).setMessage(2131887519).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Skipped when the inputs do not exist yet. Otherwise it restores the photo path, the draft
     * through readEntryFromBundle, the edited entry from the logbook adapter's cursor at
     * selectedItemPos, and the three site indices.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (glucoseEdit == null) {
            return;
        }
        currentPhotoPath = savedInstanceState.getString("CurrentPhotoPath");
        readEntryFromBundle(savedInstanceState);
        LogbookView logbook = this.logbookView;
        if (logbook != null && selectedItemPos != -1 && logbook.getAdapter() != null) {
            this.logbookView.refreshList();
            currentEntry = EntryStore.entryFromCursor((Cursor) this.logbookView.getAdapter().getItem(selectedItemPos));
        }
        bolusSiteIndex = savedInstanceState.getInt("bolusSiteIndex", -1);
        basalSiteIndex = savedInstanceState.getInt("basalSiteIndex", -1);
        fingerSiteIndex = savedInstanceState.getInt("fingerSiteIndex", -1);
        updateSiteIcons();
    }

    /**
     * Labels and input types are applied before the draft is restored, so restored text lands in
     * configured inputs. The page listener is added last, matching its removal in onPause.
     */
    @Override
    public final void onResume() {
        super.onResume();
        registerWearListeners();
        selectMenuItem(2131297195);
        UiHelper.postDelayedRefresh(this);
        applyInputLabels();
        if (entryId == -1L) {
            restoreDraft();
        }
        if (therapyShortcut != null) {
            boolean pills = PreferenceHelper.isTherapyPills();
            therapyShortcut.setVisibility(pills ? View.VISIBLE : View.GONE);
            therapySettingsShortcut.setVisibility(pills ? View.VISIBLE : View.GONE);
        }
        StatsEngine.getInstance(this);
        UiHelper.applyTextScale(rootLayout, PreferenceHelper.getFontScale());
        refreshLogbook();
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Stores the photo path, the site indices and every draft field in the bundle, and keeps the
     * draft as pendingSnapshot. Nothing is stored when the inputs do not exist yet.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (glucoseEdit == null) {
            return;
        }
        outState.putString("CurrentPhotoPath", currentPhotoPath);
        outState.putInt("bolusSiteIndex", bolusSiteIndex);
        outState.putInt("basalSiteIndex", basalSiteIndex);
        outState.putInt("fingerSiteIndex", fingerSiteIndex);
        LogEntryExtras snapshot = buildSnapshot();
        pendingSnapshot = snapshot;
        outState.putLong("EXTRA_LOG_ENTRY_ID", snapshot.entryId);
        outState.putLong("EXTRA_LOG_ENTRY_TIME", snapshot.entryTime);
        outState.putCharSequence("Glucose", snapshot.glucose);
        outState.putCharSequence("Carbs", snapshot.carbs);
        outState.putCharSequence("Prots", snapshot.proteins);
        outState.putCharSequence("Fats", snapshot.fats);
        outState.putCharSequence("Cals", snapshot.calories);
        outState.putCharSequence("bolus", snapshot.bolus);
        outState.putCharSequence("extendedBolus", snapshot.extendedBolus);
        outState.putCharSequence("notes", snapshot.notes);
        outState.putInt("extendedBolusSel", snapshot.extendedBolusSel);
        outState.putInt("EXTRA_CATEGORY_SEL", snapshot.categorySel);
        Serializable food = snapshot.calcSelectedFood;
        if (food != null) {
            outState.putSerializable("CalcSelectedFood", food);
        }
        Bitmap photo = snapshot.lastPhoto;
        if (photo != null) {
            UiHelper.savePng(photo, "LastEntryPhoto");
        } else {
            // Without a photo, the temp PNG is deleted so an older one is not picked up later;
            // mkdirs first makes sure the directory exists.
            File dir = new File(PreferenceHelper.tempDir);
            dir.mkdirs();
            new File(dir, "LastEntryPhoto.png").delete();
        }
        outState.putLong("photo_timestamp", snapshot.photoTimestamp);
        outState.putInt("SelectedItemPos", snapshot.selectedItemPos);
        outState.putString("EXTRA_MEDICATIONS", snapshot.medications);
        outState.putCharSequence("EXTRA_BASAL", snapshot.basal);
        outState.putCharSequence("EXTRA_WEIGHT", snapshot.weight);
        outState.putCharSequence("EXTRA_KETONES", snapshot.ketones);
        outState.putCharSequence("EXTRA_BLOOD_PRESSURE_SYSTOLIC", snapshot.bloodPressureSystolic);
        outState.putCharSequence("EXTRA_BLOOD_PRESSURE_DIASTOLIC", snapshot.bloodPressureDiastolic);
        outState.putCharSequence("EXTRA_BLOOD_PRESSURE_PULSE", snapshot.bloodPressurePulse);
        outState.putInt("SelectedExercisePos", snapshot.selectedExercisePos);
        outState.putCharSequence("EXTRA_EXERCISE_COMMENT", snapshot.exerciseComment);
        outState.putCharSequence("EXTRA_EXERCISE_DURATION", snapshot.exerciseDuration);
        outState.putCharSequence("EXTRA_HBA1C", snapshot.hba1c);
        outState.putCharSequence("EXTRA_CHOLESTEROL", snapshot.cholesterol);
        outState.putCharSequence("EXTRA_CHOLESTEROL_LDL", snapshot.cholesterolLdl);
        outState.putCharSequence("EXTRA_CHOLESTEROL_HDL", snapshot.cholesterolHdl);
        outState.putCharSequence("EXTRA_TRIGLYCERIDES", snapshot.triglycerides);
        outState.putInt("SelectedAutoRemindersPos", snapshot.selectedAutoRemindersPos);
        outState.putInt("EXTRA_SELECTED_BOLUS_INSULIN", snapshot.selectedBolusInsulin);
        outState.putInt("EXTRA_SELECTED_BASAL_INSULIN", snapshot.selectedBasalInsulin);
        outState.putBoolean("EXTRA_LABORATORY_US_UNITS", snapshot.labUsUnits);
        outState.putInt("EXTRA_MICROALBUMIN_TEST_TYPE", snapshot.microalbuminTestType);
        outState.putCharSequence("EXTRA_MICROALBUMIN", snapshot.microalbumin);
        outState.putCharSequence("EXTRA_CREATININE_CLEARANCE", snapshot.creatinineClearance);
        outState.putCharSequence("EXTRA_eGFR", snapshot.egfr);
        outState.putCharSequence("EXTRA_CYSTATIN_C", snapshot.cystatinC);
        outState.putCharSequence("EXTRA_ALBUMIN", snapshot.albumin);
        outState.putCharSequence("EXTRA_CREATININE", snapshot.creatinine);
        outState.putCharSequence("EXTRA_CALCIUM", snapshot.calcium);
        outState.putCharSequence("EXTRA_TOTAL_PROTEIN", snapshot.totalProtein);
        outState.putCharSequence("EXTRA_SODIUM", snapshot.sodium);
        outState.putCharSequence("EXTRA_POTASSIUM", snapshot.potassium);
        outState.putCharSequence("EXTRA_BICARBONATE", snapshot.bicarbonate);
        outState.putCharSequence("EXTRA_CHLORIDE", snapshot.chloride);
        outState.putCharSequence("EXTRA_ALP", snapshot.alp);
        outState.putCharSequence("EXTRA_ALT", snapshot.alt);
        outState.putCharSequence("EXTRA_AST", snapshot.ast);
        outState.putCharSequence("EXTRA_BILIRUBIN", snapshot.bilirubin);
        outState.putCharSequence("EXTRA_BUN", snapshot.bun);
        outState.putInt("EXTRA_BOLUS_INJECTION_SITE", snapshot.bolusInjectionSite);
        outState.putInt("EXTRA_BASAL_INJECTION_SITE", snapshot.basalInjectionSite);
        outState.putInt("EXTRA_FINGER_TEST_SITE", snapshot.fingerTestSite);
        outState.putLong("EXTRA_FLAGS", snapshot.flags);
        outState.putBoolean("EXTRA_IS_SENSOR", snapshot.isSensor);
        outState.putBoolean("EXTRA_IS_ESTIMATED", snapshot.isEstimated);
        // extrasCleared is saved as true, so onCreate after recreation ignores the launching
        // intent's extras.
        outState.putBoolean("extrasCleared", true);
    }

    /**
     * Fills glucose from a reading taken within 300000 ms (5 minutes) of now, only when the field
     * is empty, and highlights it. When no entry is loaded, the reading's entry id is adopted, and
     * that entry is loaded when the id is above -1.
     */
    @Override
    public final void onGlucoseReceived(long id, long timestamp, float value, String source) {
        if (value != 0.0F && Math.abs(System.currentTimeMillis() - timestamp) <= 300000L
                && glucoseEdit.getText().toString().isEmpty()) {
            glucoseEdit.setText(AppUtils.formatDisplayValue(value));
            glucoseInput.highlightInput(2131099669, 2131099670, 3);
            if (this.entryId == -1L) {
                this.entryId = id;
                if (id > -1L) {
                    currentEntry = dbHelper.getEntryById(id);
                    fillFromEntry();
                }
            }
        }
    }

    /**
     * Takes a bolus or basal from a device when either is non-zero and the reading is within
     * 600000 ms of now; the reading's entry is adopted as in onGlucoseReceived.
     */
    public final void onMeasurementReceived(long id, long timestamp, float bolus, float basal, String comment) {
        String text = comment;
        if ((bolus != 0.0F || basal != 0.0F) && Math.abs(System.currentTimeMillis() - timestamp) <= 600000L) {
            if (this.entryId == -1L) {
                this.entryId = id;
                if (id > -1L) {
                    currentEntry = dbHelper.getEntryById(id);
                    fillFromEntry();
                }
            }
            String message;
            EditText target;
            if (bolus != 0.0F) {
                // A value of -1 sets the flag and message without changing the typed amount.
                if (bolus != -1.0F) {
                    this.bolusEdit.setText(AppUtils.formatFloat(bolus, true, 1));
                }
                long flags = this.entryFlags;
                // Bit 2 marks the bolus as device-sourced, so completeSave does not notify bolus
                // devices about it.
                this.entryFlags = flags | 2L;
                message = getString(2131886387);
                insulinInput.highlightInput(2131099672, 2131099667, 3);
                target = this.bolusEdit;
            } else {
                message = "";
                target = null;
            }
            // When both doses arrive, the basal message and field replace the bolus ones for the
            // snackbar.
            if (basal != 0.0F) {
                if (basal != -1.0F) {
                    basalEdit.setText(AppUtils.formatFloat(basal, true, 1));
                }
                long flags = this.entryFlags;
                this.entryFlags = flags | 4L;
                message = getString(2131886354);
                basalInput.highlightInput(2131099672, 2131099667, 3);
                target = basalEdit;
            }
            // The snackbar's OK action is given the field filled last.
            Snackbar.make(rootLayout, message, -2).setAction(android.R.string.ok, new ClickDispatcher(17, this, target)).show();
            LogEntry entry = currentEntry;
            // The entry time moves to the reading's time for a new entry, or when the loaded entry
            // is within 10 minutes of the reading.
            if (entry == null || Math.abs(entry.timestamp - timestamp) < 600000L) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestamp);
                dateInput.setTime(calendar);
                timeInput.setTime(calendar);
            }
            String notes = notesEdit.getText().toString();
            // The device comment is added to the notes unless they contain "°C" or the comment is
            // blank. Notes "a" and comment "b" give "a\nb", and blank notes take the comment
            // alone.
            if (!notes.contains("\u00b0C") && comment != null && !comment.trim().isEmpty()) {
                notesEdit.setText(notes.trim().isEmpty() ? text : StringUtils.concat(notes, "\n", comment));
            }
        }
    }
}
