package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.garrotix.R;
import com.garrotix.StartApp;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.ui2.AppUtils;
import app.ui2.PdfPrintAdapter;
import app.ui2.UiHelper;

/**
 * Printing: the log book's picture button, with PDF picked, writes the report and hands it to
 * the print manager as a PDF document.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SendByEmailPrintTest.RecordingPrintManager.class)
public class SendByEmailPrintTest {

    /** The print manager as a device has it, keeping the last job it was given. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }

    @Test
    public void logBookGoesToPrintManager() throws Exception {
        StartApp.prepareDevice();
        Context context = RuntimeEnvironment.getApplication();
        ReportTestData.addMonthOfEntries(context);
        ReportTestData.setPaid(context);
        context.getSharedPreferences("SendByEmailActivity", 0).edit().putInt("REPORT_TYPE", 0).commit();
        SendByEmailActivity activity = Robolectric.buildActivity(SendByEmailActivity.class).setup().get();

        activity.findViewById(R.id.image_log).performClick();
        StartApp.settle(activity);

        PdfPrintAdapter adapter = (PdfPrintAdapter) RecordingPrintManager.adapter;
        try (PDDocument pdf = PDDocument.load(new File(adapter.filePath))) {
            String text = new PDFTextStripper().getText(pdf);
            String day3 = UiHelper.formatDate(ReportTestData.noonDaysAgo(3));
            assertTrue(text, text.matches("(?s).*" + Pattern.quote(day3) + "[^\n]*\\b13\\b.*"));
        }
        // Reports made after it escape non-ASCII text again.
        assertEquals("caf&#233;", AppUtils.toHtml("caf\u00e9"));
    }
}
