/*
 * Lets the user pick one of three report types and a set of attachments, keeps those choices in
 * the private preferences file "SendByEmailActivity", and emails the generated files. onCreate
 * binds the views and listeners, onResume restores the choices and recomputes visibility, and
 * onPause saves them again, so onCreate must run before the other two because they dereference the
 * bound views. The email menu item calls generateReport, which sets output paths under the temp
 * directory, shows a progress dialog and starts a ReportGenerator thread with this activity.
 * sendEmail takes an array of file paths and builds a multi-attachment send intent from the
 * activated buttons. The view fields are public, and the activity instance is handed to the
 * listener, callback and generator objects.
 */
package com.garrotix.activities;

import runnables.ReportGenerator;

import app.ui2.AdsManager;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.core.content.FileProvider;

import app.callback.CallbackDispatcher;
import app.html.PdfReport;
import app.insulin.PreferenceHelper;
import com.garrotix.activities.BaseActivity;
import app.listeners.DispatchingCallback;
import app.listeners.SendByEmailCheckListener;
import app.listeners.SendByEmailClickListener;
import app.sync.ReportUtils;

import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.ImageButton;
import com.garrotix.fragments.TimeSpanSelectionView;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The date pattern below is built without an explicit Locale, so month abbreviations follow the
 * device's default locale.
 */
@SuppressLint("SimpleDateFormat")
public class SendByEmailActivity extends BaseActivity {

    /**
     * Gives day, abbreviated month and four-digit year; sendEmail appends it to the subject after
     * " - ".
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    /**
     * Set from the SDK level in onCreate, then narrowed in onResume so it is also false while the
     * third report type is active; setVisibleIfEnabled hides every image button while it is false.
     */
    public boolean isFeatureEnabled = false;
    public ViewGroup mainContainer;
    public ViewGroup sideContainer;
    public View footerView;

    /**
     * The three report-type buttons share one radio group; onPause stores the active one in
     * REPORT_TYPE as 0, 1 or 2.
     */
    public ChoiceButton defaultReportButton;
    public ChoiceButton secondReportButton;
    public ChoiceButton thirdReportButton;

    public ViewGroup optionsContainer;
    public ChoiceButton chartsButton;
    public ImageButton chartsImageButton;
    public TimeSpanSelectionView categoryTimeSpan;
    public CheckBox categoryCheckBox;
    public TimeSpanSelectionView categoryOverlayTimeSpan;
    public CheckBox categoryOverlayCheckBox;
    public TimeSpanSelectionView glucoseOverlayTimeSpan;
    public CheckBox glucoseOverlayCheckBox;
    public TimeSpanSelectionView metabolicOverlayTimeSpan;
    public CheckBox metabolicOverlayCheckBox;
    public TimeSpanSelectionView insulinOverlayAvgTimeSpan;
    public CheckBox insulinOverlayAvgCheckBox;
    public TimeSpanSelectionView carbInsulinAvgTimeSpan;
    public CheckBox carbInsulinAvgCheckBox;
    public TimeSpanSelectionView mealAvgTimeSpan;
    public CheckBox mealAvgCheckBox;
    public TimeSpanSelectionView weightHistoryTimeSpan;
    public CheckBox weightHistoryCheckBox;
    public TimeSpanSelectionView pulsePressureHistoryTimeSpan;
    public CheckBox pulsePressureHistoryCheckBox;
    public TimeSpanSelectionView glucoseHistoryTimeSpan;
    public CheckBox glucoseHistoryCheckBox;
    public CheckBox hba1cHistoryCheckBox;
    public CheckBox cholesterolHistoryCheckBox;
    public CheckBox injectionSitesCheckBox;
    public ChoiceButton logButton;
    public ImageButton logImageButton;
    public TimeSpanSelectionView logTimeSpan;
    public ChoiceButton logCompactButton;
    public ImageButton logCompactImageButton;
    public TimeSpanSelectionView logCompactTimeSpan;
    public ChoiceButton categoryHtmlButton;
    public ImageButton categoryHtmlImageButton;
    public TimeSpanSelectionView categoryHtmlTimeSpan;

    /**
     * Every path field stays null until generateReport builds it from basePath.
     */
    public String mealDailyTotalsPath;
    public String insulinOverlayAveragesPath;
    /**
     * Copied from PreferenceHelper.tempDir on each generateReport call; the other paths are this
     * value plus a fixed file name.
     */
    public String basePath;
    public String reportPath;
    public String logBookPath;
    public String logBookCompactPath;
    public String distributionByDaysReportPath;
    public String distributionByCategoryReportPath;
    public String glucoseOverlayPath;
    public String mealAveragesPath;
    public String carbInsulinAveragesPath;
    public String glucoseHistoryPath;
    public String categoryDistributionPath;
    public String weightHistoryPath;
    public String pulseBloodPressureHistoryPath;
    public String hba1cHistoryPath;
    public String injectionSitesPath;

