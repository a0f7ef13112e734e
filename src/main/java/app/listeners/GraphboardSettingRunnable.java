/*
 * Applies one boolean setting, chosen by mode, to the graphboard chart or the reports screen. It
 * touches views, so it runs on the UI thread. Modes 0 and 6 call the chart's basal and bolus GIR
 * setters. Modes 1 to 5 each set one public display flag on the chart: markers, sensor data,
 * medications, exercises or glucose values. Any other mode treats host as a ReportsActivity and
 * refreshes the reports. Each case casts host to the activity it needs, so the caller must pass a
 * matching one.
 */
package app.listeners;

import com.garrotix.activities.BaseActivity;

import android.view.View;

import com.garrotix.activities.GraphboardActivity;
import com.garrotix.activities.ReportsActivity;

import app.ui.GlucoseChartView;

public final class GraphboardSettingRunnable implements Runnable {

    public final int mode;

    public final boolean flag;

    public final BaseActivity host;

    public GraphboardSettingRunnable(BaseActivity host, boolean flag, int mode) {
        this.mode = mode;

        this.host = host;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Graphboard
        switch (mode) {
            case 0: {
                GraphboardActivity host = (GraphboardActivity) this.host;
                host.graphFragment.graphView.setShowBasalGIR(this.flag);
                break;
            }
            case 2: {
                GlucoseChartView chartView = ((GraphboardActivity) this.host).graphFragment.graphView;
                // The display flags are plain fields, so invalidate() is what makes the chart
                // redraw with the new value.
                chartView.showSensorData = this.flag;
                chartView.invalidate();
                break;
            }
            case 3: {
                GlucoseChartView chartView = ((GraphboardActivity) this.host).graphFragment.graphView;
                chartView.showMedications = this.flag;
                chartView.invalidate();
                break;
            }
            case 4: {
                GlucoseChartView chartView = ((GraphboardActivity) this.host).graphFragment.graphView;
                chartView.showExercises = this.flag;
                chartView.invalidate();
                break;
            }
            case 1: {
                GlucoseChartView chartView = ((GraphboardActivity) this.host).graphFragment.graphView;
                chartView.showMarkers = this.flag;
                chartView.invalidate();
                break;
            }
            case 5: {
                GlucoseChartView chartView = ((GraphboardActivity) this.host).graphFragment.graphView;
                chartView.showGlucoseValues = this.flag;
                chartView.invalidate();
                break;
            }
            case 6: {
                GraphboardActivity host = (GraphboardActivity) this.host;
                host.graphFragment.graphView.setShowBolusGIR(this.flag);
                break;
            }
            default: {
                // Reports
                ReportsActivity host = (ReportsActivity) this.host;
                if (!this.flag) {
                    int orientation = host.getResources().getConfiguration().orientation;
                    // When flag is false, the defaults map is read at the current orientation
                    // value. Any entry other than -1 reloads the reports at once and skips the
                    // background refresh below. The map must hold an entry for that orientation,
                    // because a null cannot be unboxed to long.
                    if (((Long) SparseDefaults.defaults.get(orientation)).longValue() != -1L) {
                        host.reloadReports();
                        break;
                    }
                }
                // When flag is true, or the entry is -1, the loading view is shown and
                // ReportsUpdateRunnable mode 0 runs on a new thread, away from the UI thread.
                host.loadingView.setVisibility(View.VISIBLE);

                Thread th = new Thread(new ReportsUpdateRunnable(host, 0));
                th.start();
            }
        }
    }
}
