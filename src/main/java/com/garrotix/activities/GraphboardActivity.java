/*
 * Hosts a glucose chart fragment and keeps the chart's display options in default
 * SharedPreferences. onCreate reads the stored options (text size, scale and seven category
 * toggles) into the GlucoseChartView, while onSaveInstanceState and onRestoreInstanceState carry
 * the current scale and time across recreation. The options menu opens dialogs for zoom, visible
 * categories and a jump-to-date picker, and their callbacks lead back into setGraphScale,
 * setShowBolusGir, setShowBasalGir and setGraphTextSize. Work that reloads chart data runs on a
 * new thread behind a modal progress dialog. onSyncResult drops cached entries and reloads the
 * range that was cached before.
 */
package com.garrotix.activities;

import app.database.EntryStore;
import app.database.InsulinCatalog;

import app.ui.GlucoseChartView;
import app.ui.DateDialog;

import app.billing.tasks.ActionRunner;

import app.ui2.UiHelper;
import app.ui2.ListEntry;

import app.listeners.BackgroundLoadTask;
import app.listeners.GraphboardRunnable;
import app.listeners.GraphboardSettingRunnable;
import app.listeners.DateSetListener;
import com.garrotix.activities.BaseActivity;

import app.ui.callbacks.CallbackRunner;

import app.insulin.StatsEngine;

import app.oauth.util.CommonUtils;

