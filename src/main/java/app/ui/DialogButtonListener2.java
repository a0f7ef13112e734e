/*
 * Dialog button listener whose mode picks the action. Mode 1 cancels the dialog, modes 0, 2 and 3
 * leave it as it is, and any other mode dismisses it.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogButtonListener2 implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogButtonListener2(int mode) {
        this.mode = mode;
    }

    private final void onPositiveClick(DialogInterface dialog, int which) {
    }

    private final void onNegativeClick(DialogInterface dialog, int which) {
    }

    private final void onNeutralClick(DialogInterface dialog, int which) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                break;
            case 1:
                dialog.cancel();
                break;
            // After the dismiss, control falls through to the return shared with cases 2 and 3.
            default:
                dialog.dismiss();
            case 2:
            case 3:
                return;
        }
    }
}
