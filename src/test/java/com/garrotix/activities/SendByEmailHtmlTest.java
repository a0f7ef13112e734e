package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotix.R;
import com.garrotix.StartApp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui2.UiHelper;

/**
 * The HTML log book by e-mail, the report an unpaid user gets: the page the e-mail carries holds a table row per day of the last
 * 30 days, with that day's bolus total.
 */
@RunWith(RobolectricTestRunner.class)
public class SendByEmailHtmlTest {

    @Test
    public void htmlLogBookByEmail() throws Exception {
        StartApp.prepareDevice();
        Context context = RuntimeEnvironment.getApplication();
        ReportTestData.addMonthOfEntries(context);
        context.getSharedPreferences("SendByEmailActivity", 0).edit()
                .putBoolean("AttachCharts", false).putBoolean("AttachLogCompact", false)
                .putBoolean("AttachCategoryHtml", false).putBoolean("AttachPatterns", false)
                .putBoolean("AttachAGP", false).commit();
        SendByEmailActivity activity = Robolectric.buildActivity(SendByEmailActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.button_email);
        StartApp.settle(activity);

        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(ReportTestData.attachment(files.get(0)))) {
            in.transferTo(page);
        }
        String html = page.toString("UTF-8");
        String day3 = UiHelper.formatDate(ReportTestData.noonDaysAgo(3));
        assertTrue(html, Pattern.compile("<td>" + Pattern.quote(day3) + "</td>.*<td>13</td><td>1</td>").matcher(html).find());
    }
}
