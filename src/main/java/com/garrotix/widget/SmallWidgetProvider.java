package com.garrotix.widget;

public class SmallWidgetProvider extends android.appwidget.AppWidgetProvider {
}
