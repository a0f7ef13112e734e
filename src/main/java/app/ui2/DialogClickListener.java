/*
 * Button click handler that reports to an InputDialogCallback and then cancels the dialog. Mode 0
 * reports a cancel, and any other mode reports OK. No text is collected here, so onOK always
 * receives null.
 */
package app.ui2;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final InputDialogCallback callback;

    @Override  // android.content.DialogInterface$OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                this.callback.onCancel();
                dialog.cancel();
                return;
            default:
                this.callback.onOK(null);
                dialog.cancel();
                return;
        }
    }

    public DialogClickListener(InputDialogCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }
}
