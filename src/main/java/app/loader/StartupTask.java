/*
 * Plays one of three roles, chosen by the constructor. As a loader observer (kind 0) it forwards
 * each result to LoaderCallbacks.onLoadFinished and marks delivery in reloadSaved. With the
 * four-argument constructor, target is an activity and source a helper object: start and end run
 * the splash startup, and onItemPicked handles graph menu choices. Each method casts target and
 * source to the types its role needs, so a call on an instance built for another role throws
 * ClassCastException. The reloadSaved flag means something different in each role.
 */
package app.loader;

import app.database.EntryStore;
import app.database.FoodRepository;
import app.listeners.DispatchingCallback;
import app.listeners.GraphboardRunnable;
import app.listeners.GraphboardSettingRunnable;
import app.compat.ActionRunnable;
import app.oauth.util.CommonUtils;
import app.task.TaskRunner;
import app.ui.GlucoseChartView;
import app.ui2.ItemPickListener;
import app.ui2.ListEntry;
import app.ui2.PlaybackListener2;
import app.ui2.UiHelper;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.Observer;

import com.garrotix.activities.GraphboardActivity;
import com.garrotix.activities.SplashActivity;

import com.garrotix.activities.BaseActivity;

import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

/**
 * Observer for loader results; activities also use it as an item-pick listener
 * and as the startup listener of the splash screen.
 */
@SuppressWarnings("rawtypes")
public final class StartupTask implements Observer, ItemPickListener, PlaybackListener2 {
    /**
     * What target and source hold depends on the constructor: a LoaderCallbacks and Loader, or
     * an activity and a helper object.
     */
    public final Object target;
    /**
     * With the loader constructor this starts false and turns true on the first onChanged.
     * Otherwise it is the caller's force flag, read by start and onItemPicked.
     */
    public boolean reloadSaved;

    public final Object source;
    /**
     * Always 0 for loader observers; otherwise it is the last constructor argument. Only kind 0
     * makes toString delegate to the callbacks.
     */
    public final int kind;

    public StartupTask(Loader loader, LoaderCallbacks callback) {
        kind = 0;
        reloadSaved = false;
        source = loader;
        target = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onChanged(Object data) {
        // Set before the callback runs, so LoaderViewModel.onCleared calls onLoaderReset only for
        // observers that received data.
        reloadSaved = true;
        ((LoaderCallbacks) target).onLoadFinished(
                (Loader) source, data);
    }

    /**
     * The last argument becomes kind, so passing 0 here makes toString cast an activity to
     * LoaderCallbacks.
     */
    public StartupTask(BaseActivity context, boolean force, Object pretask, int dummy) {
        kind = dummy;
        target = context;
        reloadSaved = force;
        source = pretask;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 0:
                return ((LoaderCallbacks) target).toString();
        }
        return super.toString();
    }

