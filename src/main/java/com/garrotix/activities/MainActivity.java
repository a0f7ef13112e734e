/*
 * Home dashboard activity. onCreate finds and wires the dashboard views. onResume checks runtime
 * permissions, handles notification launches and upgrade dialogs, acquires the EntryStore and
 * StatsEngine instances, and queues the refresh work. Sync callbacks and wearable messages are
 * moved onto the UI thread through MainActivityTask codes. loadData moves its computed stats and
 * alert to the UI thread with runOnUiThread. Shared state includes currentDialog and pendingTask,
 * which block refreshIfIdle while either is set, and refreshTimer, which is guarded by timerLock.
 * The static nightModeApplied and rateCheckSkips persist across instances and coordinate the
 * night-mode recreate with the rate check in onStart.
 */
package com.garrotix.activities;

import app.ui.TimeSpanController;
import app.compat.ActionRunnable;

import app.compat.ActionRunnable2;

import api.DiarySync;

import androidx.core.content.ContextCompat;

import app.util.StringUtils;

import app.ui.BasalDialog;

import app.ui.PrivacyPolicyDialog;

import app.ble.BleServiceStarter;

import app.prefs.TaggedHolder;

import app.ui2.UiHelper;

import app.ui2.AppUtils;

import app.billing.tasks.MultiPurposeHolder;

import app.database.EntryStore;

import app.diary.list.HistoryAdapter;

import app.diary.list.Reminder;

import app.insulin.AlertsHelper;

import app.insulin.PreferenceHelper;

import app.insulin.StatsEngine;

import app.insulin.SyncResult;

import app.insulin.UsageStats;

import com.garrotix.activities.BaseActivity;

import app.listeners.ClickActionListener;
import app.listeners.StatsDisplayRunnable;

import app.listeners.DialogClickListener;

import app.listeners.EmailVerificationResender;

import app.listeners.MainActivityCallback;

import app.listeners.MainActivityCompleteListener;

import app.listeners.MainActivityTask;

import app.listeners.MainDialogCallback;

import app.listeners.MainMenuClickListener;

import app.prefs.PrefsHelper;

import app.sync.ReportUtils;

import androidx.appcompat.app.AppCompatDelegate;

import cgm.CgmHelper;

import cgm.CgmSensorConfig;

import androidx.core.graphics.drawable.DrawableCompat;

import news.FeatureFlags;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.snackbar.Snackbar;
import com.garrotix.R;
import com.garrotix.comm.dto.cgm.CGMSensor;
import com.garrotix.fragments.CircleGaugeView;
import com.garrotix.fragments.DashboardCGMView;
import com.garrotix.fragments.DonutChartView;
import com.garrotix.fragments.ImageButton;
import com.garrotix.fragments.LastValueRow;
import com.garrotix.fragments.MainMenu;
import com.garrotix.fragments.NewsBadgeButton;
import com.garrotix.receivers.MessagingService;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import androidx.appcompat.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;

public class MainActivity extends BaseActivity {
    /**
     * Set to true the first time onCreate forces night mode, so the recreated instance and every
     * later one skip that step for the rest of the process.
     */
    public static boolean nightModeApplied = false;
    /**
     * Number of upcoming onStart calls that skip the rate check. onCreate sets it to 1 when it
     * recreates for night mode, and each skipped onStart lowers it by one.
     */
    public static int rateCheckSkips;
    /**
     * Assigned in onResume and still null when onCreate runs, so the refreshList call made from
     * onCreate returns at once.
     */
    public EntryStore database;
    /**
     * Assigned from StatsEngine.getInstance in onResume. loadData reads its stats and reloads them
     * when they are not fresh.
     */
    public StatsEngine dataStore;
    public MainMenu mainMenu;
    public View cgmSection;
    public View sensorCard;
    public TextView sensorStatusText;
    public DashboardCGMView cgmView;

    public CircleGaugeView primaryGauge;
    public CircleGaugeView secondaryGauge;
    public CircleGaugeView tertiaryGauge;
    public TextView trendText;
    public DonutChartView donutChart;
    public DonutChartView donutChartSecondary;
    public TextView tabletText;
    public View spacerView;
    public TextView summaryText;
    public TextView unitsText;
    public View sensorView;
    public TextView summaryDetailText;
    public LastValueRow bloodSugarRow;
    public LastValueRow insulinRow;
    public LastValueRow carbsRow;
    public LastValueRow exerciseRow;
    public LastValueRow weightRow;
    public LastValueRow pressureRow;
    public LastValueRow pulseRow;
    public LastValueRow notesRow;
    public TextView lastUpdateText;
    public TextView alertBanner;
    public View alertBannerContainer;
    public TextView feedbackText;
    public View feedbackContainer;
    public View statsCard;
    public View menuItemOne;
    public View menuItemTwo;
    public View menuItemThree;
    public View remindersCard;
    public View noRemindersCard;
    public View bottomSpacer;
    public View locationWarningView;
    public ListView reminderList;
    public TextView emptyListText;
    public View newsContainer;
    public TextView trendStatusText;
    public View newsView;
    public NewsBadgeButton newsBadgeButton;
    public ImageButton pumpActionButton;
    public ImageButton remindersButton;
    public ImageButton darkModeButton;
    public TextView helpText;
    public LinearLayout rootLayout;
    /**
     * Built in onCreate from PreferenceHelper.getDateFormat() and set to the device's default time
     * zone.
     */
    public SimpleDateFormat timeFormat;
    /**
     * Built in onCreate from PreferenceHelper.getTimeFormatPattern and set to the device's default
     * time zone.
     */
    public SimpleDateFormat dateFormat;
    public HistoryAdapter listAdapter;
    /**
     * Holds the upgrade dialog (changelog or region) shown by onResume. While it is non-null,
     * refreshIfIdle does nothing, and onPause dismisses it and sets it back to null.
     */
    public AlertDialog currentDialog = null;
    /**
     * While non-null, refreshIfIdle posts nothing.
     */
    public PrivacyPolicyDialog pendingTask = null;
    /**
     * Cancelled, purged and set to null inside timerLock when onPause runs.
     */
    public Timer refreshTimer = null;
    /**
     * Monitor that onPause holds while it stops and clears refreshTimer.
     */
    public final Object timerLock = new Object();

