package com.garrotix.db.suggestic;

import android.content.DialogInterface;

/**
 * The cancel button of the predictor creation's progress dialog: the creation stops at its next
 * step and reports nothing.
 */
public final class CancelPredictorListener implements DialogInterface.OnClickListener {
    public final SuggesticPredictor predictor;

    public CancelPredictorListener(SuggesticPredictor predictor) {
        this.predictor = predictor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        predictor.cancelled = true;
        dialog.dismiss();
    }
}
