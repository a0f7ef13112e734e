/*
 * Maps a clicked button on the prescription screen to an action chosen by mode. The actions are a
 * pair of CSV exports after a storage permission check, a delete-account warning dialog, a confirm
 * dialog, closing the screen, and submitting the prescription with false or true.
 */
package app.listeners;

import android.view.View;

import app.ui2.PermissionUtils;
import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.activities.DiGAPrescriptionActivity;
import com.garrotix.activities.ManageDataActivity;

public final class DiGAPrescriptionClickListener implements View.OnClickListener {
    public final int mode;

    public final DiGAPrescriptionActivity activity;

    public DiGAPrescriptionClickListener(final DiGAPrescriptionActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final DiGAPrescriptionActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Request code 66 identifies this permission request. The export starts only when
                // requestMissingPermissions returns false; otherwise the click does nothing more.
                if (!PermissionUtils.requestMissingPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 66)) {
                    // One timestamp is shared by both exports, so the two files can be matched to
                    // each other.
                    long timestamp = System.currentTimeMillis();
                    ManageDataActivity.startExport(activity, "csv", false, timestamp);
                    ManageDataActivity.startExport(activity, "csv", true, timestamp);
                }
                break;
            case 1:
                PrescriptionCallback callback = new PrescriptionCallback(activity, 0);
                UiHelper.showWarningDialog(activity, callback, activity.getString(R.string.delete_account_confirm_title), activity.getString(R.string.delete_account_confirm_body));
                break;
            case 2:
                activity.showConfirmDialog();
                break;
            case 3:
                // When forceUpdateCode is set, finishAffinity closes every activity in this task,
                // not only this one.
                if (activity.forceUpdateCode) {
                    activity.finishAffinity();
                } else {
                    activity.finish();
                }
                break;
            case 4:
                activity.submitPrescription(false);
                break;
            default:
                // Mode 4 submits with false, and any mode above 4 submits with true.
                activity.submitPrescription(true);
                break;
        }
    }
}
