package com.lorvivel.wtf;

import android.content.Context;

/**
 * Keeps the Lorvivel event notifications' state in the "LORVIVEL_PREFS" preferences.
 */
public final class LorvivelNotificationHandler {

    public final Context context;

    public LorvivelNotificationHandler(Context context) {
        this.context = context;
    }

    /**
     * Clears the pending event stored for eventCode; the event's own preferences are kept.
     */
    public void dismiss(int eventCode) {
        context.getSharedPreferences("LORVIVEL_PREFS", Context.MODE_PRIVATE).edit()
                .remove("PREF_PENDING_EVENT_" + eventCode).apply();
    }
}
