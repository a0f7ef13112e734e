package com.lorvivel.wtf;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Takes one of the SDK's notifications away by its id.
 */
public final class NotificationCanceller {

    private final Context context;

    public NotificationCanceller(Context context) {
        this.context = context;
    }

    public void cancel(int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }
}
