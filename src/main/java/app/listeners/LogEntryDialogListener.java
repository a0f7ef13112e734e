/*
 * On OK, moves the log entry screen to its first tab and focuses the glucose field with its text
 * selected, so typing replaces the old value. Cancel and neutral do nothing.
 */
package app.listeners;

import com.google.android.material.tabs.TabLayout;
import com.garrotix.activities.LogEntryActivity;

import app.ui2.DialogCallback;

public final class LogEntryDialogListener implements DialogCallback {

    public final LogEntryActivity activity;

    public LogEntryDialogListener(LogEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onNeutral() {
    }

    @Override
    public final void onOK() {
        LogEntryActivity activity = this.activity;
        TabLayout.Tab firstTab = activity.tabLayout.getTabAt(0);
        activity.tabLayout.selectTab(firstTab);
        activity.glucoseInput.getEditTextView().selectAll();
        activity.glucoseInput.requestFocus();
    }
}
