/*
 * Forwards a dialog button click to its owning BaseDialog. Mode 0 calls onConfirm and every other
 * mode calls onPrepare. In both cases adjustLoadingCount(true, true) then runs on the dialog's
 * host activity when one is set.
 */
package app.ui;

import android.content.DialogInterface;

import com.garrotix.activities.BaseActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BaseDialog owner;

    public ActionClickListener(BaseDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The host is adjusted after the dialog callback whatever onConfirm returns, and a null
        // host skips that step.
        switch (mode) {
            case 0: {
                BaseDialog bd = this.owner;
                bd.onConfirm();
                BaseActivity activity = bd.host;
                if (activity != null) {
                    activity.adjustLoadingCount(true, true);
                }
                return;
            }
            default: {
                BaseDialog bd = this.owner;
                bd.onPrepare();
                BaseActivity activity = bd.host;
                if (activity != null) {
                    activity.adjustLoadingCount(true, true);
                }
                return;
            }
        }
    }
}
