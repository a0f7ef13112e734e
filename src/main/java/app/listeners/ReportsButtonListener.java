/*
 * One listener class serves every button of the reports screen, chosen by index. Indices 7, 8, 10
 * and 11 set selectedIndex to 0, 1, 2 and 3, highlight that entry and refresh the reports. Every
 * other index opens a report through openReport with a group, an item, a selection and a title
 * string.
 */
package app.listeners;

import android.view.View;

import com.garrotix.activities.ReportsActivity;

public final class ReportsButtonListener implements View.OnClickListener {

    /**
     * Fixed at construction, so each button needs its own instance.
     */
    public final int index;
    public final ReportsActivity activity;

    public ReportsButtonListener(ReportsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Each group and item pair is used once. Group 0: items 0 to 6 come from indices 12, 14,
        // 15, 13, 17, 6 and 9. Group 1: items 0 to 6 come from 16, the default branch, 0, 1, 2, 3
        // and 18. Group 2: items 0 and 1 come from 4 and 5.
        switch (index) {
            case 0: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 1, 2, activity.selectedIndex, activity.getString(2131886625));
                return;
            }
            case 1: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 1, 3, activity.selectedIndex, activity.getString(2131886623));
                return;
            }
            case 2: {
                final ReportsActivity activity = this.activity;
                // Indices 2 and 3 pass a fixed 5 in place of selectedIndex, so the current
                // selection does not affect them.
                ReportsActivity.openReport(activity, 1, 4, 5, activity.getString(2131886615));
                return;
            }
            case 3: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 1, 5, 5, activity.getString(2131886604));
                return;
            }
            case 4: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 2, 0, activity.selectedIndex, activity.getString(2131886616));
                return;
            }
            case 5: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 2, 1, activity.selectedIndex, activity.getString(2131886609));
                return;
            }
            case 6: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 0, 5, activity.selectedIndex, activity.getString(2131886621));
                return;
            }
            case 7: {
                final ReportsActivity activity = this.activity;
                // selectedIndex is assigned first, so anything highlightSelection or updateReports
                // reads from it already holds the new value.
                activity.selectedIndex = 0;
                activity.highlightSelection(0, activity.selectionViews);
                activity.updateReports(true);
                return;
            }
            case 8: {
                final ReportsActivity activity = this.activity;
                activity.selectedIndex = 1;
                activity.highlightSelection(1, activity.selectionViews);
                activity.updateReports(true);
                return;
            }
            case 9: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 0, 6, activity.selectedIndex, activity.getString(2131886601));
                return;
            }
            case 10: {
                final ReportsActivity activity = this.activity;
                activity.selectedIndex = 2;
                activity.highlightSelection(2, activity.selectionViews);
                activity.updateReports(true);
                return;
            }
            case 11: {
                final ReportsActivity activity = this.activity;
                activity.selectedIndex = 3;
                activity.highlightSelection(3, activity.selectionViews);
                activity.updateReports(true);
                return;
            }
            case 12: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 0, 0, activity.selectedIndex, activity.getString(2131886612));
                return;
            }
            case 13: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 0, 3, activity.selectedIndex, activity.getString(2131886614));
                return;
            }
            case 14: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 0, 1, activity.selectedIndex, activity.getString(2131886613));
                return;
            }
            case 15: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 0, 2, activity.selectedIndex, activity.getString(2131886605));
                return;
            }
            case 16: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 1, 0, activity.selectedIndex, activity.getString(2131886602));
                return;
            }
            case 17: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 0, 4, activity.selectedIndex, activity.getString(2131886619));
                return;
            }
            case 18: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 1, 6, activity.selectedIndex, activity.getString(2131886620));
                return;
            }
            // Any index not listed above, such as 19 or -1, opens group 1, item 1.
            default: {
                final ReportsActivity activity = this.activity;
                ReportsActivity.openReport(activity, 1, 1, activity.selectedIndex, activity.getString(2131886610));
                return;
            }
        }
    }
}
