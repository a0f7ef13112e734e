package com.garrotix.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.StartApp;

import app.analytics.TrendsFragment;
import app.insulin.StatsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Trends: after two weeks of high readings at one time of day and good ones at another, the trends
 * page names the high part of the day and the parts of the day without readings.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsActivityTest {

    @Test
    public void trendsShowTimeOfDayValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StatisticsActivityTest.startDiary(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_glucose_too_low", "3.0")
                .putString("pref_glucose_low", "3.9").putString("pref_glucose_hi", "10.0").putString("pref_glucose_too_hi", "13.9").commit();
        // Offline: the patterns, which come from the app server, stay empty.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        StatisticsActivityTest.logTwoWeeks(context, 2, 12.0f, 3, 6.0f);
        StatsEngine.getInstance(context).reloadStats();

        AnalyticsActivity screen = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        StartApp.settle(screen);
        StringBuilder texts = new StringBuilder();
        collect(((TrendsFragment) screen.fragments[0]).container, texts);
        String[] names = context.getResources().getStringArray(R.array.array_7f03001f);
        assertTrue(texts.toString(), texts.toString().contains(screen.getString(R.string.high_category, names[2]) + "\n"));
        assertTrue(texts.toString(), texts.toString().contains(screen.getString(R.string.missing_category_bg, names[1]) + "\n"));
        assertFalse(texts.toString(), texts.toString().contains(screen.getString(R.string.missing_category_bg, names[3]) + "\n"));
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
