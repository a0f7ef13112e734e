package com.garrotix.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.GlucoseWidgetFactory;

/**
 * Serves the rows of the list widget (WidgetIntentReceiver) from a GlucoseWidgetFactory.
 */
public class GlucoseWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        GlucoseWidgetFactory factory = new GlucoseWidgetFactory();
        factory.context = getApplicationContext();
        return factory;
    }
}
