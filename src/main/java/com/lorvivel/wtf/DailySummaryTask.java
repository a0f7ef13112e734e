package com.lorvivel.wtf;

import android.content.Context;

/**
 * Asks the SDK's server for the user's daily summary.
 */
public final class DailySummaryTask extends UserDataTask {

    public DailySummaryTask(Context context) {
        super(context);
    }
}
