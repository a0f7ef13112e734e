package app.dialogs;

import app.ui2.DialogCallback;

/**
 * Callback of a notice dialog that needs no follow-up: kind names the notice (9 is the calculator's
 * out-of-range glucose warning), and every button only closes the dialog.
 */
public final class DialogAction implements DialogCallback {
    public final int kind;

    public DialogAction(int kind) {
        this.kind = kind;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onOK() {
    }
}
