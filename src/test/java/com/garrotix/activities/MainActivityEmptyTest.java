package com.garrotix.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import java.io.File;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

/**
 * With an empty diary the dashboard shows its empty state.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityEmptyTest {

    @Test
    public void emptyDiaryShowsEmptyState() throws Exception {
        StartApp.prepareDevice();
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        StatsEngine.instance = null;
        new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/statistics.dat").delete();
        PreferenceHelper.initialize(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle(main);
        assertEquals(View.VISIBLE, main.emptyListText.getVisibility());
        assertEquals(0, main.reminderList.getAdapter().getCount());
        assertEquals(main.getString(com.garrotix.R.string.label_miss), main.bloodSugarRow.firstValueView.getText().toString());
    }
}
