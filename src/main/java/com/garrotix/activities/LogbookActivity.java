/*
 * Shows the logbook list with an entry filter and an optional pattern filter. On landscape large
 * or extra-large screens onCreate hands off to LogEntryActivity and finishes at once; otherwise it
 * creates the filter and list and reads any pattern filter from the intent. The entry filter is
 * stored as a string under LOG_ENTRY_FILTER: applyFilter writes it, onResume parses it back and
 * refreshes the list. Sync events and a wearable refresh message all post the same ActionRunnable
 * with code 0 to the UI thread, and the options menu toggles filtering, opens view options or
 * starts a new entry.
 */
package com.garrotix.activities;

import app.ui.LogFilterDialog;

import app.ui2.UiHelper;
import app.ui2.ListEntry;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.wearable.MessageEvent;
import com.google.gson.Gson;
import com.garrotix.R;
import com.garrotix.activities.logbook.LogbookView;
import com.garrotix.comm.dto.patterns.PatternFilter;

import java.util.Objects;

import app.insulin.PreferenceHelper;

import app.listeners.DispatchingCallback;
import app.listeners.AdapterItemClickListener;
import app.listeners.ActionRunnable;
import com.garrotix.activities.BaseActivity;

import androidx.core.content.ContextCompat;

import app.oauth.util.CommonUtils;

import app.database.LogFilter;

import app.callback.CallbackDispatcher;

public class LogbookActivity extends BaseActivity {

    public LogbookView logbookView;
    /**
     * Created in onCreate and later replaced by applyFilter; onPrepareOptionsMenu reads it to
     * choose the filter icon.
     */
    public LogFilter entryFilter;
    /**
     * Parsed from the patternFilter intent extra as JSON and stays null when the intent has no
     * such extra.
     */
    public PatternFilter patternFilter;

    @Override
    public final String getScreenName() {
        return "LogbookActivity";
    }

    @Override
    public final void onSyncResult(String error) {
        runOnUiThread(new ActionRunnable(this, 0));
    }

    @Override
    public final void onSyncStarted() {
        runOnUiThread(new ActionRunnable(this, 0));
    }


