package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garrotix.R;
import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import app.insulin.PreferenceHelper;
import app.database.EntryStore;

/**
 * The bolus site button of the entry screen opens the body map; the site tapped and saved there
 * comes back to the entry.
 */
@RunWith(RobolectricTestRunner.class)
public class InjectionSitesActivityTest {

    @Test
    public void siteTappedOnTheBodyMapComesBackToTheEntry() throws Exception {
        StartApp.prepareDevice();
        // The app's statics belong to this test's application: settings and diary start anew.
        PreferenceHelper.appContext = null;
        EntryStore.instance = null;
        Intent open = new Intent(RuntimeEnvironment.getApplication(), LogEntryActivity.class).putExtra("ENTRY_ID", -2L);
        LogEntryActivity entry = Robolectric.buildActivity(LogEntryActivity.class, open).setup().get();
        StartApp.settle(entry);
        entry.bolusSiteButton.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(InjectionSitesActivity.class.getName(), pick.intent.getComponent().getClassName());

        InjectionSitesActivity sites = Robolectric.buildActivity(InjectionSitesActivity.class, pick.intent).setup().get();
        StartApp.settle(sites);
        View map = (View) sites.bodyView.getParent();
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 3f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 3f, 0));
        int picked = sites.siteIndex;
        assertTrue(picked >= 0);
        shadowOf(sites).clickMenuItem(R.id.action_site_save);

        shadowOf(entry).receiveResult(pick.intent, shadowOf(sites).getResultCode(), shadowOf(sites).getResultIntent());
        assertEquals(picked, entry.bolusSiteIndex);
    }
}
