package com.garrotix.db.suggestic;

import android.app.ProgressDialog;

/**
 * Shows the predictor creation's progress dialog on the main thread, unless the creation was
 * cancelled first.
 */
public final class ShowProgressRunnable implements Runnable {
    public final SuggesticPredictor predictor;
    public final ProgressDialog dialog;

    public ShowProgressRunnable(SuggesticPredictor predictor, ProgressDialog dialog) {
        this.predictor = predictor;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (!predictor.cancelled) {
            dialog.show();
        }
    }
}
