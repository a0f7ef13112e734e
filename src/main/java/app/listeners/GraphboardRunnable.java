/*
 * Applies graph display settings on the graphboard screen, with mode choosing the setting. Mode 0
 * sets the chart's basal GIR flag and the default mode its bolus GIR flag, each followed by a
 * posted CallbackRunner (codes 20 and 24). Mode 1 switches five chart overlays on or off together.
 * For each one it posts a GraphboardSettingRunnable to update the chart on the UI thread and saves
 * the matching key in default SharedPreferences. It also sets both GIR flags and finishes with
 * CallbackRunner code 22.
 */
package app.listeners;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrotix.activities.GraphboardActivity;

import app.ui.callbacks.CallbackRunner;

public final class GraphboardRunnable implements Runnable {

    public final int mode;

    public final boolean flag;

    public final GraphboardActivity activity;
    public final ProgressDialog progressDialog;

    public GraphboardRunnable(GraphboardActivity activity, boolean flag,
                              ProgressDialog progressDialog, int mode) {
        this.mode = mode;

        this.activity = activity;
        this.flag = flag;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Unlike mode 1, the chart flag is set directly inside run(), and only the
                // follow-up callback goes through runOnUiThread.
                this.activity.graphFragment.graphView.setShowBasalGIR(this.flag);
                this.activity.runOnUiThread(new CallbackRunner(this, 20));
                break;
            }
            case 1: {
                GraphboardActivity activity = this.activity;
                boolean flag = this.flag;

                // Each overlay is handled as a pair: post the chart update, then save the key.
                // GraphboardSettingRunnable modes map as 1 markers, 5 glucose values, 2 sensor
                // data, 3 medications and 4 exercises.
                activity.runOnUiThread(new GraphboardSettingRunnable(activity, flag, 1));

                // Each key gets its own editor and apply(). apply() writes in the background, so
                // the five writes do not wait on each other.
                SharedPreferences.Editor ed1 = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                ed1.putBoolean("SHOW_MARKERS", flag);
                ed1.apply();
                activity.runOnUiThread(new GraphboardSettingRunnable(activity, flag, 5));

                SharedPreferences.Editor ed2 = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                ed2.putBoolean("SHOW_GLUCOSE_VALUES", flag);
                ed2.apply();
                // Both GIR setters are called from this thread with false as the second argument,
                // not through runOnUiThread.
                activity.setShowBolusGir(flag, false);
                activity.setShowBasalGir(flag, false);
                activity.runOnUiThread(new GraphboardSettingRunnable(activity, flag, 2));

                SharedPreferences.Editor ed3 = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                ed3.putBoolean("SHOW_SENSOR_DATA", flag);
                ed3.apply();
                activity.runOnUiThread(new GraphboardSettingRunnable(activity, flag, 3));

                SharedPreferences.Editor ed4 = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                ed4.putBoolean("SHOW_MEDICATIONS", flag);
                ed4.apply();
                activity.runOnUiThread(new GraphboardSettingRunnable(activity, flag, 4));

                SharedPreferences.Editor ed5 = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                ed5.putBoolean("SHOW_EXERCISES", flag);
                ed5.apply();
                // When run() is on a background thread, the posted runnables run in the order they
                // were queued, so code 22 comes after the five chart updates.
                activity.runOnUiThread(new CallbackRunner(this, 22));
                break;
            }
            default: {
                this.activity.graphFragment.graphView.setShowBolusGIR(this.flag);
                this.activity.runOnUiThread(new CallbackRunner(this, 24));
                break;
            }
        }
    }
}
