package com.lorvivel.dashboard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lorvivel.android.consts.Consts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's pickers screen shows the picker its intent selects; the search narrows the list, and
 * backing out broadcasts that the user picked.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersActivityTest {

    @Test
    public void servicesPickerSearchesAndBroadcastsPick() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PickersActivity.class)
                .putExtra("com.lorvivel.android.PICKERS_SELECTION", Consts.PickersSelection.Services.ordinal())
                .putStringArrayListExtra("com.lorvivel.android.EXTRA_CAPABILITIES",
                        new ArrayList<>(Arrays.asList("Wi-Fi", "Bluetooth", "GPS")));
        PickersActivity screen = Robolectric.buildActivity(PickersActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Services", screen.getSupportActionBar().getTitle());

        screen.searchView.setQuery("blue", false);
        ListView list = screen.fragment.listView;
        assertEquals(1, list.getCount());
        assertEquals("Bluetooth", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        screen.onBackPressed();

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent result = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.lorvivel.android.ACTION_PICKERS", result.getAction());
        assertTrue(result.getBooleanExtra("com.lorvivel.android.SDK_PICKER_RESULT", false));
        assertTrue(screen.isFinishing());
    }
}
