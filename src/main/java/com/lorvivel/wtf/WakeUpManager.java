package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

/**
 * Tells when the user is up and about: each recorded minute of steps is kept as the time and count
 * of the last steps in the SDK's preferences ("LAST_STEPS_TIME", "LAST_STEPS_COUNT").
 */
public final class WakeUpManager {

    private static final WakeUpManager INSTANCE = new WakeUpManager();

    private WakeUpManager() {
    }

    public static WakeUpManager getInstance() {
        return INSTANCE;
    }

    public void onStepsRecorded(Context context, int steps) {
        PreferenceStore.getInstance(context).preferences.edit()
                .putLong("LAST_STEPS_TIME", LorvivelTimeStampUtil.getInstance().getTime(context))
                .putInt("LAST_STEPS_COUNT", steps)
                .apply();
    }
}
