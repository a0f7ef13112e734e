package com.garrotix.widget;

public class WidgetIntentReceiver extends android.content.BroadcastReceiver {
    @Override public void onReceive(android.content.Context c, android.content.Intent i) {}
}