    /**
     * Created and shown by generateReport just before the report thread starts.
     */
    public ProgressDialog progressDialog;
    public ChoiceButton patternsButton;
    public ImageButton patternsImageButton;
    public ChoiceButton agpButton;
    public ImageButton agpImageButton;
    public String patternsReportPath;
    public String agpReportPath;

    @Override
    public final void onPause() {
        super.onPause();

        // Preferences file "SendByEmailActivity". The same file and
        // keys are read in onResume, onCreate and sendEmail.
        SharedPreferences.Editor prefsEdit = getSharedPreferences("SendByEmailActivity", Context.MODE_PRIVATE).edit();
        // Encodes the radio group as 0 for the default button, 1 for the second and 2 otherwise,
        // so if no button is active the value saved is 2.
        prefsEdit.putInt("REPORT_TYPE", defaultReportButton.isActivated() ? 0 : (secondReportButton.isActivated() ? 1 : 2));
        prefsEdit.putBoolean("AttachCharts", chartsButton.isActivated());
        prefsEdit.putBoolean("AttachCategory", categoryCheckBox.isChecked());
        prefsEdit.putBoolean("AttachGlucoseOverlay", glucoseOverlayCheckBox.isChecked());
        prefsEdit.putBoolean("AttachMetabolicOverlay", metabolicOverlayCheckBox.isChecked());
        prefsEdit.putBoolean("AttachCategoryOverlay", categoryOverlayCheckBox.isChecked());
        prefsEdit.putBoolean("AttachCarbInsulinAvg", carbInsulinAvgCheckBox.isChecked());
        prefsEdit.putBoolean("AttachMealAvg", mealAvgCheckBox.isChecked());
        prefsEdit.putBoolean("AttachInsulinOverlayAvg", insulinOverlayAvgCheckBox.isChecked());
        prefsEdit.putBoolean("AttachGlucoseHistory", glucoseHistoryCheckBox.isChecked());
        prefsEdit.putBoolean("AttachWeightHistory", weightHistoryCheckBox.isChecked());
        prefsEdit.putBoolean("AttachPulsePressureHistory", pulsePressureHistoryCheckBox.isChecked());
        prefsEdit.putBoolean("AttachHbA1cHistory", hba1cHistoryCheckBox.isChecked());
        prefsEdit.putBoolean("AttachInjectionSites", injectionSitesCheckBox.isChecked());
        prefsEdit.putBoolean("AttachCholesterolHistory", cholesterolHistoryCheckBox.isChecked());
        prefsEdit.putBoolean("AttachLog", logButton.isActivated());
        prefsEdit.putBoolean("AttachLogCompact", logCompactButton.isActivated());
        prefsEdit.putBoolean("AttachCategoryHtml", categoryHtmlButton.isActivated());
        prefsEdit.putBoolean("AttachPatterns", patternsButton.isActivated());
        prefsEdit.putBoolean("AttachAGP", agpButton.isActivated());
        // apply() writes the file asynchronously, so onPause returns without waiting for disk.
        prefsEdit.apply();
    }

