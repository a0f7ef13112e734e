package app.dialog;

import com.garrotix.activities.LogEntryActivity;

import app.ui2.DialogCallback;

/**
 * The question shown after saving an entry with split bolus data. Whatever the answer, the screen
 * then navigates as the save asked (see LogEntryActivity.handleNavigationAction).
 */
public final class NavigationDialogCallback implements DialogCallback {
    public final int mode;
    public final int kind;
    public final LogEntryActivity activity;

    public NavigationDialogCallback(int mode, int kind, LogEntryActivity activity) {
        this.mode = mode;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        activity.handleNavigationAction(mode);
    }

    @Override
    public void onNeutral() {
        activity.handleNavigationAction(mode);
    }

    @Override
    public void onOK() {
        activity.handleNavigationAction(mode);
    }
}
