/*
 * Turns integer hint codes into localized message text through Android string resources. An
 * instance only carries a code, while the static getMessage does the lookup and needs no instance.
 * Codes outside the seven constants have no message.
 */
package com.garrotix.comm.dto.assistant;

import android.content.Context;

import com.garrotix.R;

public class LorvivelHint
{
    /**
     * Codes 1 to 7 are the switch keys in getMessage, so a new code needs a matching case or its
     * message comes back null.
     */
    public static final int HINT_LEFT_HOME_NO_CHECK = 1;
    public static final int HINT_STARTED_DRIVING_NO_CHECK = 2;
    public static final int HINT_STARTED_DRIVING_WITH_INSULIN = 3;
    public static final int HINT_STARTED_DRIVING_LOW = 4;
    public static final int HINT_FINISHED_ACTIVITY_NO_CHECK = 5;
    public static final int HINT_NOT_ENOUGH_SLEEP = 6;
    public static final int HINT_NOT_ENOUGH_ACTIVITY = 7;

    /**
     * This is set only by the constructor, with no range check, so an instance can hold a code
     * that has no message.
     */
    int mCode;

    public LorvivelHint(int code)
    {
        mCode = code;
    }

    /**
     * Each known code resolves through context.getString, so the context must be non-null for
     * those. For example, code 6 returns the check-after-sleep string. Code 0 or 8 returns null
     * without touching the context, and callers must handle that.
     */
    public static String getMessage(Context context, int code)
    {
        switch(code)
        {
            case HINT_LEFT_HOME_NO_CHECK:
                return context.getString(R.string.lorvivel_hint_left_home_check);

            case HINT_NOT_ENOUGH_SLEEP:
                return context.getString(R.string.lorvivel_hint_check_after_sleep);

            case HINT_FINISHED_ACTIVITY_NO_CHECK:
                return context.getString(R.string.lorvivel_hint_finished_activity);

            case HINT_NOT_ENOUGH_ACTIVITY:
                return context.getString(R.string.lorvivel_hint_not_enough_activity);

            case HINT_STARTED_DRIVING_LOW:
                return context.getString(R.string.lorvivel_hint_started_driving_low);

            case HINT_STARTED_DRIVING_NO_CHECK:
                return context.getString(R.string.lorvivel_hint_started_driving_check);

            case HINT_STARTED_DRIVING_WITH_INSULIN:
                return context.getString(R.string.lorvivel_hint_started_driving_with_insulin);

            default:
                return null;
        }
    }

    public int getCode()
    {
        return mCode;
    }
}