    /**
     * Rebinds the recent-entries list to a fresh cursor from the recent glucose window query. With
     * no list view or no database it does nothing. Before the adapter exists, it posts
     * MainActivityTask code 9 to the list's queue and returns without running any query.
     */
    public final void refreshList() {
        if (reminderList == null || database == null)
            return;
        if (listAdapter == null) {
            reminderList.post(new MainActivityTask(this, 9, (byte) 0));
            return;
        }
        Cursor cursor = database.queryRecentGlucoseWindow();
        // A query with no rows shows the empty-list text. INVISIBLE, not GONE, hides the text but
        // keeps its space in the layout.
        if (cursor.getCount() == 0) {
            emptyListText.setVisibility(View.VISIBLE);
        } else {
            emptyListText.setVisibility(View.INVISIBLE);
        }
        listAdapter.changeCursor(cursor);
    }

    /**
     * Recomputes dashboard data and hands it to the UI thread. The 91-day stats are reloaded only
     * when the current ones are not fresh. The top alert is then taken from the StatsEngine
     * instance, and the snapshot, alert and engine are posted in one StatsDisplayRunnable.
     */
    public final void loadData() {
        System.currentTimeMillis();

        if (!dataStore.stats.isFresh()) {
            dataStore.loadStats(database.getEntriesLast91Days());
            System.currentTimeMillis();
        }

        System.currentTimeMillis();

        StatsEngine rawStats = StatsEngine.getInstance(this);
        UsageStats snapshot = rawStats.stats;

        AlertsHelper alerts = new AlertsHelper(this);
        SyncResult topAlert;
        // A failure while picking the alert does not abort the refresh. The stack trace goes to
        // the UI thread through ActionRunnable2 code 23, and the alert becomes a SyncResult with
        // code 0 and tag "ERR". Its text is the exception message or, when the message is null,
        // the class name; for example, a message-less NullPointerException gives
        // "java.lang.NullPointerException".
        try {
            topAlert = alerts.getTopAlert(rawStats);
        } catch (Throwable error) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            runOnUiThread(new ActionRunnable2(23, this, trace));
            String errorMsg = error.getMessage();
            topAlert = new SyncResult(0, "ERR", errorMsg != null ? errorMsg : error.getClass().getName());
        }

        SyncResult finalAlert = topAlert;
        runOnUiThread(new StatsDisplayRunnable(this, snapshot, finalAlert, rawStats, 2));

