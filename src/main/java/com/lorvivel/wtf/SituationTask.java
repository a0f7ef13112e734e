package com.lorvivel.wtf;

import android.content.Context;

/**
 * Asks the SDK's server for the user's situation.
 */
public final class SituationTask extends UserDataTask {

    public SituationTask(Context context) {
        super(context);
    }
}
