package com.lorvivel.wtf;

import android.content.Context;

/**
 * Asks the SDK's server for the user's sleep profile.
 */
public final class SleepProfileTask extends UserDataTask {

    public SleepProfileTask(Context context) {
        super(context);
    }
}