    @Override
    public final void onResume() {
        // The root layout is set before super.onResume() runs.
        setRootLayout(R.id.mainContainerScrollView);
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("SendByEmailActivity", Context.MODE_PRIVATE);

        // A missing key defaults to true, so on first launch charts are attached.
        chartsButton.setChecked(prefs.getBoolean("AttachCharts", true));
        // This uses isFeatureEnabled as it stands before it is recomputed further down, that is
        // the onCreate value or the one left by the previous onResume.
        setVisibleIfEnabled(chartsImageButton, chartsButton.isActivated());

        // With a pending upload, the fallback report type, used when REPORT_TYPE was never saved,
        // is 2 instead of 0.
        boolean hasPendingUpload = PreferenceHelper.hasPendingUpload(this);
        int defaultReportId = hasPendingUpload ? 2 : 0;

        // Lock state is refreshed on every resume for the three buttons listed plus the default
        // report button; the second report button is not passed here.
        UiHelper.updateLockState(this, defaultReportButton);
        UiHelper.updateLockState(this, thirdReportButton);
        UiHelper.updateLockState(this, patternsButton);
        UiHelper.updateLockState(this, agpButton);

        // A pending upload with no interstitial ready forces the second button on and ignores the
        // saved choice; the other two buttons keep whatever state they already had.
        if (hasPendingUpload && !AdsManager.interstitialReady) {
            secondReportButton.setActivated(true);
        } else {
            // All three read the same key, so exactly one button is activated when the stored
            // value is 0, 1 or 2. For example, a stored 1 turns off the default and third buttons
            // and turns on the second.
            defaultReportButton.setActivated(prefs.getInt("REPORT_TYPE", defaultReportId) == 0);
            thirdReportButton.setActivated(prefs.getInt("REPORT_TYPE", defaultReportId) == 2);
            secondReportButton.setActivated(prefs.getInt("REPORT_TYPE", defaultReportId) == 1);
        }

        // Every attachment checkbox defaults to checked when its key is missing.
        categoryCheckBox.setChecked(prefs.getBoolean("AttachCategory", true));
        // Each time span restores its own state from the same preferences, under the key it was
        // given in onCreate.
        categoryTimeSpan.restore(prefs);
        glucoseOverlayCheckBox.setChecked(prefs.getBoolean("AttachGlucoseOverlay", true));
        glucoseOverlayTimeSpan.restore(prefs);
        metabolicOverlayCheckBox.setChecked(prefs.getBoolean("AttachMetabolicOverlay", true));
        metabolicOverlayTimeSpan.restore(prefs);
        categoryOverlayCheckBox.setChecked(prefs.getBoolean("AttachCategoryOverlay", true));
        categoryOverlayTimeSpan.restore(prefs);
        carbInsulinAvgCheckBox.setChecked(prefs.getBoolean("AttachCarbInsulinAvg", true));
        carbInsulinAvgTimeSpan.restore(prefs);
        mealAvgCheckBox.setChecked(prefs.getBoolean("AttachMealAvg", true));
        mealAvgTimeSpan.restore(prefs);
        insulinOverlayAvgCheckBox.setChecked(prefs.getBoolean("AttachInsulinOverlayAvg", true));
        insulinOverlayAvgTimeSpan.restore(prefs);
        glucoseHistoryCheckBox.setChecked(prefs.getBoolean("AttachGlucoseHistory", true));
        glucoseHistoryTimeSpan.restore(prefs);
        weightHistoryCheckBox.setChecked(prefs.getBoolean("AttachWeightHistory", true));
        weightHistoryTimeSpan.restore(prefs);
        pulsePressureHistoryCheckBox.setChecked(prefs.getBoolean("AttachPulsePressureHistory", true));
        pulsePressureHistoryTimeSpan.restore(prefs);

        hba1cHistoryCheckBox.setChecked(prefs.getBoolean("AttachHbA1cHistory", true));
        injectionSitesCheckBox.setChecked(prefs.getBoolean("AttachInjectionSites", true));
        cholesterolHistoryCheckBox.setChecked(prefs.getBoolean("AttachCholesterolHistory", true));

        // Recomputed after the report type is restored: with the third type active, or below
        // KitKat, the image buttons set visible below stay hidden.
        isFeatureEnabled = !thirdReportButton.isActivated() && AppUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT);
        logButton.setChecked(prefs.getBoolean("AttachLog", true));
        logTimeSpan.restore(prefs);
        setVisibleIfEnabled(logImageButton, logButton.isActivated());
        logCompactButton.setChecked(prefs.getBoolean("AttachLogCompact", true));
        logCompactTimeSpan.restore(prefs);
        setVisibleIfEnabled(logCompactImageButton, logCompactButton.isActivated());
        categoryHtmlButton.setChecked(prefs.getBoolean("AttachCategoryHtml", true));
        categoryHtmlTimeSpan.restore(prefs);
        setVisibleIfEnabled(categoryHtmlImageButton, categoryHtmlButton.isActivated());
        patternsButton.setChecked(prefs.getBoolean("AttachPatterns", true));
        setVisibleIfEnabled(patternsImageButton, patternsButton.isActivated());
        agpButton.setChecked(prefs.getBoolean("AttachAGP", true));
        setVisibleIfEnabled(agpImageButton, agpButton.isActivated());

        // Runs after all checkboxes are restored, so the chart sub-options reflect the restored
        // charts button and checkbox states.
        updateDependentViews();