    @Override
    public final void onSyncFinished() {
        runOnUiThread(new ActionRunnable(this, 0));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hand-off needs landscape plus either an extra-large screen layout or
        // UiHelper.isLargeScreen; portrait always stays here.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT &&
                ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE ||
                        UiHelper.isLargeScreen(this))) {
            Intent entryIntent = new Intent(this, LogEntryActivity.class);
            Bundle data = getIntent().getExtras();
            if (data != null)
                entryIntent.putExtra("patternFilter", data.getString("patternFilter"));
            startActivity(entryIntent);
            this.finish();
            // Returning before setContentLayout leaves logbookView and entryFilter null; because
            // finish() is called inside onCreate, Android skips onStart and onResume, which would
            // otherwise use them.
            return;
        }

        setTitle(getResources().getString(R.string.LogHistory));

        setContentLayout(R.layout.fragment_logbook);
        mainScreen = true;

        // Must exist before applyIntentFilter, which writes the pattern's dates into it.
        entryFilter = new LogFilter();

        logbookView = (LogbookView) findViewById(R.id.svEntryView);
        logbookView.setViewListOnClickListener(new AdapterItemClickListener(this, 3));
        logbookView.isReady = true;
        applyIntentFilter();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logbook, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onMessageReceived(final MessageEvent event) {
        Objects.toString(event);
        // Only this message path triggers a UI update; other wearable messages are ignored.
        if (event.getPath().equals("/message_refresh_after_save")) {
            runOnUiThread(new ActionRunnable(this, 0));
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is required so applyIntentFilter reads the new intent's extras instead of the
        // old ones.
        setIntent(intent);
        applyIntentFilter();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case R.id.action_new:
                Intent entryIntent = new Intent(this, LogEntryActivity.class);
                // The -2 id is passed as ENTRY_ID to LogEntryActivity.
                entryIntent.putExtra("ENTRY_ID", (long) -2);
                startActivity(entryIntent);
                break;

            case R.id.action_edit_jump:
                logbookView.chooseDate();
                break;

            case R.id.action_view_options:
                CommonUtils.showSingleChoiceDialog(this, getString(R.string.view_options), R.drawable.ic_action_sort,
                        new ListEntry[]{
                                new ListEntry(110, getString(R.string.LogDate), R.drawable.ic_radio_checked),
                                new ListEntry(getString(R.string.group_entries_by_pattern), 130, R.drawable.ic_radio_unchecked, PreferenceHelper.isTherapyPump()),
                                new ListEntry(getString(R.string.glucose_filter_area), 140, R.drawable.ic_action_stats_dark, PreferenceHelper.isTherapyPump())},
                        new DispatchingCallback(this, 10)
                );
                return true;

            case R.id.action_filter:
                // Acts as a toggle: with no active filter it opens the filter dialog, whose result
                // goes through CallbackDispatcher code 19; with an active one it switches
                // filtering off and drops the pattern filter.
                if (entryFilter.isEmpty() || !entryFilter.filterEnabled) {
                    LogFilterDialog.createFilter(this, entryFilter, new CallbackDispatcher(this, 19));
                } else {
                    logbookView.setPatternFilter(null);
                    // Only the enabled flag is cleared; the stored LOG_ENTRY_FILTER string is left
                    // as it is.
                    logbookView.getDataFilter().filterEnabled = false;
                    logbookView.refreshList();
                    invalidateOptionsMenu();
                }
                break;
        }

        return false;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_filter);
        // The "remove" icon shows only when the filter has content and is enabled, matching the
        // toggle in onOptionsItemSelected.
        boolean filterOn = !entryFilter.isEmpty() && entryFilter.filterEnabled;
        Drawable filterOffIcon = ContextCompat.getDrawable(this, R.drawable.filter_variant);
        Drawable filterOnIcon = ContextCompat.getDrawable(this, R.drawable.filter_variant_remove);
        item.setIcon(filterOn ? filterOnIcon : filterOffIcon);

        final MenuItem viewOptions = menu.findItem(R.id.action_view_options);
        // Exactly one of view options and jump-to-date is visible, chosen by whether the therapy
        // is a pump.
        viewOptions.setVisible(PreferenceHelper.isTherapyPump());

        final MenuItem editJump = menu.findItem(R.id.action_edit_jump);
        editJump.setVisible(!PreferenceHelper.isTherapyPump());
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        registerWearListeners();
        invalidateOptionsMenu();

        setRootLayout(R.id.flLogbookRoot);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When applyIntentFilter has just saved a filter, apply() has already updated the
        // in-memory preferences, so this parse sees the new value.
        entryFilter.parse(prefs.getString("LOG_ENTRY_FILTER", ""));
        logbookView.refreshList();
    }

    public final void applyFilter(LogFilter filter) {
        // The serialize round trip gives entryFilter a separate object from the one passed in.
        entryFilter = new LogFilter(filter.serialize());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("LOG_ENTRY_FILTER", entryFilter.serialize());
        editor.apply();
        // Filtering turns on only when the new filter has content; an empty filter is saved but
        // stays disabled.
        entryFilter.filterEnabled = !entryFilter.isEmpty();
        // The pattern filter may still be null here, for example when the filter came from the
        // dialog without an intent pattern.
        logbookView.setPatternFilter(patternFilter);
        logbookView.setDataFilter(entryFilter);
        logbookView.refreshList();
        invalidateOptionsMenu();
    }

    public final void applyIntentFilter() {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            String filter = data.getString("patternFilter");
            if (filter != null) {
                final Gson g = new Gson();
                patternFilter = g.fromJson(filter, PatternFilter.class);
                logbookView.setPatternFilter(patternFilter);
                // The pattern's date range becomes the entry filter's range, and applyFilter then
                // saves it and refreshes the list.
                entryFilter.fromTime = patternFilter.fromDate;
                entryFilter.toTime = patternFilter.toDate;
                applyFilter(this.entryFilter);
            }
        }
    }

}
