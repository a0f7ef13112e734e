/*
 * Forwards a dialog button click to a DialogCallback, choosing the method by the buttonType fixed
 * at construction. Types 2 and 5 call onOK and type 4 calls onNeutral. Types 0 and 1 only call
 * onCancel, while type 3 and any unknown type also cancel the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import app.ui2.DialogCallback;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final DialogCallback callback;
    public final int buttonType;

    public DialogButtonListener(DialogCallback callback, int buttonType) {
        this.buttonType = buttonType;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so the same listener acts alike on any button it is
        // attached to.
        switch (buttonType) {
            case 0 -> {
                callback.onCancel();
            }
            case 1 -> {
                callback.onCancel();
            }
            case 2 -> callback.onOK();
            case 3 -> {
                callback.onCancel();
                dialog.cancel();
            }
            case 4 -> {
                callback.onNeutral();
            }
            case 5 -> callback.onOK();
            default -> {
                callback.onCancel();
                dialog.cancel();
            }
        }
    }
}
