package com.garrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The watch app started from its launcher shows the day's values that the phone sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheValuesThePhoneSent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onMessageReceived(WatchMessages.fromPhone("/message_info",
                "mg/dL|U|g|g|100|Juice|Fav 1|Fav 2|Breakfast@Lunch|1|0|dd.MM.yyyy|MDI"));
        activity.onMessageReceived(WatchMessages.fromPhone("/message_stats",
                "1.5 U|08:10|142|09:00|45 g|09:05|4 U|"));
        String page = ((TextView) activity.findViewById(R.id.watch_page_value)).getText().toString();
        assertTrue(page, page.contains("142 mg/dL (08:10)"));
        assertTrue(page, page.contains("4 U (09:05)"));
        assertEquals("mg/dL", AppConstants.glucoseUnit);
    }
}