        // update fonts
        UiHelper.applyTextScale(sideContainer, PreferenceHelper.getFontScale());
    }

    /**
     * The charts button is the master switch. Each chart checkbox is shown only while charts are
     * active, and each time span's content is shown only when charts are active and its own
     * checkbox is checked. HbA1c, cholesterol and injection sites have checkboxes but no time
     * span.
     */
    public final void updateDependentViews() {
        categoryCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        categoryTimeSpan.setContentVisible(chartsButton.isActivated() && categoryCheckBox.isChecked(), false);
        glucoseOverlayCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        glucoseOverlayTimeSpan.setContentVisible(chartsButton.isActivated() && glucoseOverlayCheckBox.isChecked(), false);
        metabolicOverlayCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        metabolicOverlayTimeSpan.setContentVisible(chartsButton.isActivated() && metabolicOverlayCheckBox.isChecked(), false);
        categoryOverlayCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        categoryOverlayTimeSpan.setContentVisible(chartsButton.isActivated() && categoryOverlayCheckBox.isChecked(), false);
        insulinOverlayAvgCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        insulinOverlayAvgTimeSpan.setContentVisible(chartsButton.isActivated() && insulinOverlayAvgCheckBox.isChecked(), false);
        carbInsulinAvgCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        carbInsulinAvgTimeSpan.setContentVisible(chartsButton.isActivated() && carbInsulinAvgCheckBox.isChecked(), false);
        mealAvgCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        mealAvgTimeSpan.setContentVisible(chartsButton.isActivated() && mealAvgCheckBox.isChecked(), false);
        weightHistoryCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        weightHistoryTimeSpan.setContentVisible(chartsButton.isActivated() && weightHistoryCheckBox.isChecked(), false);
        pulsePressureHistoryCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        pulsePressureHistoryTimeSpan.setContentVisible(chartsButton.isActivated() && pulsePressureHistoryCheckBox.isChecked(), false);
        glucoseHistoryCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        glucoseHistoryTimeSpan.setContentVisible(chartsButton.isActivated() && glucoseHistoryCheckBox.isChecked(), false);
        hba1cHistoryCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        cholesterolHistoryCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
        injectionSitesCheckBox.setVisibility(chartsButton.isActivated() ? View.VISIBLE : View.GONE);
    }

    /**
     * Both conditions must hold. With isFeatureEnabled false the view is GONE whatever enabled
     * says, and with enabled false it is GONE even on a supported SDK.
     */
    public final void setVisibleIfEnabled(View v, boolean enabled) {
        v.setVisibility(isFeatureEnabled && enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Only delegates to the base class; the screen's choices come back from preferences in
     * onResume, not from the bundle.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final String getScreenName() {
        // Returns the same string used as the preferences file name.
        return "SendByEmailActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(2131886409));

        setContentLayout(2131493131);
        showHomeButton = true;

        // Only the SDK check is applied here; onResume later also considers the active report
        // type.
        isFeatureEnabled = AppUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT);

        sideContainer = findViewById(R.id.containerSide);
        fitContentInMiddle(findViewById(R.id.mainContainer));
        fitContentInMiddle(findViewById(R.id.leftPanel));
        fitContentInMiddle(findViewById(R.id.rightPanel));
        // The assignment inside the call keeps mainContainer, which setAllAttachments animates.
        fitContentInMiddle(mainContainer = findViewById(R.id.mainContainertable));

        // report type
        SendByEmailClickListener reportTypeClickListener = new SendByEmailClickListener(this, 5);
        defaultReportButton = findViewById(R.id.report_type_button_0);
        secondReportButton = findViewById(R.id.report_type_button_1);
        thirdReportButton = findViewById(R.id.report_type_button_2);
        // Each of the three buttons receives a group array with the same three members in the same
        // order.
        defaultReportButton.setRadioGroup(new ChoiceButton[]{
                defaultReportButton,
                secondReportButton,
                thirdReportButton,
        });
        secondReportButton.setRadioGroup(new ChoiceButton[]{
                defaultReportButton,
                secondReportButton,
                thirdReportButton,
        });
        thirdReportButton.setRadioGroup(new ChoiceButton[]{
                defaultReportButton,
                secondReportButton,
                thirdReportButton,
        });
        defaultReportButton.setOnClickListener(reportTypeClickListener);
        secondReportButton.setOnClickListener(reportTypeClickListener);
        thirdReportButton.setOnClickListener(reportTypeClickListener);

        // These two listeners get codes 12 and 13, which no other click listener in this class
        // uses.
        findViewById(R.id.ad_report_container).setOnClickListener(new SendByEmailClickListener(this, 12));

        footerView = findViewById(R.id.footerView);
        footerView.setOnClickListener(new SendByEmailClickListener(this, 13));

        // options
        optionsContainer = findViewById(R.id.table);
        chartsButton = findViewById(R.id.button_charts);
        chartsButton.setText(getString(2131886842));
        chartsImageButton = findViewById(R.id.image_charts);

        categoryCheckBox = findViewById(R.id.checkBox_category);
        categoryTimeSpan = findViewById(R.id.category_span);
        // Each time span is given the same key string as its checkbox's preference, which onResume
        // later uses to restore it.
        categoryTimeSpan.setup("AttachCategory", true);

        glucoseOverlayCheckBox = findViewById(R.id.checkBox_glucose_overlay);
        glucoseOverlayTimeSpan = findViewById(R.id.glucose_overlay_span);
        glucoseOverlayTimeSpan.setup("AttachGlucoseOverlay", true);

        metabolicOverlayCheckBox = findViewById(R.id.checkBox_metabolic_overlay);
        metabolicOverlayTimeSpan = findViewById(R.id.metabolic_overlay_span);
        metabolicOverlayTimeSpan.setup("AttachMetabolicOverlay", false);

        categoryOverlayCheckBox = findViewById(R.id.checkBox_category_overlay);
        categoryOverlayTimeSpan = findViewById(R.id.category_overlay_span);
        categoryOverlayTimeSpan.setup("AttachCategoryOverlay", true);

        carbInsulinAvgCheckBox = findViewById(R.id.checkBox_carbs_insulin_avg);
        carbInsulinAvgTimeSpan = findViewById(R.id.carbs_insulin_avg_span);
        carbInsulinAvgTimeSpan.setup("AttachCarbInsulinAvg", true);

        insulinOverlayAvgCheckBox = findViewById(R.id.checkBox_insulin_overlay_avg);
        insulinOverlayAvgTimeSpan = findViewById(R.id.insulin_overlay_avg_span);
        insulinOverlayAvgTimeSpan.setup("AttachInsulinOverlayAvg", true);

        mealAvgCheckBox = findViewById(R.id.checkBox_meal_avg);
        mealAvgTimeSpan = findViewById(R.id.meal_avg_span);
        mealAvgTimeSpan.setup("AttachMealAvg", true);

        glucoseHistoryCheckBox = findViewById(R.id.checkBox_glucose_history);
        glucoseHistoryTimeSpan = findViewById(R.id.glucose_history_span);
        glucoseHistoryTimeSpan.setup("AttachGlucoseHistory", false);

        weightHistoryCheckBox = findViewById(R.id.checkBox_weight_history);
        weightHistoryTimeSpan = findViewById(R.id.weight_history_span);
        weightHistoryTimeSpan.setup("AttachWeightHistory", true);

        pulsePressureHistoryCheckBox = findViewById(R.id.checkBox_pulse_pressure_history);
        pulsePressureHistoryTimeSpan = findViewById(R.id.pulse_pressure_history_span);
        pulsePressureHistoryTimeSpan.setup("AttachPulsePressureHistory", true);

        hba1cHistoryCheckBox = findViewById(R.id.checkBox_hba1c_history);
        injectionSitesCheckBox = findViewById(R.id.checkBox_injection_sites);
        cholesterolHistoryCheckBox = findViewById(R.id.checkBox_cholesterol_history);

        logTimeSpan = findViewById(R.id.log_span);
        logImageButton = findViewById(R.id.image_log);
        logTimeSpan.setup("AttachLog", false);

        logButton = findViewById(R.id.button_log);
        // The log button is activated from preferences here, then set again through setChecked in
        // onResume.
        SharedPreferences prefsOnCreate = getSharedPreferences("SendByEmailActivity", Context.MODE_PRIVATE);
        logButton.setActivated(prefsOnCreate.getBoolean("AttachLog", true));

        logCompactTimeSpan = findViewById(R.id.log_compact_span);
        logCompactImageButton = findViewById(R.id.image_log_compact);
        logCompactTimeSpan.setup("AttachLogCompact", false);

        logCompactButton = findViewById(R.id.button_log_compact);
        logCompactButton.setText(getString(2131886849));

        patternsImageButton = findViewById(R.id.image_patterns);
        patternsButton = findViewById(R.id.button_patterns);
        patternsButton.setText(getString(2131886840));

        agpImageButton = findViewById(R.id.image_agp);
        agpButton = findViewById(R.id.button_agp);
        agpButton.setText(getString(2131886829));

        categoryHtmlTimeSpan = findViewById(R.id.category_html_span);
        categoryHtmlImageButton = findViewById(R.id.image_category);
        categoryHtmlTimeSpan.setup("AttachCategoryHtml", false);

        categoryHtmlButton = findViewById(R.id.button_category_html);
        categoryHtmlButton.setText(getString(2131886762));

        // Called last because it dereferences every button and checkbox bound above; a null field
        // would fail here.
        setListeners();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the menu resource before the base class adds its own items.
        inflater.inflate(2131623938, menu);

        return super.onCreateOptionsMenu(menu);
    }

    // Handle main menu item selection
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // The base class gets first chance at the item; if it handles it, nothing else runs.
        if (super.onOptionsItemSelected(item)) {
           return true;
        }

        switch (item.getItemId()) {
            // The email item starts generation with report type 1 and no source view; the method
            // still returns false afterwards.
            case R.id.button_email:
                generateReport(1, null);
                break;
        }

        return false;
    }

    /**
     * Sends the generated files. The paths array is read at fixed slots, in the order the report
     * generator passes them: 0 charts, 5 log, 14 compact log, 8 category HTML, 16 patterns, 17
     * AGP. A slot is read only when its button is activated. Attachments follow the order of the
     * checks below, not the slot order.
     */
    public final void sendEmail(String[] paths) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        // Grants read access on the content URIs so the chosen app can open the FileProvider
        // attachments.
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("text/html");

        String title = getString(2131886855);
        ArrayList<Uri> attachments = new ArrayList<>();

        if (chartsButton.isActivated()) {
            // Each activated button adds one URI, so with all six activated the list holds six
            // entries, charts first and AGP last.
            attachments.add(getFileUri(paths[0]));
        }

        if (logButton.isActivated()) {
            attachments.add(getFileUri(paths[5]));
        }

        if (logCompactButton.isActivated()) {
            attachments.add(getFileUri(paths[14]));
        }

        if (categoryHtmlButton.isActivated()) {
            attachments.add(getFileUri(paths[8]));
        }

        if (patternsButton.isActivated()) {
            attachments.add(getFileUri(paths[16]));
        }

        if (agpButton.isActivated()) {
            attachments.add(getFileUri(paths[17]));
        }

        // add summary text
        StringBuilder summary = ReportUtils.buildSummaryHtml(this, 2131820570, false, false);

        // open email app
        SharedPreferences prefs = getSharedPreferences("SendByEmailActivity", Context.MODE_PRIVATE);
        // With no saved address the recipient array holds one empty string, not an empty array;
        // the CC field works the same way.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{prefs.getString("EMAIL_TO", "")});
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{prefs.getString("EMAIL_CC", "")});
        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, attachments);
        // The subject is the saved EMAIL_SUBJECT or a string resource, then " - " and today's date
        // formatted by dateFormat.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                prefs.getString("EMAIL_SUBJECT", getString(2131886853)) + " - " + dateFormat.format(new Date()));

        // On Android N and later the StrictMode method is looked up by reflection because it is
        // not public SDK API; any exception is printed and sending carries on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Newlines are turned into <br/> before the HTML is converted to styled text, since HTML
        // rendering ignores raw line breaks.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, UiHelper.toSpanned(summary.toString().replaceAll("\n", "<br/>")));

        // A chooser is always shown, so the user picks the app instead of a default handler being
        // used.
        startActivity(Intent.createChooser(emailIntent, title));

    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
     * paths configured for the provider.
     */
    public final Uri getFileUri(String path) {
        File file = new File(path);

        // The authority is the package name plus ".provider" and must match the provider declared
        // in the manifest.
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
    }

    /**
     * Each click listener receives a different int code, and so does each check listener. The
     * HbA1c, cholesterol and injection-site checkboxes get no listener. Called from onCreate and
     * again at the end of setAllAttachments.
     */
    public final void setListeners() {
        chartsButton.setOnClickListener(new SendByEmailClickListener(this, 14));
        categoryCheckBox.setOnCheckedChangeListener(new SendByEmailCheckListener(this, 5));
        glucoseOverlayCheckBox.setOnCheckedChangeListener(new SendByEmailCheckListener(this, 6));
        metabolicOverlayCheckBox.setOnCheckedChangeListener(new SendByEmailCheckListener(this, 7));
        categoryOverlayCheckBox.setOnCheckedChangeListener(new SendByEmailCheckListener(this, 8));

        insulinOverlayAvgCheckBox.setOnCheckedChangeListener(new SendByEmailCheckListener(this, 9));
        carbInsulinAvgCheckBox.setOnCheckedChangeListener(new SendByEmailCheckListener(this, 0));
        mealAvgCheckBox.setOnCheckedChangeListener(new SendByEmailCheckListener(this, 1));
        weightHistoryCheckBox.setOnCheckedChangeListener(new SendByEmailCheckListener(this, 2));
        glucoseHistoryCheckBox.setOnCheckedChangeListener(new SendByEmailCheckListener(this, 3));
        pulsePressureHistoryCheckBox.setOnCheckedChangeListener(new SendByEmailCheckListener(this, 4));

        logButton.setOnClickListener(new SendByEmailClickListener(this, 0));
        logCompactButton.setOnClickListener(new SendByEmailClickListener(this, 1));
        categoryHtmlButton.setOnClickListener(new SendByEmailClickListener(this, 2));

        logImageButton.setOnClickListener(new SendByEmailClickListener(this, 3));
        logCompactImageButton.setOnClickListener(new SendByEmailClickListener(this, 4));
        categoryHtmlImageButton.setOnClickListener(new SendByEmailClickListener(this, 6));
        chartsImageButton.setOnClickListener(new SendByEmailClickListener(this, 7));

        patternsButton.setOnClickListener(new SendByEmailClickListener(this, 8));
        patternsImageButton.setOnClickListener(new SendByEmailClickListener(this, 9));

        agpButton.setOnClickListener(new SendByEmailClickListener(this, 10));
        agpImageButton.setOnClickListener(new SendByEmailClickListener(this, 11));
    }

    public final void generateReport(int reportType, View view) {
        // Both callbacks go into static fields of PdfReport, so each call replaces the activity
        // set there by any earlier call.
        PdfReport.activityHolder = new DispatchingCallback(this, 26);
        PdfReport.activityRef = new CallbackDispatcher(this, 26);
        // Orientation is locked before the paths are built and the background thread starts.
        UiHelper.lockOrientation(this);
        basePath = PreferenceHelper.tempDir;
        // Names are appended with no extension; for a temp directory "/t" this gives "/t/Report".
        reportPath = basePath + "/Report";
        logBookPath = basePath + "/LogBook";
        logBookCompactPath = basePath + "/LogBookCompact";
        distributionByDaysReportPath = basePath + "/distributionByDaysReport";
        distributionByCategoryReportPath = basePath + "/DistributionByCategoryReport";
        glucoseOverlayPath = basePath + "/GlucoseOverlay";
        mealAveragesPath = basePath + "/MealAverages";
        carbInsulinAveragesPath = basePath + "/CarbInsulinAverages";
        glucoseHistoryPath = basePath + "/GlucoseHistory";
        categoryDistributionPath = basePath + "/CategoryDistribution";
        weightHistoryPath = basePath + "/WeightHistory";
        pulseBloodPressureHistoryPath = basePath + "/Pulse&BloodPressureHistory";
        hba1cHistoryPath = basePath + "/HbA1cHistory";
        injectionSitesPath = basePath + "/InjectionSites";
        mealDailyTotalsPath = basePath + "/MealDailyTotals";
        insulinOverlayAveragesPath = basePath + "/InsulinOverlayAverages";
        patternsReportPath = basePath + "/PatternsReport";
        agpReportPath = basePath + "/AGPReport";

        // The dialog is indeterminate and is shown before the thread starts, so it is up while
        // generation runs.
        progressDialog = ProgressDialog.show(this, getResources().getString(2131887721),
                getResources().getString(2131887720), true);
        progressDialog.show();

        // The thread gets this activity, the source view (null when started from the menu) and the
        // report type.
        new Thread(new ReportGenerator(this, view, reportType)).start();
    }

    /**
     * Turns every attachment on or off at once. Checkbox and button listeners are detached first
     * so that setting states in code does not trigger each view's own handler, and setListeners
     * reattaches them at the end. The image buttons keep their listeners throughout.
     */
    public static void setAllAttachments(SendByEmailActivity activity, boolean checked) {
        // The layout-change animation is started on mainContainer before any visibility changes
        // below.
        UiHelper.animateLayoutChange(activity.mainContainer, null);

        // remove listeners
        activity.categoryCheckBox.setOnCheckedChangeListener(null);
        activity.glucoseOverlayCheckBox.setOnCheckedChangeListener(null);
        activity.metabolicOverlayCheckBox.setOnCheckedChangeListener(null);
        activity.glucoseHistoryCheckBox.setOnCheckedChangeListener(null);
        activity.categoryOverlayCheckBox.setOnCheckedChangeListener(null);

        activity.insulinOverlayAvgCheckBox.setOnCheckedChangeListener(null);
        activity.carbInsulinAvgCheckBox.setOnCheckedChangeListener(null);
        activity.mealAvgCheckBox.setOnCheckedChangeListener(null);
        activity.weightHistoryCheckBox.setOnCheckedChangeListener(null);
        activity.pulsePressureHistoryCheckBox.setOnCheckedChangeListener(null);
        activity.glucoseHistoryCheckBox.setOnCheckedChangeListener(null);

        activity.logButton.setOnClickListener(null);
        activity.logCompactButton.setOnClickListener(null);
        activity.categoryHtmlButton.setOnClickListener(null);
        activity.chartsButton.setOnClickListener(null);
        activity.patternsButton.setOnClickListener(null);
        activity.agpButton.setOnClickListener(null);

        // Time span content here follows the checked argument directly, not the combined condition
        // that updateDependentViews uses.
        activity.categoryTimeSpan.setContentVisible(checked, false);
        activity.glucoseOverlayTimeSpan.setContentVisible(checked, false);
        activity.metabolicOverlayTimeSpan.setContentVisible(checked, false);
        activity.categoryOverlayTimeSpan.setContentVisible(checked, false);
        activity.insulinOverlayAvgTimeSpan.setContentVisible(checked, false);
        activity.carbInsulinAvgTimeSpan.setContentVisible(checked, false);
        activity.logTimeSpan.setContentVisible(checked, false);
        activity.logCompactTimeSpan.setContentVisible(checked, false);
        activity.categoryHtmlTimeSpan.setContentVisible(checked, false);
        activity.mealAvgTimeSpan.setContentVisible(checked, false);
        activity.weightHistoryTimeSpan.setContentVisible(checked, false);
        activity.pulsePressureHistoryTimeSpan.setContentVisible(checked, false);
        activity.glucoseHistoryTimeSpan.setContentVisible(checked, false);

        // update checkboxes
        activity.categoryCheckBox.setChecked(checked);
        // Each checkbox becomes visible only when checked is true, so setAllAttachments(activity,
        // false) both clears and hides all of them.
        activity.categoryCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.glucoseOverlayCheckBox.setChecked(checked);
        activity.glucoseOverlayCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.metabolicOverlayCheckBox.setChecked(checked);
        activity.metabolicOverlayCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);

        activity.glucoseHistoryCheckBox.setChecked(checked);
        activity.glucoseHistoryCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.categoryOverlayCheckBox.setChecked(checked);
        activity.categoryOverlayCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.carbInsulinAvgCheckBox.setChecked(checked);
        activity.carbInsulinAvgCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.weightHistoryCheckBox.setChecked(checked);
        activity.weightHistoryCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.pulsePressureHistoryCheckBox.setChecked(checked);
        activity.pulsePressureHistoryCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.hba1cHistoryCheckBox.setChecked(checked);
        activity.hba1cHistoryCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.cholesterolHistoryCheckBox.setChecked(checked);
        activity.cholesterolHistoryCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.injectionSitesCheckBox.setChecked(checked);
        activity.injectionSitesCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.mealAvgCheckBox.setChecked(checked);
        activity.mealAvgCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
        activity.insulinOverlayAvgCheckBox.setChecked(checked);
        activity.insulinOverlayAvgCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);

        // update radio buttons
        activity.logButton.setActivated(checked);
        // The image buttons still pass through setVisibleIfEnabled, so they stay hidden while
        // isFeatureEnabled is false even when checked is true.
        activity.setVisibleIfEnabled(activity.logImageButton, checked);
        activity.logCompactButton.setChecked(checked);
        activity.setVisibleIfEnabled(activity.logCompactImageButton, checked);
        activity.categoryHtmlButton.setChecked(checked);
        activity.setVisibleIfEnabled(activity.categoryHtmlImageButton, checked);
        activity.chartsButton.setChecked(checked);
        activity.setVisibleIfEnabled(activity.chartsImageButton, checked);

        // With a pending upload, the patterns and AGP buttons and their image buttons are left as
        // they were.
        if (!PreferenceHelper.hasPendingUpload(activity)) {
            activity.patternsButton.setChecked(checked);
            activity.setVisibleIfEnabled(activity.patternsImageButton, checked);
        }

        if (!PreferenceHelper.hasPendingUpload(activity)) {
            activity.agpButton.setChecked(checked);
            activity.setVisibleIfEnabled(activity.agpImageButton, checked);
        }

        // Reattaches the listeners removed at the start, now that every state has been set.
        activity.setListeners();
    }

}
