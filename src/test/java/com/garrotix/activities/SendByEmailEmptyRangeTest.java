package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotix.R;
import com.garrotix.StartApp;

import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui2.UiHelper;

/**
 * A range with no entries: the PDF log book still goes out, with its table heading and no rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SendByEmailEmptyRangeTest {

    @Test
    public void emptyRangeGivesEmptyTable() throws Exception {
        StartApp.prepareDevice();
        Context context = RuntimeEnvironment.getApplication();
        ReportTestData.startAfresh(context);
        ReportTestData.setPaid(context);
        context.getSharedPreferences("SendByEmailActivity", 0).edit()
                .putInt("REPORT_TYPE", 0).putBoolean("AttachCharts", false).putBoolean("AttachLogCompact", false)
                .putBoolean("AttachCategoryHtml", false).putBoolean("AttachPatterns", false)
                .putBoolean("AttachAGP", false).commit();
        SendByEmailActivity activity = Robolectric.buildActivity(SendByEmailActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.button_email);
        StartApp.settle(activity);

        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        try (PDDocument pdf = PDDocument.load(ReportTestData.attachment(files.get(0)))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.contains("Readings"));
            assertFalse(text, text.contains(UiHelper.formatDate(ReportTestData.noonDaysAgo(1))));
        }
    }
}
