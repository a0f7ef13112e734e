/*
 * Dismiss listener that reports a dismissal to the OkCancelListener as a cancel, unless
 * PrivacyPolicyDialog.onConfirm has already cleared cancelOnDismiss before calling onOK.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissCancelListener implements DialogInterface.OnDismissListener {

    public final PrivacyPolicyDialog dialog;
    public final OkCancelListener listener;

    public DismissCancelListener(PrivacyPolicyDialog dialog, OkCancelListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (this.dialog.cancelOnDismiss) {
            this.listener.onCancel();
        }
    }
}
