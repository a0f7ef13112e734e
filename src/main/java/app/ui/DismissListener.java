/*
 * Runs when a dialog closes, with the mode deciding what target holds. Every mode except 3 calls
 * adjustLoadingCount(true, true) on an activity reached through the target, mode 2 only if its
 * context is a BaseActivity. Mode 3 finishes a BlePenActivity instead. A target of the wrong type
 * for its mode throws ClassCastException.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.garrotix.activities.BaseActivity;
import app.listeners.DateSetListener;
import app.listeners.ReminderCallback;
import app.logentry.PickerClickListener;

import com.garrotix.activities.BlePenActivity;
import com.garrotix.activities.LogEntryActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Object target;

    public DismissListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (mode) {
            // Target is a BaseDialog. Its host is adjusted first, then the dialog it wraps is
            // dismissed as well.
            case 0: {
                BaseDialog baseDialog = (BaseDialog) target;
                BaseActivity activity = baseDialog.host;
                if (activity != null) {
                    activity.adjustLoadingCount(true, true);
                }
                baseDialog.dialog.dismiss();
                return;
            }
            case 1:
                ((BaseActivity) target).adjustLoadingCount(true, true);
                return;
            case 2:
                // Unlike mode 1, a context that is not a BaseActivity is skipped rather than cast.
                Context context = (Context) target;
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).adjustLoadingCount(true, true);
                }
                return;
            case 3:
                ((BlePenActivity) target).finish();
                return;
            case 4:
                ((ReminderCallback) ((DateSetListener) target).host).activity.adjustLoadingCount(true, true);
                return;
            // Any other mode expects a PickerClickListener whose owner's activity is a
            // LogEntryActivity.
            default:
                ((LogEntryActivity) ((PickerClickListener) target).owner.getActivity()).adjustLoadingCount(true, true);
                return;
        }
    }
}
