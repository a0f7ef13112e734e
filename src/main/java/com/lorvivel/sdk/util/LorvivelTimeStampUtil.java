package com.lorvivel.sdk.util;

import android.content.Context;
import text.StringBuilders;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.PreferenceStore;
import app.util.StringUtils;

public class LorvivelTimeStampUtil {

    private static String TAG = "LorvivelTimeStampUtil";

    public static LorvivelTimeStampUtil mLorvivelTimeStampUtilInstance = null;

    public static synchronized LorvivelTimeStampUtil getInstance() {
        if (mLorvivelTimeStampUtilInstance == null)
            mLorvivelTimeStampUtilInstance = new LorvivelTimeStampUtil();
        return mLorvivelTimeStampUtilInstance;
    }

    /**
     * Returns the current timestamp
     *
     * @return the current System time corrected by the stored server time difference, or the System time only if the context is null
     */
    public long getTime(Context context) {

        long result = -1;
        try {

            if (context != null) {
                context.getApplicationContext();
                long timeDiff = PreferenceStore.getInstance(context).preferences.getLong("KEY_TIME_STAMP_DIFF", 0);
                result = System.currentTimeMillis() + timeDiff;

                if (result < 0) {
                    result = System.currentTimeMillis();
                }
            } else {
                result = System.currentTimeMillis();
            }
        } catch (Throwable throwable) {
            if (context != null) {
                Context appContext = context.getApplicationContext();
                Logger.log(appContext, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "getTime()", StringBuilders.of("Exception: ").append(throwable.getMessage()).toString());
            }
            result = System.currentTimeMillis();
        }
        return result;
    }

    /**
     * Sets the current timestamp according to the parameters
     *
     * @param context
     * @param s         - Server timestamp in seconds
     * @param fixNeeded - Indicates if to fix the timestamp
     */
    public void setTime(Context context, long s, boolean fixNeeded) {

        try {
            Context appContext = context.getApplicationContext();
            Logger.log(appContext, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "setTime()", "init set time. s " + fixNeeded);
            long serverTimestamp = s * 1000;
            PreferenceStore.getInstance(context).preferences.edit().putLong("KEY_TIME_STAMP_DIFF", 0).commit();
            long timestamp = System.currentTimeMillis();
            long difference = serverTimestamp - timestamp;
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "setTime()", "server timestamp is: " + serverTimestamp + " timestamp is: " + timestamp + " difference is: " + difference);
            // If the time difference is more then 72 hours and fixing is requested
            // Difference of 3 days = 259,200,000 millisecond
            final int difftime = 259200000;
            if (java.lang.Math.abs(difference) > difftime && fixNeeded == true) {
                // Save the timestamp difference in the SharedPreference of the Lorvivel SDK
                PreferenceStore.getInstance(context).preferences.edit().putLong("KEY_TIME_STAMP_DIFF", difference).commit();
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "setTime()", "Fixing time. Difference is: " + difference);
            } else {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "setTime()", "Doesn't fix timestamp. In between +-72 hours");
            }
        } catch (Throwable throwable) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, TAG, "setTime()", StringBuilders.of("Exception: ").append(throwable.getMessage()).toString());
        }
    }

}
