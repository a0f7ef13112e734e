/*
 * Answers the data-deletion confirmations of the prescription screen. A plain OK starts a progress
 * task whose work is DispatchingCallback kind 0, a logout. A typed answer must equal DELETE,
 * ignoring case and surrounding spaces, to start kind 1, which closes the current user's account;
 * anything else, null included, shows the confirm dialog again.
 */
package app.listeners;

import com.garrotix.R;
import com.garrotix.activities.DiGAPrescriptionActivity;

import app.ui2.DialogCallback;
import app.ui2.InputDialogCallback;
import app.ui2.UiHelper;

public final class PrescriptionCallback implements DialogCallback, InputDialogCallback {
    public final int kind;
    public final DiGAPrescriptionActivity activity;

    public PrescriptionCallback(DiGAPrescriptionActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onOK() {
        DispatchingCallback taskCallback = new DispatchingCallback(this, 0);
        DiGAPrescriptionActivity digAPrescriptionActivity = this.activity;
        UiHelper.showProgressTask(digAPrescriptionActivity, taskCallback, digAPrescriptionActivity.getString(R.string.data_deleting), digAPrescriptionActivity.getString(R.string.data_wait));
    }

    @Override
    public void onOK(String inputText) {
        DiGAPrescriptionActivity _this = this.activity;
        // " delete " passes the check, while "deleted" or null reopens the confirmation.
        if (inputText == null || !inputText.trim().equalsIgnoreCase("DELETE")) {
            int i = DiGAPrescriptionActivity.defaultFlag;
            _this.showConfirmDialog();
            return;
        }
        UiHelper.showProgressTask(_this, new DispatchingCallback(this, 1), _this.getString(R.string.data_deleting), _this.getString(R.string.data_wait));
    }
}
