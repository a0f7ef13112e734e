package com.garrotix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowInsets;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The phone's "/open_log_entry" reaches the watch's listener service, which opens the watch app
 * at its log entry page.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceReceiverTest {

    @Test
    public void openLogEntryOpensTheEntryPage() {
        AppConstants.categoryNames = new String[] {"Breakfast", "Lunch"};
        DeviceReceiver service = Robolectric.buildService(DeviceReceiver.class).create().get();
        service.onMessageReceived(WatchMessages.fromPhone("/open_log_entry", ""));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).create();
        // the window's first insets, which a watch applies before the posted page jump
        controller.get().findViewById(R.id.main_layout).dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onMessageReceived(WatchMessages.fromPhone("/message_save_info", "1"));
        TextView title = (TextView) activity.findViewById(R.id.watch_page_title);
        assertEquals(activity.getString(R.string.watch_page_entry), title.getText().toString());
        assertEquals("Lunch", ((TextView) activity.findViewById(R.id.watch_page_value)).getText().toString());
    }
}
