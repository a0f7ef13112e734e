package com.garrotix.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotix.R;
import com.garrotix.StartApp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui2.UiHelper;

/**
 * The PDF log book by e-mail: the e-mail menu item writes the report for the last 30 days and
 * hands it to the e-mail app through the FileProvider, with the saved addresses; the PDF holds
 * a row per day with that day's bolus total.
 */
@RunWith(RobolectricTestRunner.class)
public class SendByEmailPdfTest {

    @Test
    public void pdfLogBookByEmail() throws Exception {
        StartApp.prepareDevice();
        Context context = RuntimeEnvironment.getApplication();
        ReportTestData.addMonthOfEntries(context);
        ReportTestData.setPaid(context);
        context.getSharedPreferences("SendByEmailActivity", 0).edit()
                .putString("EMAIL_TO", "doctor@example.com").putString("EMAIL_CC", "nurse@example.com")
                .putInt("REPORT_TYPE", 0).putBoolean("AttachCharts", false).putBoolean("AttachLogCompact", false)
                .putBoolean("AttachCategoryHtml", false).putBoolean("AttachPatterns", false)
                .putBoolean("AttachAGP", false).commit();
        SendByEmailActivity activity = Robolectric.buildActivity(SendByEmailActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.button_email);
        StartApp.settle(activity);

        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertArrayEquals(new String[]{"doctor@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"nurse@example.com"}, email.getStringArrayExtra(Intent.EXTRA_CC));
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("com.garrotix.provider", files.get(0).getAuthority());
        assertEquals("temp", files.get(0).getPathSegments().get(0));
        String text;
        try (InputStream in = new FileInputStream(ReportTestData.attachment(files.get(0)));
             PDDocument pdf = PDDocument.load(in)) {
            text = new PDFTextStripper().getText(pdf);
        }
        String day3 = UiHelper.formatDate(ReportTestData.noonDaysAgo(3));
        assertTrue(text, text.matches("(?s).*" + Pattern.quote(day3) + "[^\n]*\\b13\\b.*"));
        String day20 = UiHelper.formatDate(ReportTestData.noonDaysAgo(20));
        assertTrue(text, text.matches("(?s).*" + Pattern.quote(day20) + "[^\n]*\\b30\\b.*"));
    }
}