    /**
     * Runs on the calling thread and posts each status text to the UI thread through a TaskRunner.
     * After upgradeDatabase it blocks on the CountDownLatch held in source until some other party
     * counts it down; an interrupt is printed and startup goes on. Only when forced does it then
     * show a further message and may seed food data.
     */
    @Override
    public void start() {
        SplashActivity splashActivity = (SplashActivity) target;

        // Example: not forced, versionCode 5 and previousVersion 4 takes the first text. A forced
        // run, or an equal version code, takes the second.
        if (!reloadSaved && splashActivity.packageInfo.versionCode > splashActivity.previousVersion) {
            String text = splashActivity.getString(2131888103);
            splashActivity.runOnUiThread(new TaskRunner(splashActivity, 17, text, false));
        } else {
            String text = splashActivity.getString(2131887050);
            splashActivity.runOnUiThread(new TaskRunner(splashActivity, 17, text, false));
        }

        int latestVersion = SplashActivity.NONE;
        splashActivity.upgradeDatabase();
        try {
            ((CountDownLatch) source).await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (reloadSaved) {
            String initText = splashActivity.getString(2131887051);
            splashActivity.runOnUiThread(new TaskRunner(splashActivity, 17, initText, false));
            HashSet loadedScripts = FoodRepository.units;
            int count = EntryStore.getInstance(splashActivity).getMaxFoodInputId();
            // Seeding runs only when the largest food input id is 0 or less. The base script runs
            // before the script that adds ounce servings, which gets its own suffix argument.
            if (count <= 0) {
                FoodRepository.initFoodsFromAsset(splashActivity, "FOOD_SQL_SCRIPT.sql", "");
                FoodRepository.initFoodsFromAsset(splashActivity, "FOOD_ADD_OZ_SERVINGS_SQL_SCRIPT.sql", "_FOOD_ADD_OZ_SERVINGS_SQL_SCRIPT");
            }
        }
    }

    /**
     * The ActionRunnable is handed to the region check; only when that check returns false does
     * the splash route straight to the next screen.
     */
    @Override
    public void end() {
        ActionRunnable r = new ActionRunnable(this, 19);
        SplashActivity splashActivity = (SplashActivity) target;
        if (!SplashActivity.checkRegionRestriction(splashActivity, r))
            splashActivity.routeToNextScreen();
    }

    /**
     * Target must be the graph activity and source its chart view. The entry key picks the action,
     * and a key outside the listed cases does nothing.
     */
    @Override
    public void onItemPicked(ListEntry e) {
        GraphboardActivity g = (GraphboardActivity) target;
        GlucoseChartView v = (GlucoseChartView) source;
        switch (e.key) {
            // Orientation is locked before the progress dialog shows, and the load runs on a new
            // thread. The load direction is the inverse of reloadSaved.
            case 100: {
                boolean loadOlder = !reloadSaved;
                UiHelper.lockOrientation(g);
                ProgressDialog dialog = ProgressDialog.show(g, g.getResources().getString(2131887721),
                        g.getResources().getString(2131887720), true);
                new Thread(new GraphboardRunnable(g, loadOlder, dialog, 1)).start();

                break;
            }
            case 110: {
                // Each toggle reads the chart's current Boolean, which the negation unboxes, so it
                // must not be null. The new value is applied on the UI thread and saved with
                // apply, which writes the preference in the background.
                Boolean currentValue = v.getShowGlucoseValues();
                boolean on = !currentValue;
                g.runOnUiThread(new GraphboardSettingRunnable(g, on, 5));
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(g).edit();
                editor.putBoolean("SHOW_GLUCOSE_VALUES", on);
                editor.apply();

                break;
            }
            case 120: {
                Boolean currentValue = v.getShowBolusGIR();
                boolean on = !currentValue;
                // Bolus and basal toggles pass the new value to activity setters with true as the
                // second argument instead of writing preferences here.
                g.setShowBolusGir(on, true);

                break;
            }
            case 130: {
                Boolean currentValue = v.getShowBasalGIR();
                boolean on = !currentValue;
                g.setShowBasalGir(on, true);

                break;
            }
            case 140: {
                Boolean currentValue = v.getShowMarkers();
                boolean on = !currentValue;
                g.runOnUiThread(new GraphboardSettingRunnable(g, on, 1));
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(g).edit();
                editor.putBoolean("SHOW_MARKERS", on);
                editor.apply();

                break;
            }
            case 150: {
                Boolean currentValue = v.getShowSensorData();
                boolean on = !currentValue;
                g.runOnUiThread(new GraphboardSettingRunnable(g, on, 2));
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(g).edit();
                editor.putBoolean("SHOW_SENSOR_DATA", on);
                editor.apply();

                break;
            }
            case 160: {
                Boolean currentValue = v.getShowMedications();
                boolean on = !currentValue;
                g.runOnUiThread(new GraphboardSettingRunnable(g, on, 3));
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(g).edit();
                editor.putBoolean("SHOW_MEDICATIONS", on);
                editor.apply();

                break;
            }
            case 170: {
                Boolean currentValue = v.getShowExercises();
                boolean on = !currentValue;
                g.runOnUiThread(new GraphboardSettingRunnable(g, on, 4));
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(g).edit();
                editor.putBoolean("SHOW_EXERCISES", on);
                editor.apply();

                break;
            }
            case 180: {
                String title = g.getString(2131886993);
                // Each size entry gets state 2 when g.textSize equals its value exactly and 3
                // otherwise. For example, textSize 1.4f marks only the second entry. Any other
                // size marks none. The choice goes to a DispatchingCallback with code 9, not back
                // to this listener, so the entry keys 100 to 130 do not clash with this menu's
                // keys.
                ListEntry size1 = new ListEntry(100, g.getString(2131886937), (g.textSize == 1.0f) ? 2 : 3, null);
                size1.useRadio = true;
                ListEntry size2 = new ListEntry(110, g.getString(2131886936), (g.textSize == 1.4f) ? 2 : 3, null);
                size2.useRadio = true;
                ListEntry size3 = new ListEntry(120, g.getString(2131886935), (g.textSize == 1.8f) ? 2 : 3, null);
                size3.useRadio = true;
                ListEntry size4 = new ListEntry(130, g.getString(2131886934), (g.textSize == 2.2f) ? 2 : 3, null);
                size4.useRadio = true;

                CommonUtils.showSingleChoiceDialog(g, title, 2131231195,
                        new ListEntry[]{size1, size2, size3, size4},
                        new DispatchingCallback(g, 9));
                break;
            }
        }
    }
}
