package com.garrotix.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a phone's screen, with five entries in the diary, what each screen is for shows or is a
 * scroll away: the dashboard's gauge, last glucose and its three entries, the log entry's glucose
 * field and tabs, the calculator's total bolus; the calculator opens at its glucose field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PhoneScreenTest {

    @Test
    public void screensShowOrScrollToWhatTheyAreFor() throws Exception {
        StartApp.prepareDevice();
        StartApp.setUp(5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle(main);
        assertInReach(main.primaryGauge, main.bloodSugarRow, main.menuItemOne, main.menuItemTwo, main.menuItemThree);

        LogEntryActivity entry = Robolectric.buildActivity(LogEntryActivity.class).setup().get();
        StartApp.settle(entry);
        assertInReach(entry.glucoseInput, entry.tabLayout);

        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        StartApp.settle(calculator);
        assertShown(calculator.glucoseEdit);
        calculator.glucoseEdit.setText("10");
        assertInReach(calculator.bolusTitle);
    }

    /** Scrolls each view into the window, as focusing it does, and checks that all of it shows. */
    private static void assertInReach(View... views) {
        for (View view : views) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
            assertShown(view);
        }
    }

    /** Checks that all of the view shows in the window where it is now. */
    private static void assertShown(View view) {
        Rect shown = new Rect();
        assertTrue(view.getClass().getSimpleName() + " " + view.getId(),
                view.getGlobalVisibleRect(shown) && view.getHeight() > 0 && shown.height() == view.getHeight());
    }
}
