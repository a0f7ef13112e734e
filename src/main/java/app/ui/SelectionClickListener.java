/*
 * View click listener for a BaseDialog's buttons. Mode 0 closes the dialog only when onConfirm
 * succeeds, and every other mode closes it unconditionally. Whenever the dialog closes, its host
 * activity, if set, gets adjustLoadingCount(true, true).
 */
package app.ui;

import android.view.View;

import com.garrotix.activities.BaseActivity;

public final class SelectionClickListener implements View.OnClickListener {
    public final int mode;
    public final BaseDialog owner;

    public SelectionClickListener(BaseDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View it) {
        switch (mode) {
            case 0: {
                BaseDialog bd = this.owner;
                // When onConfirm returns false nothing else happens: the dialog stays open and the
                // host is not adjusted.
                if (bd.onConfirm()) {
                    BaseActivity activity = bd.host;
                    if (activity != null) {
                        activity.adjustLoadingCount(true, true);
                    }
                    bd.dialog.dismiss();
                    return;
                }
                return;
            }
            default: {
                BaseDialog bd = this.owner;
                // Here the dialog is dismissed before the host is adjusted, the reverse of mode 0.
                bd.dismissDialog(bd.dialog);
                BaseActivity activity = bd.host;
                if (activity != null) {
                    activity.adjustLoadingCount(true, true);
                }
                return;
            }
        }
    }
}
