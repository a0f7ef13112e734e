package com.garrotix.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.garrotix.R;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The view watch faces show the time, the phone's glucose and the active insulin.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchfaceActivityTest {

    private static final MessageEvent STATS = new MessageEvent() {
        public int getRequestId() { return 1; }
        public String getPath() { return "/message_stats"; }
        public String getSourceNodeId() { return "phone"; }
        public byte[] getData() { return "1.5 U|08:10|142|09:00|45 g|09:05|4 U|".getBytes(); }
    };

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void digitalViewFaceShowsTheValues() {
        WatchfaceActivity activity = Robolectric.buildActivity(WatchfaceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onMessageReceived(STATS);
        assertEquals(new SimpleDateFormat("mm").format(new Date()).substring(0, 1), text(activity, R.id.min1_display));
        assertTrue(text(activity, R.id.watchface_activeInsulin).startsWith("1.5 U"));
        assertTrue(text(activity, R.id.watchface_info1L).startsWith("142"));
    }

    @Test
    public void analogViewFaceShowsTheValues() {
        Watchface_1_Activity activity = Robolectric.buildActivity(Watchface_1_Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onMessageReceived(STATS);
        assertEquals(new SimpleDateFormat("d").format(new Date()), text(activity, R.id.watchface_date));
        assertTrue(text(activity, R.id.watchface_activeInsulin).endsWith("1.5 U"));
        assertTrue(text(activity, R.id.watchface_info1L).startsWith("142"));
    }
}