import app.loader.StartupTask;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.garrotix.R;
import com.garrotix.fragments.GraphViewFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GraphboardActivity extends BaseActivity {

    public GraphViewFragment graphFragment;
    /**
     * Overwritten in onCreate from GRAPH_TEXT_SIZE, whose default there is 1.4, so 1.5 only holds
     * before onCreate runs.
     */
    public float textSize = 1.5f;

    /**
     * With applySituation true the change runs on a background thread (GraphboardRunnable, code 2)
     * behind a non-cancelable progress dialog; otherwise GraphboardSettingRunnable with code 6 is
     * posted to the UI thread.
     */
    public final void setShowBolusGir(boolean show, boolean applySituation) {
        UiHelper.lockOrientation(this);
        if (applySituation) {
            final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.apply_changes), true);
            Thread thread = new Thread(new GraphboardRunnable(this, show, progress, 2));
            thread.start();
        } else {
            runOnUiThread(new GraphboardSettingRunnable(this, show, 6));
        }
        // The preference is written on the calling thread whichever path was taken, so it is
        // stored before any background work has finished.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("SHOW_BOLUS_GIR", show);
        editor.apply();
    }

    /**
     * Same flow as setShowBolusGir, using code 0 for both runnables and the SHOW_BASAL_GIR key.
     */
    public final void setShowBasalGir(boolean show, boolean applySituation) {
        UiHelper.lockOrientation(this);
        if (applySituation) {
            final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.please_wait), getResources().getString(R.string.apply_changes), true);
            Thread thread = new Thread(new GraphboardRunnable(this, show, progress, 0));
            thread.start();
        } else {
            runOnUiThread(new GraphboardSettingRunnable(this, show, 0));
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("SHOW_BASAL_GIR", show);
        editor.apply();
    }

    public final void setGraphTextSize(float textSize_) {
        // The field is updated before CallbackRunner code 23 is posted, and the value is persisted
        // to GRAPH_TEXT_SIZE so onCreate restores it next time.
        textSize = textSize_;
        runOnUiThread(new CallbackRunner(this, 23));
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putFloat("GRAPH_TEXT_SIZE", textSize_);
        editor.apply();
    }

    @Override
    public final String getScreenName() {
        return "GraphboardActivity";
    }

    @Override
    public final void onSyncResult(String error) {
        // May arrive off the UI thread, which is why the redraw below uses postInvalidate rather
        // than invalidate.
        GlucoseChartView gv = graphFragment.graphView;
        EntryStore repository = gv.repository;
        InsulinCatalog graphData = gv.graphData;
        // Drop the cached entries and reload the previously cached range.
        repository.cachedEntries = new ArrayList<>();
        // The old bounds must be read before they are reset to -1; swapping these steps would
        // reload from Date(-1).
        Date start = new Date(repository.cacheStart);
        Date end = new Date(repository.cacheEnd);
        repository.cacheStart = -1L;
        repository.cacheEnd = -1L;
        // Reloads exactly the range that was cached before the sync, filling graphData.
        repository.getEntriesWithBasalRates(start, end, graphData);
        graphFragment.graphView.postInvalidate();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getResources().getString(R.string.graph);
        // In portrait the title is a single space so the action bar shows no text; landscape shows
        // the localized graph title.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setTitle(" ");
        else
            setTitle(title);

        setContentLayout(R.layout.fragment_graphboard);
        mainScreen = true;

        graphFragment = (GraphViewFragment) getFragmentManager().findFragmentById(R.id.otGraph);
        Bundle data = getIntent().getExtras();
        if (data != null) {
            // A reset request clears the repository cache and both event lists before the chart
            // time is set below.
            if (data.getBoolean("reset")) {
                GlucoseChartView gv = graphFragment.graphView;
                gv.repository.resetCache();
                InsulinCatalog graphData = gv.graphData;
                graphData.pendingEvents.clear();
                graphData.mergedEvents.clear();
            }
            // Mark used.
            getIntent().putExtra("reset", false);
        }

        // The chart starts at the current time; after recreation onRestoreInstanceState runs later
        // and overrides this with the saved time.
        graphFragment.graphView.setTime(System.currentTimeMillis());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        textSize = prefs.getFloat("GRAPH_TEXT_SIZE", 1.4f);
        // The stored scale applies only to a fresh start; on recreation the saved scale is
        // restored in onRestoreInstanceState instead.
        if (savedInstanceState == null)
            graphFragment.graphView.setScale(prefs.getInt("GRAPH_SCALE", 0));
        graphFragment.graphView.setTextSize(textSize);
        graphFragment.graphView.showGlucoseValues = prefs.getBoolean("SHOW_GLUCOSE_VALUES", true);
        graphFragment.graphView.setShowBolusGIR(prefs.getBoolean("SHOW_BOLUS_GIR", true));
        graphFragment.graphView.setShowBasalGIR(prefs.getBoolean("SHOW_BASAL_GIR", true));
        graphFragment.graphView.showMarkers = prefs.getBoolean("SHOW_MARKERS", true);
        graphFragment.graphView.showSensorData = prefs.getBoolean("SHOW_SENSOR_DATA", true);
        graphFragment.graphView.showMedications = prefs.getBoolean("SHOW_MEDICATIONS", true);
        graphFragment.graphView.showExercises = prefs.getBoolean("SHOW_EXERCISES", true);

        graphFragment.getView();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_graphboard, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;

        final GlucoseChartView gv = graphFragment.graphView;

        // True only when all seven categories are shown; it decides how the first "all entries"
        // row is marked.
        boolean flag = gv.getShowGlucoseValues() && gv.getShowBolusGIR() && gv.getShowBasalGIR() && gv.getShowMarkers() && gv.getShowSensorData() && gv.getShowMedications() && gv.getShowExercises();
        switch (item.getItemId()) {
            case R.id.action_zoom: {
                String zoomTitle = getString(R.string.zoom_level);
                // The third argument is 2 for the row matching the current scale and 3 for the
                // others, so exactly one of scales 0 to 3 is marked; a scale outside 0..3 marks
                // none.
                ListEntry scale6h = new ListEntry(100, getString(R.string.scale_6h), gv.getScale() == 0 ? 2 : 3, null);
                scale6h.useRadio = true;
                ListEntry scale12h = new ListEntry(110, getString(R.string.scale_12h), gv.getScale() == 1 ? 2 : 3, null);
                scale12h.useRadio = true;
                ListEntry scale24h = new ListEntry(120, getString(R.string.scale_24h), gv.getScale() == 2 ? 2 : 3, null);
                scale24h.useRadio = true;
                ListEntry scale3day = new ListEntry(130, getString(R.string.scale_3day), gv.getScale() == 3 ? 2 : 3, null);
                scale3day.useRadio = true;
                CommonUtils.showSingleChoiceDialog(this, zoomTitle, R.drawable.ic_action_search,
                        new ListEntry[]{scale6h, scale12h, scale24h, scale3day},
                        new ActionRunner(this, gv, 9)
                );
                return true;
            }

            case R.id.action_view_settings:
                // Rows 110 to 170 mirror each category's current visibility with 2 or 3; the last
                // row has no state and carries a text-size icon.
                CommonUtils.showSingleChoiceDialog(this, getString(R.string.view_settings), R.drawable.ic_action_view,
                        new ListEntry[]{
                                new ListEntry(100, getString(R.string.all_entries), flag ? 2 : 3, null),
                                new ListEntry(110, getString(R.string.record_glucose_value_data), gv.getShowGlucoseValues() ? 2 : 3, null),
                                new ListEntry(120, getString(R.string.record_bolus_gir_data), gv.getShowBolusGIR() ? 2 : 3, null),
                                new ListEntry(130, getString(R.string.record_basal_gir_data), gv.getShowBasalGIR() ? 2 : 3, null),
                                new ListEntry(140, getString(R.string.record_markers_data), gv.getShowMarkers() ? 2 : 3, null),
                                new ListEntry(150, getString(R.string.record_sensor_data), gv.getShowSensorData() ? 2 : 3, null),
                                new ListEntry(160, getString(R.string.record_medications_data), gv.getShowMedications() ? 2 : 3, null),
                                new ListEntry(170, getString(R.string.record_exercises_data), gv.getShowExercises() ? 2 : 3, null),
                                new ListEntry(180, getString(R.string.text_size) + " ...", R.drawable.ic_format_text)},
                        new StartupTask(this, flag, gv, 1));
                return true;

            case R.id.action_jump_to_date:
                // The initial picker date is the chart's current time split into year, month and
                // day, for example 1 March when the chart shows that day.
                adjustLoadingCount(false, true);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(gv.getTime());
                DateDialog.show(this, getString(R.string.jump_to_date),
                        new DateSetListener(0, this, gv),
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // This case breaks instead of returning, so the method returns false even though
                // the item was handled.
                break;

        }

        return false;
    }

    @Override
    public final void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Restoration is skipped while the fragment is null; the keys match those written in
        // onSaveInstanceState.
        if (graphFragment != null) {
            int scaleId = state.getInt("graphViewScale");
            long time = state.getLong("graphViewTime");
            graphFragment.graphView.setScale(scaleId);
            graphFragment.graphView.setTime(time);
        }
    }

    @Override
    public final void onResume() {
        setRootLayout(R.id.rlGraphboardRoot);
        super.onResume();

        // Called for its effect of obtaining the StatsEngine instance; the returned object is not
        // kept.
        StatsEngine.getInstance(this);
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt("graphViewScale", graphFragment.graphView.getScale());
        state.putLong("graphViewTime", graphFragment.graphView.getTime());
    }

    public final void setGraphScale(final GlucoseChartView graph, final int scale) {
        // Only scales 0 to 2 are persisted; choosing scale 3 leaves GRAPH_SCALE at its previous
        // value, for example 1, which is what the next fresh start uses.
        if (scale < 3) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putInt("GRAPH_SCALE", scale);
            editor.apply();
        }

        UiHelper.lockOrientation(this);

        final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.graph_scale), getResources().getString(R.string.graph_scale_loading), true);
        // The data for the new scale is loaded on a background thread by BackgroundLoadTask with
        // code 1 while the progress dialog blocks input.
        Thread thread = new Thread(new BackgroundLoadTask(this, graph, scale, progress, 1));
        thread.start();
    }

}
