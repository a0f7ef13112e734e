package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotix.R;
import com.garrotix.StartApp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui2.UiHelper;

/**
 * The spreadsheet log book by e-mail: the sheet the e-mail carries holds a row per day of the
 * last 30 days, with that day's bolus total and reading count.
 */
@RunWith(RobolectricTestRunner.class)
public class SendByEmailXlsTest {

    @Test
    public void spreadsheetLogBookByEmail() throws Exception {
        StartApp.prepareDevice();
        Context context = RuntimeEnvironment.getApplication();
        ReportTestData.addMonthOfEntries(context);
        ReportTestData.setPaid(context);
        context.getSharedPreferences("SendByEmailActivity", 0).edit()
                .putInt("REPORT_TYPE", 2).putBoolean("AttachCharts", false).putBoolean("AttachLogCompact", false)
                .putBoolean("AttachCategoryHtml", false).putBoolean("AttachPatterns", false)
                .putBoolean("AttachAGP", false).commit();
        SendByEmailActivity activity = Robolectric.buildActivity(SendByEmailActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.button_email);
        StartApp.settle(activity);

        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        Map<String, String> rowsByDate = new HashMap<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = new FileInputStream(ReportTestData.attachment(files.get(0)));
             HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            for (Row row : workbook.getSheetAt(0)) {
                StringBuilder cells = new StringBuilder();
                for (Cell cell : row) {
                    cells.append(formatter.formatCellValue(cell)).append('|');
                }
                rowsByDate.put(row.getCell(0) == null ? "" : formatter.formatCellValue(row.getCell(0)), cells.toString());
            }
        }
        String day3 = rowsByDate.get(UiHelper.formatDate(ReportTestData.noonDaysAgo(3)));
        assertEquals(rowsByDate.toString(), "13|1|", day3.substring(day3.length() - 5));
        String day20 = rowsByDate.get(UiHelper.formatDate(ReportTestData.noonDaysAgo(20)));
        assertEquals("30|1|", day20.substring(day20.length() - 5));
    }
}
