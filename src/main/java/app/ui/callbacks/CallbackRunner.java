/*
 * Runs one of many small callbacks, picked by an integer kind fixed at construction, by casting
 * the stored target to the type that kind expects and acting on it when run() is called. The
 * caller must pair kind and target correctly, because a mismatched or null target fails only at
 * the cast inside run(). The kinds cover SDK dialog and view-indexing steps, panel menu
 * rebuilding, calculator and food screens, the clinician list and search results, capturing a
 * token from an intent's data URI, graph refresh after loading, injection-site drawing and logbook
 * entry handling. The static set of sent view keys is the only state shared between instances.
 */
package app.ui.callbacks;

import api.ApiClient;
import com.facebook.internal.Validate;

import app.database.EntryStore;
import app.database.FoodRepository;

import app.ui.GlucoseChartView;
import app.ui.TimeSpanController;
import app.ui.ScaledPair;
import app.ui.ClickDispatcher;

import app.billing.tasks.SystemIdDao;
import app.billing.tasks.MultiTypeHolder;
import app.billing.tasks.ActionRunner;

import app.task.TaskRunner;

import app.ui2.UiHelper;

import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

import app.listeners.BackgroundLoadTask;
import app.listeners.CliniciansAdapter;
import app.listeners.GraphboardRunnable;
import app.listeners.LogEntryClickListener;
import app.listeners.KeyboardLayoutListener;
import app.listeners.BarcodeLookupTask;
import listeners.SaveListener;

import app.analytics.PatternsFragment;

import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;

import app.sync.ReportUtils;


import com.facebook.AccessToken;
import com.facebook.appevents.codeless.ViewIndexer;
import com.facebook.appevents.codeless.internal.Constants;
import com.facebook.appevents.codeless.internal.ViewHierarchy;

import ads.AdConfig;

import base.PanelHolder;
import android.view.Window;

import clinician.ClinicianHolder;

import app.core.support.ActionHandler;

import com.facebook.FacebookSdk;
import com.facebook.login.DeviceAuthDialog;
import com.garrotix.R;
import com.garrotix.activities.AnalyticsActivity;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.ClinicianActivity;
import com.garrotix.activities.ClinicianAddActivity;
import com.garrotix.activities.CliniciansListActivity;
import com.garrotix.activities.CliniciansSearchActivity;
import com.garrotix.activities.FitBitAuthenticationActivity;
import com.garrotix.activities.FoodEditActivity;
import com.garrotix.activities.GraphboardActivity;
import com.garrotix.activities.InjectionSitesActivity;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.LogbookActivity;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.comm.dto.clinician.Clinician;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodStatsRequest;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.fragments.ClinicianRowView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Selection;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a kind selector and an untyped target; kinds 0 to 28 each have their own branch, and any
 * other value, negative included, falls to the default branch.
 */
public final class CallbackRunner implements Runnable {
    /**
     * Chooses the branch in run(); it is final, so one instance always repeats the same action
     * when run again.
     */
    public final int kind;
    /**
     * Not checked when the object is built; each branch casts it, so a wrong type surfaces as
     * ClassCastException only when run() executes.
     */
    public final Object target;

    /** Keys of the views kind 3 has already reported; each is sent at most once. */
    public static final HashSet sentViewKeys = new HashSet();

