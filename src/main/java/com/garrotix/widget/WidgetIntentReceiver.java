package com.garrotix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.garrotix.R;
import com.garrotix.activities.MainActivity;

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

    /** Binds each widget's list to GlucoseWidgetService and has the rows reloaded. */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Intent open = new Intent(context, MainActivity.class);
        PendingIntent template = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list);
            views.setRemoteAdapter(R.id.widget_list, new Intent(context, GlucoseWidgetService.class));
            views.setPendingIntentTemplate(R.id.widget_list, template);
            manager.updateAppWidget(id, views);
        }
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
    }
}
