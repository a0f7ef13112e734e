/*
 * Handles the log entry screen's buttons by action code. Code 0 toggles the extended-bolus section
 * or offers bolus medications, 1 offers basal medications, 2 turns the log filter on or off, 3
 * picks a date, 4 and 5 warn before a refresh, and any other code offers secondary keys. Each
 * choice dialog first calls adjustLoadingCount(false, true). Picks come back through
 * ItemSelectionListener bound to this listener with codes 17, 18 or 19, so the chosen item is
 * handled there.
 */
package app.listeners;

import android.view.View;

import app.callback.CallbackDispatcher;
import app.insulin.PreferenceHelper;
import app.ui.ItemSelectionListener;
import app.ui.LogFilterDialog;
import app.ui.callbacks.CallbackRunner;
import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.activities.LogEntryActivity;

public final class LogEntryClickListener implements View.OnClickListener {

    public final int action;
    public final LogEntryActivity activity;

    public LogEntryClickListener(LogEntryActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // isPen holds the pump-therapy flag as returned.
                boolean isPen = PreferenceHelper.isTherapyPump();
                LogEntryActivity logEntryActivity = activity;
                // For pump or pill therapy this button toggles the extended bolus section. Otherwise it
                // offers a choice of bolus medications.
                if (isPen || PreferenceHelper.isTherapyPills()) {
                    // The stored flag is flipped first, and setAdvancedExpanded then shows or
                    // hides the section to match.
                    boolean newVal = !logEntryActivity.extendedBolusVisible;
                    logEntryActivity.extendedBolusVisible = newVal;
                    logEntryActivity.setAdvancedExpanded(newVal, true);
                } else {
                    logEntryActivity.adjustLoadingCount(false, true);
                    UiHelper.showChoiceDialog(logEntryActivity, logEntryActivity.getString(R.string.bolus_choice), view,
                            PreferenceHelper.getMedicationNames(true, false), new ItemSelectionListener(this, 17));
                }
                return;
            }
            case 1: {
                LogEntryActivity logEntryActivity = activity;
                logEntryActivity.adjustLoadingCount(false, true);
                UiHelper.showChoiceDialog(logEntryActivity, logEntryActivity.getString(R.string.basal_choice), view,
                        PreferenceHelper.getMedicationNames(false, false), new ItemSelectionListener(this, 18));
                return;
            }
            case 2: {
                LogEntryActivity logEntryActivity = activity;
                // With no filter active, a dialog builds one and reports to LogEntryCallback code
                // 1. Otherwise the filter is switched off in both the activity's filter and the
                // logbook's data filter so they stay in step, the pattern is cleared, the icon is
                // updated, and CallbackRunner 26 runs on the UI thread.
                if (!logEntryActivity.logFilter.filterEnabled) {
                    LogFilterDialog.createFilter(logEntryActivity, logEntryActivity.logFilter, new LogEntryCallback(logEntryActivity, 1));
                    return;
                }
                logEntryActivity.logFilter.filterEnabled = false;
                logEntryActivity.logbookView.setPatternFilter(null);
                logEntryActivity.logbookView.getDataFilter().filterEnabled = false;
                logEntryActivity.updateFilterIcon();
                logEntryActivity.runOnUiThread(new CallbackRunner(this, 26));
                return;
            }
            case 3: {
                activity.logbookView.chooseDate();
                return;
            }
            case 4: {
                // Codes 4 and 5 differ only in their texts and in the callback that runs on
                // confirm, DispatchingCallback 28 or CallbackDispatcher 29, both bound to the
                // logbook view.
                View logbookView = activity.logbookView;
                UiHelper.showWarningDialog(logbookView.getContext(), new DispatchingCallback(logbookView, 28),
                        logbookView.getResources().getString(R.string.refresh_title),
                        logbookView.getResources().getString(R.string.refresh_warning));
                return;
            }
            case 5: {
                View logbookView = activity.logbookView;
                UiHelper.showWarningDialog(logbookView.getContext(), new CallbackDispatcher(logbookView, 29),
                        logbookView.getResources().getString(R.string.refresh_all_title),
                        logbookView.getResources().getString(R.string.refresh_all_warning));
                return;
            }
            // Reached by any code above 5 or below 0.
            default: {
                LogEntryActivity logEntryActivity = activity;
                logEntryActivity.adjustLoadingCount(false, true);
                // This chooser is anchored to exerciseChoice, not to the clicked view.
                UiHelper.showChoiceDialog(logEntryActivity, logEntryActivity.getString(R.string.add_key_action), logEntryActivity.exerciseChoice, PreferenceHelper.secondaryKeys, new ItemSelectionListener(this, 19));
                return;
            }
        }
    }
}