    /**
     * Takes the target first and the kind second, and validates neither.
     */
    public CallbackRunner(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Each case returns right after its own work, so no branch falls through into the next
        // one.
        switch (this.kind) {
            case 0: {
                DeviceAuthDialog dialog = (DeviceAuthDialog) this.target;
                // The SDK's own step is not public; dismissing the dialog ends the login.
                dialog.dismiss();
                return;
            }
            case 1: {
                PanelHolder el = (PanelHolder) this.target;
                Window.Callback callback = el.callback;
                Menu menu = el.getMenu();
                // Only a MenuBuilder can pause item-change dispatch; any other Menu type is
                // rebuilt without that batching.
                MenuBuilder md = menu instanceof MenuBuilder ? (MenuBuilder) menu : null;
                if (md != null) {
                    // Pausing dispatch keeps the clear-and-repopulate steps from notifying
                    // listeners on every change; the finally block resumes it even if a callback
                    // throws.
                    md.stopDispatchingItemsChanged();
                }
                try {
                    menu.clear();
                    // The || short-circuits, so onPreparePanel runs only when onCreatePanelMenu
                    // returns true; if either declines, the menu is cleared again so no half-built
                    // menu is left showing.
                    if (!callback.onCreatePanelMenu(0, menu) || !callback.onPreparePanel(0, null, menu)) {
                        menu.clear();
                    }
                    return;
                } finally {
                    if (md != null) {
                        md.startDispatchingItemsChanged();
                    }
                }
            }
            case 2: {
                SystemIdDao sdi = (SystemIdDao) this.target;
                sdi.addViewMatchers();
                return;
            }
            case 3: {
                Set hashSet = FacebookSdk.getLoggingBehaviors();
                // getApplicationContext and getApplicationId need the SDK to be initialized, and
                // Validate throws before either is reached if it is not.
                Validate.sdkInitialized();
                Context appContext = FacebookSdk.getApplicationContext();
                Validate.sdkInitialized();
                String eventToken = FacebookSdk.getApplicationId();
                // target is the map of view keys to weak references of the views to report.
                HashMap viewsMap = (HashMap) this.target;
                HashSet hashSet2 = sentViewKeys;
                JSONArray jsonArray = new JSONArray();
                // Keys already in sentViewKeys are skipped, so each view key is reported at most
                // once for the life of the process.
                for (Map.Entry entry : (Set<Map.Entry>) viewsMap.entrySet()) {
                    String key = (String) entry.getKey();
                    if (sentViewKeys.contains(key)) {
                        continue;
                    }
                    // A cleared weak reference gives null; that entry is skipped and its key is
                    // not marked, so the same key can still be reported later if it maps to a live
                    // view.
                    View view = (View) ((WeakReference) entry.getValue()).get();
                    if (view != null) {
                        // The key is marked before the dictionary is built, so a view whose
                        // dictionary turns out empty is never tried again either.
                        sentViewKeys.add(key);
                        JSONObject json = ViewHierarchy.getDictionaryOfView(view);
                        if (json.length() > 0) {
                            jsonArray.put(json.toString());
                        }
                    }
                }
                // No request is made when nothing new was collected; executeAndWait blocks the
                // calling thread until the request finishes.
                if (jsonArray.length() > 0) {
                    ViewIndexer.buildAppIndexingRequest(jsonArray.toString(), AccessToken.getCurrentAccessToken(), eventToken, Constants.APP_INDEXING).executeAndWait();
                }
                return;
            }
            case 4: {
                AdConfig b = (AdConfig) this.target;
                // Turns the drawable's animation on, then asks it to redraw.
                b.setAnimating(true);
                b.invalidateSelf();
                return;
            }
            case 5: {
                StatsEngine statsEngine = (StatsEngine) this.target;
                statsEngine.reloadStats();
                return;
            }
            case 6: {
                AnalyticsActivity fc = (AnalyticsActivity) this.target;
                TimeSpanController controller = fc.timeSpanController;
                // timeSpanController may be null; the fragment refresh below runs either way.
                if (controller != null) {
                    controller.reload();
                }
                // Slot 1 of fragments must hold a PatternsFragment, or this cast throws.
                PatternsFragment patternsFragment = (PatternsFragment) fc.fragments[1];
                patternsFragment.refreshItems();
                return;
            }
            case 7: {
                KeyboardLayoutListener layoutListener = (KeyboardLayoutListener) this.target;
                CalculatorActivity activity = (CalculatorActivity) layoutListener.activity;
                // Shows the calculator content once the keyboard layout listener has fired.
                activity.contentView.setVisibility(View.VISIBLE);
                return;
            }
            case 8: {
                BarcodeLookupTask lookupTask = (BarcodeLookupTask) this.target;
                // Offers to create a new food for the scanned barcode only when the lookup found
                // no results; with one or more results nothing happens.
                if (lookupTask.activity.foodResults.size() == 0) {
                    CalculatorActivity.confirmNewFood(lookupTask.activity, lookupTask.barcode);
                }
                return;
            }
            case 9: {
                ActionHandler handler = (ActionHandler) this.target;
                // handler.third must be the CalculatorActivity and handler.second the barcode
                // string.
                CalculatorActivity.confirmNewFood((CalculatorActivity) handler.third, (String) handler.second);
                return;
            }
            case 10: {
                BarcodeLookupTask lookupTask = (BarcodeLookupTask) this.target;
                // Unlike kind 8, this prompts for a new food whatever the result list holds.
                CalculatorActivity.confirmNewFood(lookupTask.activity, lookupTask.barcode);
                return;
            }
            case 11: {
                ActionHandler handler = (ActionHandler) this.target;
                try {
                    // Posts the food's name and source, together with the activity's current
                    // filter, to the stats endpoint; failures inside the try are caught and only
                    // turned into a stack-trace string, so they do not propagate.
                    ApiClient apiClient = new ApiClient((CalculatorActivity) handler.third);
                    Food food = (Food) handler.first;
                    FoodStatsRequest request = new FoodStatsRequest(((CalculatorActivity) handler.third).foodFilter, food.name, food.getSourceName());
                    apiClient.postJson("/food/stats", apiClient.gson.toJson(request)).toString();
                } catch (Exception e) {
                    ((CalculatorActivity) handler.third).getClass();
                    Log.getStackTraceString(e);
                }
                return;
            }
            case 12: {
                CalculatorActivity calculatorActivity = (CalculatorActivity) this.target;
                // Keyed by input_id, so selections sharing an input_id collapse to the last one
                // seen; for example, two selected foods with input_id 7 leave a single entry.
                HashMap map = new HashMap();
                FoodRepository foodDAO = new FoodRepository(calculatorActivity);
                for (IngredientDetails details : calculatorActivity.selectedFoods) {
                    Food food = details.food;
                    // Only foods with a positive food_id are synced; a food_id of 0 or below is
                    // left out.
                    if (food.food_id > 0) {
                        long inputId = food.input_id;
                        map.put(inputId, details.food);
                    }
                }
                try {
                    // Copies the deduplicated foods into a list for syncRecentFoods; an empty
                    // selection still calls it with an empty list, and any exception from the sync
                    // is caught and the method returns normally.
                    ArrayList arrayList = new ArrayList();
                    for (Food foodX : (Collection<Food>) map.values()) {
                        arrayList.add(foodX);
                    }
                    foodDAO.syncRecentFoods(arrayList);
                    return;
                } catch (Exception e2) {
                    Log.getStackTraceString(e2);
                    return;
                }
            }
            case 13:
                ClinicianHolder clinicianHolder = (ClinicianHolder) this.target;
                ClinicianActivity clinicianActivity = (ClinicianActivity) clinicianHolder.activity;
                // Closes the clinician screen without starting anything else.
                clinicianActivity.finish();
                return;
            case 14:
                ClinicianHolder clinicianHolder2 = (ClinicianHolder) this.target;
                ClinicianAddActivity clinicianAddActivity = (ClinicianAddActivity) clinicianHolder2.activity;
                // Finishes the add screen and opens the clinician list in its place.
                clinicianAddActivity.finish();
                Intent listIntent = new Intent(clinicianAddActivity, CliniciansListActivity.class);
                clinicianAddActivity.startActivity(listIntent);
                return;
            case 15:
                ActionRunner actionRunner = (ActionRunner) this.target;
                // A null arg opens the add screen; an empty, non-null list takes the row-building
                // path and leaves the container empty.
                List<Clinician> clinicians = (List<Clinician>) actionRunner.arg;
                CliniciansListActivity cliniciansListActivity = (CliniciansListActivity) actionRunner.owner;
                if (clinicians == null) {
                    // No clinician list: open the add screen instead
                    cliniciansListActivity.startActivity(new Intent(cliniciansListActivity, ClinicianAddActivity.class));
                    cliniciansListActivity.finish();
                } else {
                    // One row per clinician
                    cliniciansListActivity.loadingView.setVisibility(View.GONE);
                    // Old rows are removed first so that running this again does not duplicate the
                    // list.
                    cliniciansListActivity.listContainer.removeAllViews();
                    for (Clinician clinician : clinicians) {
                        ClinicianRowView clinicianRow = new ClinicianRowView(cliniciansListActivity);
                        clinicianRow.initViews();
                        // Tapping a row dispatches ClickDispatcher kind 12 with this clinician.
                        clinicianRow.setSelectionListener(new ClickDispatcher(12, cliniciansListActivity, clinician));
                        // Practice name
                        if (clinician.type.equals("TYPE_CLINIC_USER") && clinician.practice_name != null && !clinician.practice_name.isEmpty()) {
                            clinicianRow.setName(clinician.practice_name);
                        } else {
                            clinicianRow.setName(cliniciansListActivity.getString(R.string.titled_name_format, clinician.firstname, clinician.lastname));
                        }
                        clinicianRow.setOrganization(clinician.address);
                        clinicianRow.setEmail(cliniciansListActivity.getString(R.string.e_mail) + ": " + clinician.email);
                        clinicianRow.setPhone(cliniciansListActivity.getString(R.string.phone) + ": " + clinician.cell_phone_number);
                        // Patient approval is checked second, so when both flags are set its
                        // message wins; with neither flag set, null is passed as the info message.
                        String status = null;
                        if (clinician.needs_owner_approval) {
                            status = cliniciansListActivity.getString(R.string.clinician_owner_approval);
                        }
                        if (clinician.needs_patient_approval) {
                            status = cliniciansListActivity.getString(R.string.clinician_patient_approval);
                        }
                        clinicianRow.setInfoMessage(status);
                        cliniciansListActivity.listContainer.addView(clinicianRow);
                        // A blank themed text view, full width and spacing_medium tall, is added
                        // after each row as a gap.
                        TextView spacer = new TextView(new ContextThemeWrapper(cliniciansListActivity, R.style.AppTheme), null, 0);
                        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, cliniciansListActivity.getResources().getDimensionPixelSize(R.dimen.spacing_medium));
                        spacer.setLayoutParams(lp);
                        cliniciansListActivity.listContainer.addView(spacer);
                        {
                            // Each row starts its own thread that loads data for the clinician's
                            // monitor_user_id into that row, so n clinicians start n threads.
                            BackgroundLoadTask getNameTask = new BackgroundLoadTask(cliniciansListActivity, new ApiClient(cliniciansListActivity), clinician.monitor_user_id, clinicianRow, 0);
                            Thread getNameThread = new Thread(getNameTask);
                            getNameThread.start();
                        }
                    }
                    // Applied once after the loop, to the whole root view, using the saved font
                    // scale.
                    UiHelper.applyTextScale(cliniciansListActivity.rootView, PreferenceHelper.getFontScale());
                }
                return;
            case 16:
                MultiTypeHolder holder = (MultiTypeHolder) this.target;
                List<Clinician> clinicians2 = (List<Clinician>) holder.primary;
                // A null result list leaves the search screen unchanged.
                if (clinicians2 != null) {
                    int count = CliniciansSearchActivity.defaultSelection;
                    // Show the search results
                    CliniciansSearchActivity searchActivity = (CliniciansSearchActivity) holder.secondary;
                    // A new adapter replaces any earlier one, while each run adds one more touch
                    // listener to the list.
                    searchActivity.clinicianLoader = new CliniciansAdapter(searchActivity, searchActivity, clinicians2);
                    searchActivity.resultsList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener());
                    searchActivity.resultsList.setAdapter(searchActivity.clinicianLoader);
                    searchActivity.resultsList.setVisibility(View.VISIBLE);
                    // The empty view is made INVISIBLE rather than GONE, so it still takes up
                    // layout space.
                    searchActivity.emptyView.setVisibility(View.INVISIBLE);
                    UiHelper.applyTextScale(searchActivity.rootView, PreferenceHelper.getFontScale());
                }
                return;
            case 17:
                FitBitAuthenticationActivity fa = (FitBitAuthenticationActivity) this.target;
                try {
                    // getDataString returns null when the intent carries no data; indexOf on null
                    // then throws, and the catch prints and returns without finishing the screen.
                    String dataString = fa.getIntent().getDataString();
                    // Takes the token from the URI fragment: for a data string ending in
                    // "#access_token=abc&user_id=9", 14 is the length of "#access_token=", and the
                    // substring up to the next "&" gives "abc".
                    int startIndex = dataString.indexOf("#access_token=");
                    // If the marker is absent, accessToken keeps whatever value it already had.
                    if (startIndex != -1) {
                        int endIndex = dataString.indexOf("&", startIndex + 1);
                        // With no later "&", the token runs to the end of the string.
                        if (endIndex == -1) {
                            endIndex = dataString.length();
                        }
                        fa.accessToken = dataString.substring(startIndex + 14, endIndex);
                    }

                    // Get and update a shared pref
                    TaggedHolder prefsStore = PrefsHelper.edit(fa);
                    // Sets the feature flag, stores the token and resets both last-check times to
                    // 0; nothing is written until commitEdits.
                    prefsStore.putBooleanPref("pref_use_fitbit", true);
                    prefsStore.putStringIfEnabled("PREF_FITBIT_TOKEN", fa.accessToken, true);
                    prefsStore.putLongPref(0, "PREF_Fitbit_LAST_CHECK_TIME_WEIGHT");
                    prefsStore.putLongPref(0, "PREF_Fitbit_LAST_CHECK_TIME_ACTIVITIES");
                    prefsStore.commitEdits();

                    // Runs only after the preferences have been committed.
                    FitBitAuthenticationActivity.connectFitbit(fa);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                {
                    try {
                        // Reached only if every step above succeeded; any exception while leaving
                        // this screen is ignored.
                        fa.finish();
                        Intent intent = new Intent(fa, ManageDataActivity.class);
                        // CLEAR_TOP reuses an existing ManageDataActivity in the task and drops
                        // the activities above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        fa.startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
                return;
            case 18:
                FoodEditActivity foodEditActivity = (FoodEditActivity) this.target;
                // Clears the name field's selection and focus and puts the cursor back at position
                // 0.
                Selection.removeSelection(foodEditActivity.nameInput.getText());
                foodEditActivity.nameInput.clearFocus();
                foodEditActivity.nameInput.setSelection(0);
                return;
            case 19:
                KeyboardLayoutListener layoutListener2 = (KeyboardLayoutListener) this.target;
                FoodEditActivity foodEditActivity2 = (FoodEditActivity) layoutListener2.activity;
                // Shows the food edit content once the keyboard layout listener has fired.
                foodEditActivity2.contentView.setVisibility(View.VISIBLE);
                return;
            // Kinds 20, 22 and 24 run the same three steps on a GraphboardRunnable.
            case 20:
                GraphboardRunnable genericHandler = (GraphboardRunnable) this.target;
                // postInvalidate can be called off the UI thread. SCREEN_ORIENTATION_UNSPECIFIED
                // undoes the lock held while loading.
                genericHandler.activity.graphFragment.graphView.postInvalidate();
                // Closes the loading dialog now that the graph has been told to redraw.
                genericHandler.progressDialog.dismiss();
                genericHandler.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 21:
                // Same ending as kind 20, but here the chart is the task's target, the dialog its
                // view and the activity its owner; invalidate, unlike postInvalidate, must run on
                // the UI thread.
                BackgroundLoadTask lifecycleHandler = (BackgroundLoadTask) this.target;
                ((GlucoseChartView) lifecycleHandler.target).invalidate();
                ((ProgressDialog) lifecycleHandler.view).dismiss();
                GraphboardActivity gba = (GraphboardActivity) lifecycleHandler.owner;
                gba.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 22:
                GraphboardRunnable genericHandler2 = (GraphboardRunnable) this.target;
                genericHandler2.activity.graphFragment.graphView.postInvalidate();
                genericHandler2.progressDialog.dismiss();
                genericHandler2.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 23:
                GraphboardActivity fragment = (GraphboardActivity) this.target;
                // Applies the activity's textSize to the graph before redrawing; invalidate must
                // run on the UI thread.
                fragment.graphFragment.graphView.setTextSize(fragment.textSize);
                fragment.graphFragment.graphView.invalidate();
                return;
            case 24:
                GraphboardRunnable genericHandler3 = (GraphboardRunnable) this.target;
                genericHandler3.activity.graphFragment.graphView.postInvalidate();
                genericHandler3.progressDialog.dismiss();
                genericHandler3.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 25:
                InjectionSitesActivity sd = (InjectionSitesActivity) this.target;
                // Landscape uses bitmap mode 2; portrait uses 1 when the back is shown and 0 when
                // the front is shown, and either way the options menu is then rebuilt.
                if (sd.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    sd.snapshot = sd.bodyView.getBitmap(2);
                    sd.invalidateOptionsMenu();
                } else {
                    sd.snapshot = sd.bodyView.getBitmap(!sd.showFront ? 1 : 0);
                    sd.invalidateOptionsMenu();
                }

                // Highlight the dot at siteIndex2 when the current mode shows it
                if (sd.siteIndex2 > -1) {
                    ScaledPair dotCoords = sd.bodyView.getDot(sd.siteIndex2);
                    int viewMode = sd.bodyView.mode;
                    // Mode 2 shows every dot, mode 0 shows indices below 1000 and mode 1 shows
                    // 1000 and above; for example, index 1005 is highlighted in modes 1 and 2
                    // only.
                    if ((viewMode == 2 ||
                            (dotCoords.index < 1000 && viewMode == 0) ||
                            (dotCoords.index >= 1000 && viewMode == 1))) {
                        sd.bodyView.pressedDot = dotCoords;
                        sd.bodyView.invalidate();
                    }
                }

                // Select the dot at siteIndex
                if (sd.siteIndex > -1) {
                    // A siteIndex of -1 or lower leaves the current selection alone.
                    sd.selectedSite = sd.bodyView.getDot(sd.siteIndex);
                    sd.bodyView.selectDot(sd.bodyView.getDot(sd.siteIndex));
                }
                return;
            case 26:
                LogEntryClickListener clickListener = (LogEntryClickListener) this.target;
                LogEntryActivity logEntryActivity = clickListener.activity;
                // Reloads the logbook, then clears the stored choices on the same activity.
                logEntryActivity.refreshLogbook();
                LogEntryActivity.clearLogbookChoices(clickListener.activity);
                return;
            case 27:
                SaveListener saveListener = (SaveListener) this.target;
                LogEntryActivity activity = saveListener.activity;
                // Sets dbHelper from EntryStore.getInstance before the current entry is marked
                // deleted by its externalId.
                activity.dbHelper = EntryStore.getInstance(activity);
                activity.dbHelper.markEntryDeleted(activity.currentEntry.externalId);
                activity.refreshLogbook();
                activity.showMainPage();
                // Without an embedded logbook view, this opens LogbookActivity and finishes this
                // screen; otherwise the logbook is refreshed in place.
                if (activity.logbookView == null) {
                    Intent logbookIntent = new Intent(activity, LogbookActivity.class);
                    activity.startActivity(logbookIntent);
                    activity.finish();
                } else {
                    activity.refreshLogbook();
                }
                Toast.makeText(activity, activity.getResources().getString(R.string.logbook_record_deleted), Toast.LENGTH_LONG).show();
                // Starts a sync after the deletion, with only the fifth flag set to true.
                ReportUtils.startSync(saveListener.activity, false, false, false, true, false, false);
                return;
            case 28: {
                TaskRunner handler = (TaskRunner) this.target;
                ((LogEntryActivity) handler.payload).readEntryFromBundle((Bundle) handler.target);
                return;
            }
            // Any kind outside 0 to 28 lands here and expects a KeyboardLayoutListener whose
            // activity is a LogEntryActivity.
            default: {
                KeyboardLayoutListener layoutListener3 = (KeyboardLayoutListener) this.target;
                LogEntryActivity logEntryActivity3 = (LogEntryActivity) layoutListener3.activity;
                logEntryActivity3.contentView.setVisibility(View.VISIBLE);
                return;
            }
        }
    }
}