        System.currentTimeMillis();
    }

    /**
     * Runs only on Android 12 and later, where exact alarms need the user's consent. When alarms
     * are already allowed, the saved ask count is reset to 0, so a later revocation prompts again.
     */
    public final void requestAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = ContextCompat.getSystemService(this, AlarmManager.class);
            if (alarmManager != null && alarmManager.canScheduleExactAlarms()) {
                TaggedHolder editor = PrefsHelper.edit(this);
                editor.putIntPref(0, "ASKED_ALARMS_PERMISSION_COUNT");
                editor.commitEdits();
                return;
            }
            // Asks at most once while alarms stay denied. The count is raised and committed before
            // the dialog opens, so "not now" does not bring the prompt back. Example: a count of 0
            // is saved as 1 and the dialog is shown; every later call returns here. A null
            // AlarmManager still raises the count but shows no dialog.
            int requestCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("ASKED_ALARMS_PERMISSION_COUNT", 0);
            if (requestCount > 0)
                return;
            TaggedHolder editor = PrefsHelper.edit(this);
            requestCount++;
            editor.putIntPref(requestCount, "ASKED_ALARMS_PERMISSION_COUNT");
            editor.commitEdits();
            if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                UiHelper.showAlertDialog(this, 
                        new MainDialogCallback(this, 3), 
                        getString(R.string.req_alarm_txt), getString(R.string.label_not_now), 
                        getString(R.string.label_ok), getString(R.string.label_settings), false);
            }
        }
    }

    /**
     * Flips the stored dark-mode preference, then reads it back so the mode applied matches what
     * was saved. The mode is set on this activity's delegate and as the app-wide default, so
     * activities created later use it too.
     */
    public final void toggleDarkMode() {
        TaggedHolder editor = PrefsHelper.edit(this);
        boolean currentlyOn = PreferenceHelper.isDarkModeEnabled();
        editor.putBooleanPref("pref_activate_dark_mode", !currentlyOn);
        editor.commitEdits();
        // 2 selects night mode, 1 day mode
        int nightMode = PreferenceHelper.isDarkModeEnabled() ? 2 : 1;
        getDelegate().setLocalNightMode(nightMode);
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    /**
     * The banner and its container always change together. GONE also removes the space they take
     * in the layout.
     */
    public final void setAlertsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        alertBanner.setVisibility(visibility);
        alertBannerContainer.setVisibility(visibility);
    }

    /**
     * Opens an input dialog whose result goes to EmailVerificationResender along with the
     * activity, title and callback. When a warning is given, it is shown in the red color above
     * the prompt, separated by a blank line. With a null warning, only the prompt is shown.
     */
    public final void showConfirmDialog(Activity activity, String title, String warning, MultiPurposeHolder callback) {
        CharSequence prompt = activity.getString(R.string.contact_mail_body);
        CharSequence message;
        if (warning != null) {
            message = UiHelper.toSpanned("<font color=\"" + UiHelper.getHexColor(this, R.color.red) + "\">" +
                    warning + "</font><br/><br/>" + prompt);
        } else {
            message = prompt;
        }
        UiHelper.showInputDialog(activity, new EmailVerificationResender(this, activity, title, callback), "", activity.getString(R.string.contact_mail_title), activity.getString(R.string.send), activity.getString(R.string.cancel), activity.getString(R.string.billing_retrieve_id), -1, message);
    }

    /**
     * Always false: the home screen has no parent screen to go up to.
     */
    public final boolean canGoUp() {
        return false;
    }

    /**
     * Layouts that include newsContainer carry their own toolbar buttons, so only those buttons
     * are updated here and the options menu is left as it is. Without it, super is called so the
     * framework rebuilds the menu through onCreateOptionsMenu and onPrepareOptionsMenu.
     */
    @Override
    public final void invalidateOptionsMenu() {
        if (newsContainer == null) {
            super.invalidateOptionsMenu();
            return;
        } else if (newsContainer != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int unreadCount = prefs.getInt("PREF_NEWS_UNREAD_IMPORTANT_COUNT", 0);
            newsBadgeButton.setCount(unreadCount);
            newsBadgeButton.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
            pumpActionButton.setVisibility(PreferenceHelper.isTherapyPump() ? View.VISIBLE : View.GONE);
            // The icon choice gives suspended precedence over temp basal. Suspended defaults to
            // true when unset, so without a stored state the autorenew icon is shown, as it also
            // is when both flags are true.
            boolean basalSuspended = preferences.getBoolean("PumpActionsBasalSuspended", true);
            boolean tempBasal = preferences.getBoolean("PumpActionsBasalTemp", false);
            if (basalSuspended) {
                pumpActionButton.setLeftImage(ContextCompat.getDrawable(this, R.drawable.ic_autorenew_black_36dp));
            } else if (tempBasal) {
                pumpActionButton.setLeftImage(ContextCompat.getDrawable(this, R.drawable.ic_timelapse_black_36dp));
            } else {
                pumpActionButton.setLeftImage(ContextCompat.getDrawable(this, R.drawable.ic_pause_circle_outline_black_36dp));
            }
            // Visible only when the stored reminders string reports an upcoming reminder. An unset
            // preference is read as the empty string.
            remindersButton.setVisibility(Reminder.hasUpcoming(preferences.getString("com.garrotix.REMINDERS", "")) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The same screen name is passed to UiHelper.applyLanguage in onResume.
     */
    @Override
    public final String getScreenName() {
        return "HomeScreenActivity";
    }

    /**
     * May be called off the UI thread, so the work is posted to the UI thread as MainActivityTask
     * code 8.
     */
    @Override
    public final void onSyncResult(String path) {
        runOnUiThread(new MainActivityTask(this, 8, (byte) 0));
    }

    /**
     * Posts MainActivityTask code 7 to the UI thread.
     */
    @Override
    public final void onSyncFinished() {
        runOnUiThread(new MainActivityTask(this, 7, (byte) 0));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies night mode on the first creation in the process when dark mode is on. recreate()
        // only schedules a new instance, so the rest of onCreate still runs on this one.
        // rateCheckSkips is set to 1 so that one onStart skips the rate check.
        if (!nightModeApplied && PreferenceHelper.isDarkModeEnabled()) {
            rateCheckSkips = 1;
            nightModeApplied = true;
            // 2 selects night mode
            getDelegate().setLocalNightMode(2);
            getDelegate().applyDayNight();
            recreate();
        }
        // A large screen in portrait takes the layout directly through setContentView. Every other
        // case goes through BaseActivity's setContentLayout.
        if (UiHelper.isLargeScreen(this) && !UiHelper.isLandscape(this)) {
            setContentView(R.layout.activity_main);
        } else {
            setContentLayout(R.layout.activity_main);
        }
        setTitle(" " + getResources().getString(R.string.app_name_short));
        timeFormat = new SimpleDateFormat(PreferenceHelper.getDateFormat());
        timeFormat.setTimeZone(TimeZone.getDefault());
        dateFormat = new SimpleDateFormat(PreferenceHelper.getTimeFormatPattern(this));
        dateFormat.setTimeZone(TimeZone.getDefault());
        helpText = (TextView) findViewById(R.id.last_bs_help);
        // Some layouts have no help text, hence the null check. Its first compound drawable, the
        // left one, is tinted gray.
        if (helpText != null) {
            Drawable helpIcon = helpText.getCompoundDrawables()[0];
            DrawableCompat.setTint(helpIcon, ContextCompat.getColor(this, R.color.dark_gray_2));
            helpText.setOnClickListener(new MainMenuClickListener(this, 6));
        }

        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        mainMenu = (MainMenu) findViewById(R.id.mainMenu);

        primaryGauge = (CircleGaugeView) findViewById(R.id.primary_gauge);
        secondaryGauge = (CircleGaugeView) findViewById(R.id.secondary_gauge);
        tertiaryGauge = (CircleGaugeView) findViewById(R.id.tertiary_gauge);
        trendText = (TextView) findViewById(R.id.trend_text);
        // Large screens hide the donut chart and show the tablet text and spacer instead.
        // tablet_small_text copies the donut's visibility.
        boolean isLargeScreen = UiHelper.isLargeScreen(this);
        donutChart = (DonutChartView) findViewById(R.id.donut_chart);
        donutChart.setVisibility(isLargeScreen ? View.GONE : View.VISIBLE);
        tabletText = (TextView) findViewById(R.id.tablet_text);
        tabletText.setVisibility(isLargeScreen ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tablet_small_text)).setVisibility(donutChart.getVisibility());
        spacerView = findViewById(R.id.recent_spacer);
        spacerView.setVisibility(isLargeScreen ? View.VISIBLE : View.GONE);
        donutChartSecondary = (DonutChartView) findViewById(R.id.donut_chart_secondary);
        summaryText = (TextView) findViewById(R.id.summary_text);
        unitsText = (TextView) findViewById(R.id.units_text);
        sensorView = findViewById(R.id.sensor_layout);
        sensorView.setOnClickListener(new MainMenuClickListener(this, 7));
        summaryDetailText = (TextView) findViewById(R.id.summary_detail);
        bloodSugarRow = (LastValueRow) findViewById(R.id.lastSugarLayout);
        insulinRow = (LastValueRow) findViewById(R.id.lastInsulinLayout);
        carbsRow = (LastValueRow) findViewById(R.id.lastCarbsLayout);
        exerciseRow = (LastValueRow) findViewById(R.id.lastExerciseLayout);
        pressureRow = (LastValueRow) findViewById(R.id.lastPressureLayout);
        weightRow = (LastValueRow) findViewById(R.id.lastWeightLayout);
        pulseRow = (LastValueRow) findViewById(R.id.lastPulseLayout);
        notesRow = (LastValueRow) findViewById(R.id.lastNotesLayout);
        lastUpdateText = (TextView) findViewById(R.id.data_updated);
        alertBanner = (TextView) findViewById(R.id.contraindication_alert);
        alertBannerContainer = findViewById(R.id.contraindication_alert_container);
        alertBanner.setOnClickListener(new MainMenuClickListener(this, 8));
        feedbackText = (TextView) findViewById(R.id.feedback_text);
        feedbackContainer = findViewById(R.id.feedback_container);
        feedbackText.setOnClickListener(new MainMenuClickListener(this, 9));
        statsCard = findViewById(R.id.card_statistics);
        statsCard.setOnClickListener(new MainMenuClickListener(this, 10));
        menuItemOne = findViewById(R.id.main_menu_1);
        menuItemOne.setOnClickListener(new MainMenuClickListener(this, 11));
        menuItemTwo = findViewById(R.id.main_menu_2);
        menuItemTwo.setOnClickListener(new MainMenuClickListener(this, 12));
        menuItemThree = findViewById(R.id.main_menu_3);
        menuItemThree.setOnClickListener(new MainMenuClickListener(this, 13));
        remindersCard = findViewById(R.id.reminders_layout);
        remindersCard.setOnClickListener(new MainMenuClickListener(this, 14));
        // Shown only when the bolus advisor is on and the therapy is not pills. onResume
        // recomputes this card and the "none" card on every resume.
        remindersCard.setVisibility(!PreferenceHelper.isBolusAdvisorEnabled() || PreferenceHelper.isTherapyPills() ? View.GONE : View.VISIBLE);
        noRemindersCard = findViewById(R.id.upcoming_reminders_text_none);
        noRemindersCard.setOnClickListener(new MainMenuClickListener(this, 0));
        noRemindersCard.setVisibility(PreferenceHelper.isTherapyPills() ? View.VISIBLE : View.GONE);
        bottomSpacer = findViewById(R.id.bottom_spacer);
        newsView = findViewById(R.id.news_layout);
        newsView.setOnClickListener(new MainMenuClickListener(this, 1));
        locationWarningView = findViewById(R.id.warn_update_coords);
        // The location warning and its landscape twin are visible only in landscape orientation.
        locationWarningView.setVisibility(!UiHelper.isLandscape(this) ? View.GONE : View.VISIBLE);
        findViewById(R.id.warn_update_coords_landscape).setVisibility(locationWarningView.getVisibility());
        reminderList = (ListView) findViewById(R.id.last_list);
        emptyListText = (TextView) findViewById(R.id.last_empty);
        // On a first creation this returns at once, because database is only assigned in onResume.
        // The list is actually filled by the refreshList call at the end of onResume.
        refreshList();
        cgmSection = findViewById(R.id.uiCGMSection);
        sensorCard = findViewById(R.id.cgm_card);
        sensorStatusText = (TextView) findViewById(R.id.cgm_stats);
        cgmView = (DashboardCGMView) findViewById(R.id.cgm_view);
        trendStatusText = (TextView) findViewById(R.id.cgm_trend_text);
        sensorCard.setOnClickListener(new MainMenuClickListener(this, 2));
        newsContainer = findViewById(R.id.news_container);
        // Only some layouts include this in-content button bar. Its buttons are looked up only
        // here, so they stay null on other layouts, and invalidateOptionsMenu checks newsContainer
        // before touching them.
        if (newsContainer != null) {
            newsBadgeButton = (NewsBadgeButton) newsContainer.findViewById(R.id.news_button);
            newsBadgeButton.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_menu_news));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int unreadCount = prefs.getInt("PREF_NEWS_UNREAD_IMPORTANT_COUNT", 0);
            newsBadgeButton.setCount(unreadCount);
            newsBadgeButton.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
            pumpActionButton = (ImageButton) newsContainer.findViewById(R.id.news_help_button);
            pumpActionButton.setOnClickListener(new MainMenuClickListener(this, 3));
            remindersButton = (ImageButton) newsContainer.findViewById(R.id.news_alarms_button);
            remindersButton.setOnClickListener(new MainMenuClickListener(this, 4));
            darkModeButton = (ImageButton) newsContainer.findViewById(R.id.news_darkmode_button);
            darkModeButton.setOnClickListener(new MainMenuClickListener(this, 5));
            // The icon reflects the current dark-mode state: a lit bulb when on, a half-brightness
            // icon when off.
            int iconRes = PreferenceHelper.isDarkModeEnabled() ? R.drawable.ic_lightbulb_on_black_36dp : R.drawable.ic_brightness_middle_black_36dp;
            Drawable darkModeIcon = ContextCompat.getDrawable(this, iconRes);
            DrawableCompat.setTint(darkModeIcon, -7434610);
            darkModeButton.setLeftImage(darkModeIcon);
        }
        setToolbar((Toolbar) findViewById(R.id.toolbar));
        Intent intent = getIntent();
        // Marks the launch intent as started. onNewIntent replaces the intent, so a new intent
        // arrives without this extra.
        if (!intent.getBooleanExtra("started", false)) {
            intent.putExtra("started", true);
        }
    }

    /**
     * The news item is visible only when there are unread important items. In that case a 48dp
     * badge button becomes the item's action view and shows the count. Without newsContainer, this
     * badge takes the newsBadgeButton field, so code that updates the badge reaches the menu one.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sub_mainactivity, menu);
        MenuItem newsItem = menu.findItem(R.id.action_news);
        int unreadCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("PREF_NEWS_UNREAD_IMPORTANT_COUNT", 0);
        newsItem.setVisible(unreadCount > 0);
        if (unreadCount > 0) {
            int buttonSize = (int) UiHelper.dpToPx(48.0f, getResources());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            NewsBadgeButton menuBadge = new NewsBadgeButton(this);
            if (newsContainer == null)
                newsBadgeButton = menuBadge;
            menuBadge.initLayout(this);
            menuBadge.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_dot_black_24dp));
            menuBadge.setLayoutParams(layoutParams);
            newsItem.setActionView(menuBadge);
            menuBadge.setCount(unreadCount);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the "/message_refresh_after_save" path triggers a refresh, through MainActivityTask
     * code 6 on the UI thread. All other paths are ignored.
     */
    @Override
    public final void onMessageReceived(MessageEvent event) {
        Objects.toString(event);
        if (event.getPath().equals("/message_refresh_after_save")) {
            runOnUiThread(new MainActivityTask(this, 6, (byte) 0));
        }
    }

    /**
     * setIntent makes onResume's getIntent() return the new extras, such as a notification action,
     * instead of the launch intent.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * super gets the first chance to handle the item. Item id 1 is consumed with no action, the
     * pump item opens the basal dialog, and any other id returns false.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;
        int itemId = item.getItemId();
        if (itemId == 1) {
            return true;
        } else if (itemId == R.id.action_dark_mode) {
            toggleDarkMode();
            return true;
        } else if (itemId == R.id.action_reminders) {
            startActivity(new Intent(this, RemindersActivity.class));
            return true;
        } else if (itemId == R.id.action_pump_actions) {
            MainDialogCallback callback = new MainDialogCallback(this, 2);
            BasalDialog basalDialog = new BasalDialog(this, callback);
            basalDialog.show(false, false);
            return true;
        }
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        Wearable.getDataClient(this).removeListener(this);
        Wearable.getMessageClient(this).removeListener(this);
        Wearable.getCapabilityClient(this).removeListener(this);
        // The dialog is dismissed and forgotten, so refreshIfIdle can run again after resume.
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        // The null check runs outside the lock. The cancel, purge and reset all happen inside
        // timerLock.
        if (refreshTimer != null) {
            synchronized (timerLock) {
                refreshTimer.cancel();
                refreshTimer.purge();
                refreshTimer = null;
            }
        }
    }

    /**
     * Mirrors the button logic in invalidateOptionsMenu for the toolbar menu, using the 24dp icons
     * and the same suspended-over-temp precedence. Returning true keeps the menu displayed.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        MenuItem darkModeItem = menu.findItem(R.id.action_dark_mode);
        int iconRes = PreferenceHelper.isDarkModeEnabled() ? R.drawable.ic_lightbulb_on_black_36dp : R.drawable.ic_brightness_middle_black_36dp;
        darkModeItem.setIcon(iconRes);
        MenuItem pumpItem = menu.findItem(R.id.action_pump_actions);
        pumpItem.setVisible(PreferenceHelper.isTherapyPump());
        boolean basalSuspended = prefs.getBoolean("PumpActionsBasalSuspended", true);
        boolean tempBasal = prefs.getBoolean("PumpActionsBasalTemp", false);
        if (basalSuspended) {
            pumpItem.setIcon(R.drawable.ic_autorenew_black_24dp);
        } else if (tempBasal) {
            pumpItem.setIcon(R.drawable.ic_timelapse_black_24dp);
        } else {
            pumpItem.setIcon(R.drawable.ic_pause_circle_outline_black_24dp);
        }
        MenuItem reminderItem = menu.findItem(R.id.action_reminders);
        reminderItem.setVisible(Reminder.hasUpcoming(prefs.getString("com.garrotix.REMINDERS", "")));
        return true;
    }

    /**
     * Only request code 456 is handled. The BLE service starts when Bluetooth permissions are held
     * and at least one saved device exists. The exact-alarm prompt comes last, so it follows the
     * runtime-permission dialog instead of overlapping it.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 456) {
            if (hasBluetoothPermissions() && BleServiceStarter.getSavedDevices(this).size() > 0)
                BleServiceStarter.startBleService(getApplicationContext());
            // A granted notification permission resets the ask count to 0, so onResume will
            // include that permission again if it is ever revoked.
            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                    TaggedHolder editor = PrefsHelper.edit(this);
                    editor.putIntPref(0, "ASKED_NOTIFICATIONS_PERMISSION_COUNT");
                    editor.commitEdits();
                }
            }
            requestAlarmPermission();
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        // While BaseActivity.skipResume is set, the whole dashboard refresh below is skipped.
        if (BaseActivity.skipResume)
            return;
        boolean needsLocationPermission = false;
        // Bluetooth-related permissions are requested only when they are missing and at least one
        // BLE device is saved.
        if (!hasBluetoothPermissions() && BleServiceStarter.getSavedDevices(this).size() > 0)
            needsLocationPermission = true;
        ArrayList<String> permissionList = new ArrayList<String>();
        boolean permissionMissing = false;
        if (needsLocationPermission) {
            // Android 12 and later need fine location plus BLUETOOTH_CONNECT and BLUETOOTH_SCAN.
            // Android 10 and 11 need fine location, and older versions coarse location. The
            // non-short-circuit | runs every check, and any single denial sets permissionMissing.
            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.S)) {
                permissionList.addAll(Arrays.asList(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_CONNECT",
                        "android.permission.BLUETOOTH_SCAN"}));
                permissionMissing = permissionMissing | ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_DENIED | ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_DENIED;
                permissionMissing = permissionMissing | ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_DENIED;
            } else if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
                permissionList.add("android.permission.ACCESS_FINE_LOCATION");
                permissionMissing = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_DENIED;
            } else {
                permissionList.add("android.permission.ACCESS_COARSE_LOCATION");
                permissionMissing = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_DENIED;
            }
        }
        // The notification permission is added only on Android 13 and later, and only while the
        // ask count is 0.
        int requestCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("ASKED_NOTIFICATIONS_PERMISSION_COUNT", 0);
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU) && requestCount == 0) {
            permissionList.add("android.permission.POST_NOTIFICATIONS");
            permissionMissing |= ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_DENIED;
        }
        ClickActionListener listener = new ClickActionListener(this, requestCount, permissionList, 0);
        // With anything missing, an indefinite snackbar (-2) is shown whose OK action runs
        // ClickActionListener with the list and count. Otherwise the flow goes straight to the
        // exact-alarm check.
        if (permissionMissing) {
            Snackbar.make(rootLayout, R.string.req_alarm_txt, -2).setAction(R.string.label_ok, listener).show();
        } else {
            requestAlarmPermission();
        }

        updateUserInfo();
        UiHelper.applyLanguage(this, "HomeScreenActivity");
        // A notification launch opens its URL or screen target and removes the "action" extra, so
        // later resumes do not open it again. A URL target also finishes this activity. The early
        // return skips the rest of the refresh in every notification case.
        String action = getIntent().getStringExtra("action");
        if (action != null && action.equalsIgnoreCase("NOTIFICATION")) {
            String url = getIntent().getStringExtra("notification_url");
            String screen = getIntent().getStringExtra("notification_screen");
            if (url != null || screen != null)
                MessagingService.openNotificationTarget(this, url, screen);
            getIntent().removeExtra("action");
            if (url != null)
                finish();
            return;
        }

        // One-shot flag: it is cleared first, then the activity finishes and the process exits.
        if (AppUtils.enabledFlag) {
            AppUtils.enabledFlag = false;
            finish();
            System.exit(0);
        }
        // The reminders card and the "none" card are always opposite here. Example: advisor on
        // with pills therapy gives false, so the reminders card is hidden and "none" is shown.
        boolean isBolusAdvisorEnabled = PreferenceHelper.isBolusAdvisorEnabled() && !PreferenceHelper.isTherapyPills();
        remindersCard.setVisibility(isBolusAdvisorEnabled ? View.VISIBLE : View.GONE);
        noRemindersCard.setVisibility(isBolusAdvisorEnabled ? View.GONE : View.VISIBLE);
        database = EntryStore.getInstance(this);
        dataStore = StatsEngine.getInstance(this);
        // The CGM section and sensor card are shown only when Libre NFC is available.
        if (!PreferenceHelper.isLibreNfcAvailable()) {
            cgmSection.setVisibility(View.GONE);
            sensorCard.setVisibility(View.GONE);
        } else {
            cgmSection.setVisibility(View.VISIBLE);
            sensorCard.setVisibility(View.VISIBLE);
        }
        // Alerts start hidden on each resume.
        setAlertsVisible(false);
        // Diary sync runs only for a signed-in user id above 0 with a network connection. Its
        // result goes to MainActivityCallback.
        if (PreferenceHelper.getCurrentUserId() > 0 && PreferenceHelper.isNetworkConnected(this)) {
            new DiarySync(this).fetchAll(false, new MainActivityCallback(this));
        } else {
            PreferenceHelper.getCurrentUserId();
        }
        try {
            getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException error) {
            error.getMessage();
        }
        // Read from BaseActivity's preferences and passed to the MainActivityTask posted below.
        int previousVersion = preferences.getInt("UPGRADED_FROM_VERSION", -1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean upgraded = prefs.getBoolean("UPGRADED", false);
        int upgradedFromVersion = prefs.getInt("UPGRADED_FROM_VERSION", -1);
        // True when the stored country is "AU". It is also true when no country is stored, the
        // feature flag is off and isInAustralia reports true. Example: an empty country, flag off
        // and isInAustralia true gives true; the same case with the flag on gives false.
        boolean isAustralia = PreferenceHelper.getUserCountry().equalsIgnoreCase("AU")
                || (PreferenceHelper.getUserCountry().isEmpty()
                && !PreferenceHelper.isFeatureFlagEnabled()
                && PreferenceHelper.isInAustralia());
        // When the region restriction applies to an Australian user, no upgrade dialog is shown.
        boolean blocked = SplashActivity.isRestrictedRegion() && isAustralia && SplashActivity.checkRegionRestriction(this, null);
        // Runs only after an upgrade (UPGRADED set). Australian users get the region dialog, and
        // everyone else gets the changelog. An empty changelog removes UPGRADED at once, so this
        // branch is not entered again.
        if (!blocked && !BaseActivity.skipResume && upgraded) {
            if (isAustralia) {
                currentDialog = SplashActivity.showAustraliaDialog(this, new ActionRunnable(this, 15), true);
            } else {
                String changelog = getResources().getString(R.string.changelog_message);
                if (changelog.isEmpty()) {
                    TaggedHolder editor = PrefsHelper.edit(this);
                    editor.removePref("UPGRADED");
                    editor.commitEdits();
                } else {
                    MainActivityTask finalTask = new MainActivityTask(this, 5, (byte) 0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.changelog_title));
                    // The OK button passes upgradedFromVersion and MainActivityTask code 5 to
                    // DialogClickListener.
                    builder.setNegativeButton(getResources().getString(R.string.label_ok), new DialogClickListener(this, upgradedFromVersion, finalTask, 0));
                    builder.setMessage(changelog);
                    currentDialog = builder.show();
                    ((TextView) currentDialog.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
                }
            }
        }
        if (database == null)
            database = EntryStore.getInstance(this);
        // A Handler created here is tied to the main looper, so this task runs after onResume
        // returns. MainActivityTask code 4 runs on a new background thread.
        new Handler().post(new MainActivityTask(this, previousVersion));
        new Thread(new MainActivityTask(this, 4, (byte) 0)).start();
        invalidateOptionsMenu();

        // When FeatureFlags.enabled is set, MainActivityTask code 0 runs on the main looper 3000
        // ms later.
        if (FeatureFlags.enabled) {
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new MainActivityTask(this, 0, (byte) 0), 3000L);
        }
        if (mainMenu != null)
            mainMenu.refreshState();
        refreshList();
        // The user's font scale is applied to the root layout and, when present, to the button
        // bar, which sits outside it.
        UiHelper.applyTextScale(rootLayout, PreferenceHelper.getFontScale());
        if (newsContainer != null) {
            UiHelper.applyTextScale(newsContainer, PreferenceHelper.getFontScale());
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Each start requests a remote-config fetch, passing 3600; MainActivityCompleteListener
        // code 0 receives the result, tied to this activity.
        PreferenceHelper.remoteConfig.fetch(3600L).addOnCompleteListener(this, new MainActivityCompleteListener(this, 0));
        // Skipped while rateCheckSkips is above 0, and also when the NEVER flag is stored. Each
        // counted start increments LAUNCH and, on the first run, records FIRST_LAUNCH as the
        // current time.
        if (rateCheckSkips == 0) {
            FragmentManager fragManager = getFragmentManager();
            String message = getResources().getString(R.string.rate_message_title);
            if (fragManager != null) {
                SharedPreferences prefs = getSharedPreferences("com.malubu.wordpress.ratemedialog.RateMeDialogRATEMEDIALOG", Context.MODE_PRIVATE);
                if (!prefs.getBoolean("com.malubu.wordpress.ratemedialog.NEVER", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    int launchCount = prefs.getInt("com.malubu.wordpress.ratemedialog.LAUNCH", 0);
                    editor.putInt("com.malubu.wordpress.ratemedialog.LAUNCH", launchCount + 1);
                    long firstLaunch = prefs.getLong("com.malubu.wordpress.ratemedialog.FIRST_LAUNCH", 0L);
                    if (firstLaunch == 0L) {
                        firstLaunch = System.currentTimeMillis();
                        editor.putLong("com.malubu.wordpress.ratemedialog.FIRST_LAUNCH", firstLaunch);
                    }
                    editor.apply();
                    prefs.getInt("com.malubu.wordpress.ratemedialog.LATER", 1);
                    // Ready once the launch count, including this start, reaches 20 and at least 5
                    // days have passed since FIRST_LAUNCH. Example: the 20th start, 6 days after
                    // the first launch, is ready, and FIRST_LAUNCH is then reset to now, so the
                    // 5-day wait starts over.
                    boolean ready = launchCount + 1 >= 20 && System.currentTimeMillis() - firstLaunch >= 5 * DateUtils.DAY_IN_MILLIS;
                    if (ready) {
                        BaseBundle bundle = new Bundle();
                        bundle.putString("com.malubu.wordpress.ratemedialog.PUBLISHER", null);
                        bundle.putString("com.malubu.wordpress.ratemedialog.APPAPCKAGENAME", "com.garrotix");
                        bundle.putString("com.malubu.wordpress.ratemedialog.TITLE", message);
                        editor.putLong("com.malubu.wordpress.ratemedialog.FIRST_LAUNCH", System.currentTimeMillis());
                        editor.apply();
                        fragManager.beginTransaction();
                    }
                }

            }
        } else {
            // Uses up one skip, such as the one set by the night-mode recreate in onCreate.
            rateCheckSkips = rateCheckSkips - 1;
        }
    }

    /**
     * Sets the three gauges and two donut charts to their stopped state: animating off and both
     * timestamps 0. The gauges' radius becomes 0, and the donuts' sweep becomes a full 360
     * degrees.
     */
    @Override
    public final void onStop() {
        super.onStop();
        primaryGauge.animating = false;
        primaryGauge.startTime = 0L;
        primaryGauge.currentTime = 0L;
        primaryGauge.currentRadius = 0.0F;
        secondaryGauge.animating = false;
        secondaryGauge.startTime = 0L;
        secondaryGauge.currentTime = 0L;
        secondaryGauge.currentRadius = 0.0F;
        tertiaryGauge.animating = false;
        tertiaryGauge.startTime = 0L;
        tertiaryGauge.currentTime = 0L;
        tertiaryGauge.currentRadius = 0.0F;
        donutChart.animating = false;
        donutChart.animStartTime = 0L;
        donutChart.animNowTime = 0L;
        donutChart.sweepAngle = 360.0F;
        donutChartSecondary.animating = false;
        donutChartSecondary.animStartTime = 0L;
        donutChartSecondary.animNowTime = 0L;
        donutChartSecondary.sweepAngle = 360.0F;
    }

    /**
     * Posts MainActivityTask code 2 to the UI thread only when skipResume is off and neither
     * currentDialog nor pendingTask is set.
     */
    public final void refreshIfIdle() {
        if (!BaseActivity.skipResume && currentDialog == null && pendingTask == null)
            runOnUiThread(new MainActivityTask(this, 2, (byte) 0));
    }

    /**
     * Fills the sensor status line and the latest-reading text. It returns at once without Libre
     * NFC. Remaining time is split into days, hours and minutes, and the coarsest nonzero unit
     * picks the string. Example: 98,400,000 ms gives 1 day, a remainder of 12,000,000, then 3
     * hours, then 20 minutes, so the days-and-hours string with "1" and "3" is used.
     */
    public final void updateCgmStatus() {
        if (!PreferenceHelper.isLibreNfcAvailable())
            return;
        CGMSensor sensor = CGMSensor.load(this);
        CgmSensorConfig cgmConfig = CgmHelper.config;
        String statusText = "";
        // A startTime of 0 leaves the status text empty unless a sensor state below sets it.
        if (sensor.startTime != 0L) {
            long expiresIn = sensor.getSensorRemainingTime();
            int days = (int) (expiresIn / DateUtils.DAY_IN_MILLIS);
            long remainder = expiresIn % DateUtils.DAY_IN_MILLIS;
            int hours = (int) (remainder / DateUtils.HOUR_IN_MILLIS);
            remainder %= DateUtils.HOUR_IN_MILLIS;
            int minutes = (int) (remainder / DateUtils.MINUTE_IN_MILLIS);
            if (days > 0) {
                statusText = getString(R.string.cgm_sensor_expires_duration, StringUtils.concat(days, ""), StringUtils.concat(hours, ""));
            } else if (hours > 0) {
                statusText = getString(R.string.cgm_sensor_expires_hours, StringUtils.concat(hours, ""), StringUtils.concat(minutes, ""));
            } else {
                statusText = getString(R.string.cgm_sensor_expires_minutes, StringUtils.concat(minutes, ""));
            }
        }
        Drawable statusIcon = null;
        int statusColor = ContextCompat.getColor(this, R.color.dfp_text_color_secodary_light);
        // States 1, 2 and 4 to 8 replace the countdown with a state message and the dim icon.
        // State 9 shows its message with no icon. Any other state keeps the countdown text and has
        // no icon.
        switch (sensor.state) {
            case 1:
                statusIcon = UiHelper.tintedIconDim;
                statusText = getString(R.string.cgm_sensor_state_ready);
                break;
            case 2:
                statusIcon = UiHelper.tintedIconDim;
                statusText = getString(R.string.cgm_sensor_state_error);
                break;
            case 4:
                statusIcon = UiHelper.tintedIconDim;
                statusText = getString(R.string.cgm_sensor_state_not_accepted);
                break;
            case 5:
                statusIcon = UiHelper.tintedIconDim;
                statusText = getString(R.string.cgm_sensor_state_no_response);
                break;
            case 6:
                statusIcon = UiHelper.tintedIconDim;
                statusText = getString(R.string.cgm_sensor_state_unsupported);
                break;
            case 7:
                statusIcon = UiHelper.tintedIconDim;
                statusText = getString(R.string.cgm_sensor_state_invalid_data);
                break;
            case 8:
                statusIcon = UiHelper.tintedIconDim;
                statusText = getString(R.string.cgm_sensor_state_unknown);
                break;
            case 9:
                statusText = getString(R.string.cgm_sensor_state_needs_activation);
                break;
        }
        // Text is dimmed exactly when the dim icon was chosen; otherwise the secondary text color
        // is used. The whole text is then wrapped in a small-size tag.
        int statusTextColor = (statusIcon == UiHelper.tintedIconDim) ? ContextCompat.getColor(this, R.color.dim) : statusColor;
        statusText = "<small>" + statusText + "</small>";
        sensorStatusText.setText(UiHelper.toSpanned(statusText));
        sensorStatusText.setTextColor(statusTextColor);
        sensorStatusText.setCompoundDrawablesWithIntrinsicBounds(statusIcon, null, null, null);
        cgmView.loadSettings();
        SharedPreferences cgmPrefs = getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE);
        float trend = cgmPrefs.getFloat("CGM_PREF_LAST_TREND", 0.0F);
        long glucoseTime = cgmPrefs.getLong("CGM_PREF_LAST_GLUCOSE_TIME", 0L);
        float calibratedValue = cgmPrefs.getFloat("CGM_PREF_LAST_GLUCOSE_ESTIMATION", 0.0F);
        float rawValue = cgmPrefs.getFloat("CGM_PREF_LAST_GLUCOSE_RAW_ESTIMATION", 0.0F);
        boolean useCalibrated = cgmPrefs.getBoolean("CGM_PREF_SAVE_CALIBRATED_GLUCOSE", true);
        // The calibrated value is used unless the stored setting turns it off; the setting
        // defaults to calibrated.
        float displayValue = useCalibrated ? calibratedValue : rawValue;
        float timeDiff = System.currentTimeMillis() - glucoseTime;
        String valueColor;
        // A reading at most 300,000 ms (5 minutes) old is colored from its value. Older readings
        // are shown in grey.
        if (timeDiff <= 300000.0F) {
            valueColor = UiHelper.getHexColor(this, ReportUtils.getCarbColorResId(displayValue, 0));
        } else {
            valueColor = UiHelper.getHexColor(this, R.color.grey_600);
        }
        String trendText;
        // States 7, 8 and 9 always show "---". Otherwise, values above 1.0 up to 2.2 show LO, 27.8
        // and above show HI, and values strictly between show the number with its trend arrow. The
        // value is stored in mmol/L and converted with toMgDl for mg/dL display. A value of 1.0 or
        // less, including the unset 0, shows "---". Example: 5.5 in mmol/L shows "5.5" and the
        // arrow, in bold and colored.
        if (sensor.state == 9 || sensor.state == 7 || sensor.state == 8) {
            trendText = "---";
        } else if (displayValue > 1.0F && displayValue <= 2.2F) {
            trendText = "LO";
        } else if (displayValue >= 27.8F) {
            trendText = "HI";
        } else if (displayValue > 2.2F && displayValue < 27.8F) {
            String trendArrow = CgmHelper.getTrendArrow(trend);
            String display = PreferenceHelper.isGlucoseUnitMgDl()
                    ? AppUtils.formatTrimmed(StatsEngine.toMgDl(displayValue), 1)
                    : AppUtils.formatFloat(displayValue, false, 1);
            trendText = "<b><font color=\"" + valueColor + "\">" + display + trendArrow + "</font></b>";
        } else {
            trendText = "---";
        }
        trendStatusText.setText(UiHelper.toSpanned(trendText));
    }

    /** The time-span picker of the dashboard, reloaded on refresh; null while none is shown. */
    public TimeSpanController timeSpanController;

    /** The ad banner slot, hidden when ads are off; null on layouts without one. */
    public View bannerContainer;

    /** The dashboard's info panel, updated with the menu; null on layouts without one. */
    public app.panels.InfoPanel infoPanel;
}
