package com.garrotix.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Home screen widget listing the latest diary entries.
 */
public class WidgetIntentReceiver extends AppWidgetProvider {

    /**
     * Asks the given widgets, or all of this provider's widgets when ids is null, to update with
     * the current diary data.
     */
    public static void updateWidgets(Context context, int[] ids) {
        if (ids == null) {
            ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetIntentReceiver.class));
        }
        Intent intent = new Intent(context, WidgetIntentReceiver.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
