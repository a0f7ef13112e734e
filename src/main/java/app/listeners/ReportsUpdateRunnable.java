/*
 * Updates the reports screen on a Runnable, with the work chosen by mode. Mode 0 calls
 * refreshCharts. Any other mode hides the loading view and sets selection borders on the first
 * four pie charts from selectedIndex. It then redraws those four with true and the rest with
 * false, and finally puts each ChartItemHolder's bitmap into its image view. pieCharts needs at
 * least four entries.
 */
package app.listeners;

import android.view.View;

import com.garrotix.activities.ReportsActivity;
import com.garrotix.fragments.PieChartFragment;

import java.util.ArrayList;

public final class ReportsUpdateRunnable implements Runnable {

    public final ReportsActivity activity;
    public final int mode;

    public ReportsUpdateRunnable(ReportsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    private void showCharts(final ReportsActivity activity) {
        activity.loadingView.setVisibility(View.INVISIBLE);

        // selectedIndex 0 to 3 borders only the matching chart; 4 clears all four borders. Any
        // other value, such as 5, leaves the borders as they were.
        switch (activity.selectedIndex) {
            default:
                break;
            case 0: {
                ((PieChartFragment) activity.pieCharts.get(0)).chartView.setSelectionBorder(true);
                ((PieChartFragment) activity.pieCharts.get(1)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(2)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(3)).chartView.setSelectionBorder(false);
                break;
            }
            case 1: {
                ((PieChartFragment) activity.pieCharts.get(0)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(1)).chartView.setSelectionBorder(true);
                ((PieChartFragment) activity.pieCharts.get(2)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(3)).chartView.setSelectionBorder(false);
                break;
            }
            case 2: {
                ((PieChartFragment) activity.pieCharts.get(0)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(1)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(2)).chartView.setSelectionBorder(true);
                ((PieChartFragment) activity.pieCharts.get(3)).chartView.setSelectionBorder(false);
                break;
            }
            case 3: {
                ((PieChartFragment) activity.pieCharts.get(0)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(1)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(2)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(3)).chartView.setSelectionBorder(true);
                break;
            }
            case 4:{
                ((PieChartFragment) activity.pieCharts.get(0)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(1)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(2)).chartView.setSelectionBorder(false);
                ((PieChartFragment) activity.pieCharts.get(3)).chartView.setSelectionBorder(false);
                break;
            }
        }

        ((PieChartFragment) activity.pieCharts.get(0)).updateChart(true);
        ((PieChartFragment) activity.pieCharts.get(1)).updateChart(true);
        ((PieChartFragment) activity.pieCharts.get(2)).updateChart(true);
        ((PieChartFragment) activity.pieCharts.get(3)).updateChart(true);

        // Only the later charts and the bitmaps are inside the try, so a list shorter than four
        // throws out of run above. A failure here is caught and not rethrown, and every update
        // after the failing one is skipped.
        try {
            for (int i = 4; i < activity.pieCharts.size(); i++) {
                ((PieChartFragment) activity.pieCharts.get(i)).updateChart(false);
            }

            // chartItems is cast to a list of ChartItemHolder without a check.
            for (ChartItemHolder holder : (ArrayList<ChartItemHolder>) activity.chartItems) {
                holder.image.setImageBitmap(holder.bitmap);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void refresh(ReportsActivity activity) {
        activity.refreshCharts();
    }

    @Override
    public final void run() {
        // Only mode 0 refreshes; every other value shows the charts.
        switch (this.mode) {
            default: {
                showCharts(activity);
                break;
            }
            case 0: {
                refresh(activity);
                break;
            }
        }
    }
}
