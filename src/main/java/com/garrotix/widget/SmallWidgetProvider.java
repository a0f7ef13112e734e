package com.garrotix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.garrotix.activities.MainActivity;

import app.insulin.PreferenceHelper;
import app.widget.GlucoseWidgetFactory;

/**
 * Small home screen widget showing the latest values.
 */
public class SmallWidgetProvider extends AppWidgetProvider {

    /** Asks every small widget on the home screen to update with the current diary data. */
    public static void updateAllWidgets(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SmallWidgetProvider.class));
        Intent intent = new Intent(context, SmallWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Shows the glucose row of the list widget's rows (after the active insulin row when that is
     * calculated); a tap opens the dashboard.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        GlucoseWidgetFactory factory = new GlucoseWidgetFactory();
        factory.context = context.getApplicationContext();
        factory.onDataSetChanged();
        RemoteViews views = factory.getViewAt(PreferenceHelper.isCalcActiveInsulin() ? 1 : 0);
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(2131298044, open);
        for (int id : ids) {
            manager.updateAppWidget(id, views);
        }
    }
}
