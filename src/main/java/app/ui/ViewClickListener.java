package app.ui;

import android.view.View;

import app.billing.tasks.ActionDialogHandler;

/**
 * A click does nothing in either mode, and the constructor arguments are not stored.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int mode;

    public ViewClickListener() {
        mode = 1;
    }

    public ViewClickListener(ChoiceRow row, ActionDialogHandler handler) {
        mode = 0;
    }

    private final void handleDown(View v) {

    }

    private final void handleUp(View v) {

    }

    @Override
    public final void onClick(View v) {
    }
}
