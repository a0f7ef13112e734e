/*
 * Runs one of several small deferred actions chosen by kind, or builds and exports the reports
 * selected on a SendByEmailActivity. Kinds 0 to 5 cast the generic target, extra and index slots
 * to a callback, result registry, text view, custom-tab callback or clinician adapter and forward
 * them. Any other kind, including the 6 set by the activity constructor, runs exportReports. That
 * method walks six report blocks in a fixed order (log, compact log, category table, charts,
 * patterns, AGP) and writes each selected one as PDF, XLS or HTML. When extra is one block's
 * button, that report alone is handed to ActivityActionRunnable and the method returns; otherwise
 * every path goes to ShareRunnable. Export shares static state with other code through
 * AppUtils.escapeNonAscii and NutritionAccumulator.lastTimestamp.
 */
package runnables;

import api.ApiClient;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.browser.customtabs.CustomTabsCallback;

import com.facebook.internal.CallbackManagerImpl;

import com.garrotix.activities.SendByEmailActivity;
import com.garrotix.fragments.TimeSpanSelectionView;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.TimeRange;

import app.listeners.ActivityActionRunnable;
import app.listeners.CliniciansAdapter;
import app.listeners.ShareRunnable;

import app.sync.ReportUtils;
import app.task.TaskRunner;
import app.database.DatabaseLock;
import app.database.EntryStore;
import app.database.LogEntry;
import app.chart.ChartColumns;
import app.chart.NutritionAccumulator;
import app.html.PdfReport;
import report.excel.XlsWriter;
import app.util.StringUtils;

/**
 * One Runnable type serves every kind, so the casts in run decide what each slot must hold. A
 * caller that pairs a kind with objects of other types gets a ClassCastException when the runnable
 * executes, not when it is built.
 */
public final class ReportGenerator implements Runnable {

    /**
     * Values 0 to 5 pick a forwarding branch in run, and every other value runs exportReports.
     */
    public final int kind;
    /**
     * Holds the Intent for kind 0, the ActivityResultRegistry for kinds 1 and 2, the Typeface for
     * kind 3, the CustomTabsCallback for kind 4, the CliniciansAdapter for kind 5 and the
     * SendByEmailActivity for an export.
     */
    public final Object target;
    /**
     * Holds the result callback for kind 0, the SynchronousResult for kind 1, the
     * SendIntentException for kind 2, the TextView for kind 3 and the Bundle for kind 4. For an
     * export it is the pressed button's View, or null to export every selected report.
     */
    public final Object extra;
    /**
     * Holds the request code, registry key, typeface style, navigation event or clinician
     * position, depending on kind. exportReports never reads it.
     */
    public final int index;

    /**
     * Every block reads its own selection widgets from the activity and writes into the files
     * named below. A block returns early only when extra matches its button, so an earlier block
     * can stop every later one from running.
     */
    private void exportReports() {
        ((SendByEmailActivity)this.target).getExternalFilesDir(null).mkdirs();
        // Empties basePath before any output is produced, so this call has to stay ahead of every
        // write in the method.
        AppUtils.clearDirectory(((SendByEmailActivity)this.target).basePath);

        // The format comes from two activation states, and PDF is tested first everywhere. If both
        // buttons are activated, every name ends in ".pdf" and only PdfReport is built.
        boolean pdf = ((SendByEmailActivity)this.target).defaultReportButton.isActivated();
        boolean xls = ((SendByEmailActivity)this.target).thirdReportButton.isActivated();
        boolean isXlsOrPdf = (pdf || xls);
        // escapeNonAscii is static. It is cleared only for PDF and set back to true just before
        // the final share step or a single report's action.
        if (pdf) {
            AppUtils.escapeNonAscii = false;
        }

        // mail_body is the document the charts block fills and later writes to reportFilePdf. The
        // resource id for its template is picked by isXlsOrPdf, just as in every other block.
        StringBuilder mail_body = ReportUtils.buildSummaryHtml((SendByEmailActivity)this.target, (isXlsOrPdf) ? 2131820569 : 2131820568, true, false);
        // Each report name is a path from the activity, then " - ", then the current time in the
        // activity's dateFormat, then ".pdf", ".xls" or ".html" by the same PDF-first test.
        String reportFilePdf = ((SendByEmailActivity)this.target).reportPath + " - " + ((SendByEmailActivity)this.target).dateFormat.format(new Date()) + ((pdf) ? ".pdf" : ((xls) ? ".xls" : ".html"));
        // This and the other ".png" paths below are not written in this method. They are only
        // passed, together with the report paths, to ShareRunnable at the end.
        String chart1ImageFilePNG = ((SendByEmailActivity)this.target).glucoseOverlayPath + ".png";
        String chart2ImageFilePNG = ((SendByEmailActivity)this.target).mealAveragesPath + ".png";
        String chart3ImageFilePNG = ((SendByEmailActivity)this.target).carbInsulinAveragesPath + ".png";
        String chart4ImageFilePNG = ((SendByEmailActivity)this.target).glucoseHistoryPath + ".png";
        String reportBasicStatsFilePdf = ((SendByEmailActivity)this.target).logBookPath + " - " + ((SendByEmailActivity)this.target).dateFormat.format(new Date()) + ((pdf) ? ".pdf" : ((xls) ? ".xls" : ".html"));
        String reportBasicStatsFile2PdfPNG = ((SendByEmailActivity)this.target).categoryDistributionPath + ".png";
        String totalRowImagePNG = ((SendByEmailActivity)this.target).weightHistoryPath + ".png";
        String reportDailyReportHtml = ((SendByEmailActivity)this.target).distributionByCategoryReportPath + " - " + ((SendByEmailActivity)this.target).dateFormat.format(new Date()) + ((pdf) ? ".pdf" : ((xls) ? ".xls" : ".html"));
        String reportDailyReportFilePNG = ((SendByEmailActivity)this.target).pulseBloodPressureHistoryPath + ".png";
        String reportDailyReportFile2PNG = ((SendByEmailActivity)this.target).hba1cHistoryPath + ".png";
        String reportDailyReportWeeklyFilePdfPNG = ((SendByEmailActivity)this.target).injectionSitesPath + ".png";
        String reportDailyReportWeeklyFile2PdfPNG = ((SendByEmailActivity)this.target).mealDailyTotalsPath + ".png";
        String reportDailyReportWeeklyFile3PdfPNG = ((SendByEmailActivity)this.target).insulinOverlayAveragesPath + ".png";
        // This is the compact log block's output file, used for both its HTML write and its PDF or
        // XLS conversion.
        String reportWeekdaysFile = ((SendByEmailActivity)this.target).logBookCompactPath + " - " + ((SendByEmailActivity)this.target).dateFormat.format(new Date()) + ((pdf) ? ".pdf" : ((xls) ? ".xls" : ".html"));
        String reportWeekdaysFilePdfPNG = ((SendByEmailActivity)this.target).distributionByDaysReportPath + ".png";
        // This name receives the bytes of the patterns report from the server.
        String reportDayStatsFilePdf = ((SendByEmailActivity)this.target).patternsReportPath + " - " + ((SendByEmailActivity)this.target).dateFormat.format(new Date()) + ((pdf) ? ".pdf" : ((xls) ? ".xls" : ".html"));
        // This name receives the bytes of the AGP report from the server.
        String reportAGPFilePdf = ((SendByEmailActivity)this.target).agpReportPath + " - " + ((SendByEmailActivity)this.target).dateFormat.format(new Date()) + ((pdf) ? ".pdf" : ((xls) ? ".xls" : ".html"));

        // A block runs when its button is activated and the export is either for all blocks (extra
        // null) or for this button. For example, with extra set to chartsButton this block is
        // skipped even when logButton is activated.
        if (((SendByEmailActivity)this.target).logButton.isActivated() && (this.extra == null || (View)this.extra == ((SendByEmailActivity)this.target).logButton)) {
            int selDays = ((SendByEmailActivity)this.target).logTimeSpan.getDays();
            // The log report is assembled by ReportUtils from a main template, a row template, the
            // day count and the span's filter. The output path goes in with them, and this block
            // writes no HTML file itself, unlike the compact log block.
            String summaryReport = ReportUtils.buildSummaryReport((SendByEmailActivity)this.target,
                    isXlsOrPdf, (isXlsOrPdf) ? 2131820559 : 2131820558, (isXlsOrPdf) ? 2131820561 : 2131820560,
                    selDays, ((SendByEmailActivity)this.target).logTimeSpan.getFilter(), reportBasicStatsFilePdf);
            // For PDF or XLS, the assembled text and the target path are handed to a converter's
            // constructor. Any exception is logged and the export goes on to the next block.
            if (isXlsOrPdf) {
                //generate report
                if (pdf) {
                    try {
                        final PdfReport pdfReport = new PdfReport(summaryReport, reportBasicStatsFilePdf);
                    } catch (Exception e) {
                        Log.e("ReportGenerator", Log.getStackTraceString(e));
                    }
                } else if (xls) {
                    try {
                        final XlsWriter xlsReport = new XlsWriter(summaryReport, reportBasicStatsFilePdf);
                    } catch (Exception e) {
                        Log.e("ReportGenerator", Log.getStackTraceString(e));
                    }
                }
            }
            // Single-report path: the flag is restored, the file is handed to
            // ActivityActionRunnable with action 0 on the UI thread, the progress dialog is
            // dismissed and the return skips every later block and the share step.
            if ((View)this.extra == ((SendByEmailActivity)this.target).logButton) {
                // This has to be set here because the return below bypasses the reset that comes
                // before ShareRunnable.
                AppUtils.escapeNonAscii = true;
                ((SendByEmailActivity)this.target).runOnUiThread(new ActivityActionRunnable(this, isXlsOrPdf, reportBasicStatsFilePdf, 0));
                ((SendByEmailActivity)this.target).progressDialog.dismiss();
                return;
            }
        }

        // The compact log is built inline. It reads entries one by one and emits one row per
        // calendar day.
        if (((SendByEmailActivity)this.target).logCompactButton.isActivated() && (this.extra == null || (View )this.extra == ((SendByEmailActivity)this.target).logCompactButton)) {
            int selDays = ((SendByEmailActivity)this.target).logCompactTimeSpan.getDays();
            SendByEmailActivity activity = (SendByEmailActivity) this.target;
            // Both the document template and the per-day row template come in a PDF/XLS variant
            // and an HTML variant, picked by the same format flag.
            int templateId = (isXlsOrPdf) ? 2131820555 : 2131820554;
            int rowTemplateId = (isXlsOrPdf) ? 2131820557 : 2131820556;
            TimeRange filter = activity.logCompactTimeSpan.getFilter();
            // The raw resource bytes are decoded with the platform's default charset.
            String template = new String(AppUtils.readRawResource(activity, templateId));
            String rowTemplate = new String(AppUtils.readRawResource(activity, rowTemplateId));
            StringBuilder report = new StringBuilder(template);
            AppUtils.replaceTokens(report, "tFooter", AppUtils.toHtml(activity.getString(2131886852)), false);
            // The timestamp pattern is the user's date format, a space and the time pattern. The
            // time of export is formatted with it into REPORT_TIMESTAMP.
            String timestampFormat = PreferenceHelper.getDateFormat() + " " + PreferenceHelper.getTimeFormatPattern(activity);
            AppUtils.replaceTokens(report, "REPORT_TIMESTAMP", new SimpleDateFormat(timestampFormat).format(new Date()), false);
            // dayTotals collects the entries of the day being built and is replaced with a fresh
            // accumulator at every day change.
            NutritionAccumulator dayTotals = new NutritionAccumulator();
            StringBuilder rows = new StringBuilder();
            // now is read once, so the rolling window below starts and ends relative to the same
            // instant.
            long now = System.currentTimeMillis();
            Calendar dayCalendar = Calendar.getInstance();
            long lastTime;
            long firstTime;
            // The query and the whole cursor walk hold DatabaseLock.LOCK, so no other holder of
            // that lock can run between them.
            synchronized (DatabaseLock.LOCK) {
                EntryStore store = EntryStore.getInstance(activity);
                Cursor cursor;
                // A non-zero day count means a rolling window that ends now. The multiplication is
                // done in long because 30 * 86400000 = 2592000000 exceeds the int maximum of
                // 2147483647. A count of 0 uses the filter's custom start and end instead.
                if (selDays != 0) {
                    cursor = store.queryEntriesRange(new Date(now - selDays * 86400000L), new Date(now), PreferenceHelper.isIncludeSensorData(), false);
                } else {
                    cursor = store.queryEntriesRange(new Date(filter.startFromDayCount()), new Date(filter.endOrNow()), PreferenceHelper.isIncludeSensorData(), false);
                }
                try {
                    // The cursor is placed on its first row before nextEntry reads it. On an empty
                    // result entry is null, the loop body never runs and firstTime and lastTime
                    // stay 0.
                    cursor.moveToFirst();
                    LogEntry entry = EntryStore.nextEntry(cursor);
                    firstTime = 0L;
                    // This static field is reset before the first accumulate of this report, so it
                    // carries no value left over from earlier use.
                    NutritionAccumulator.lastTimestamp = 0L;
                    // previous starts as the first entry, so the first day change closes a row
                    // with an entry of that day.
                    LogEntry previous = entry;
                    lastTime = 0L;
                    int count = 0;
                    for (; entry != null; entry = EntryStore.nextEntry(cursor)) {
                        Calendar entryCalendar = entry.toCalendar();
                        // The first entry anchors both firstTime and the current day. Until then
                        // dayCalendar only holds the time the walk started, which the first
                        // comparison must not use.
                        if (count == 0) {
                            firstTime = entry.timestamp;
                            dayCalendar = entryCalendar;
                        }
                        lastTime = entry.timestamp;
                        // a new calendar day closes the row of the previous one
                        if (dayCalendar.get(Calendar.YEAR) != entryCalendar.get(Calendar.YEAR)
                                || (dayCalendar.get(Calendar.MONTH) != entryCalendar.get(Calendar.MONTH)
                                || dayCalendar.get(Calendar.DAY_OF_MONTH) != entryCalendar.get(Calendar.DAY_OF_MONTH))) {
                            // Closes the finished day with its last entry and its totals. For
                            // entries at 8:00 and 20:00 on one day and 7:00 on the next, the 7:00
                            // entry first appends a row for the earlier day holding two entries,
                            // then starts the new day.
                            ReportUtils.appendDayRow(activity, rows, previous, rowTemplate, dayTotals, isXlsOrPdf);
                            dayTotals = new NutritionAccumulator();
                            dayCalendar = entryCalendar;
                        }
                        // The entry is counted after any row flush, so it always falls into the
                        // totals of its own day.
                        dayTotals.accumulate(entry);
                        count++;
                        previous = entry;
                    }
                    // The last day is never closed inside the loop and gets its row here. This
                    // call runs even when nothing was read, with previous null and empty totals.
                    ReportUtils.appendDayRow(activity, rows, previous, rowTemplate, dayTotals, isXlsOrPdf);
                } finally {
                    // Closing in finally releases the cursor even when building a row throws, and
                    // it happens before the lock is let go.
                    EntryStore.closeCursor(cursor);
                }
            }
            // A rolling window reports the times of the first and last entries actually found, and
            // both are 0 when none were found. A custom range reports the filter's own bounds.
            if (selDays != 0) {
                ReportUtils.insertPeriod(activity, report, activity.getString(2131886849), firstTime, lastTime);
            } else {
                ReportUtils.insertPeriod(activity, report, activity.getString(2131886849), filter.startFromDayCount(), filter.endOrNow());
            }
            // All day rows replace the single ROW token at once, after the walk is over.
            AppUtils.replaceTokens(report, "ROW", rows.toString(), false);
            // Only the HTML format is written straight to disk here. PDF and XLS go through the
            // converters below under the same path.
            if (!isXlsOrPdf) {
                AppUtils.writeFile(reportWeekdaysFile, report.toString().getBytes());
            }
            String reportDayStats = report.toString();
            if (isXlsOrPdf) {
                //generate report
                if (pdf) {
                    try {
                        final PdfReport pdfReport = new PdfReport(reportDayStats, reportWeekdaysFile);
                    } catch (Exception e) {
                        Log.e("ReportGenerator", Log.getStackTraceString(e));
                    }
                } else if (xls) {
                    try {
                        final XlsWriter xlsReport = new XlsWriter(reportDayStats, reportWeekdaysFile);
                    } catch (Exception e) {
                        Log.e("ReportGenerator", Log.getStackTraceString(e));
                    }
                }
            }
            // Single-report handoff for the compact log with action 1. It works like the log
            // block's handoff.
            if ((View)this.extra == ((SendByEmailActivity)this.target).logCompactButton) {
                AppUtils.escapeNonAscii = true;
                ((SendByEmailActivity)this.target).runOnUiThread(new ActivityActionRunnable(this, isXlsOrPdf, reportWeekdaysFile, 1));
                ((SendByEmailActivity)this.target).progressDialog.dismiss();
                return;
            }
        }

        // The category table is assembled by ReportUtils.buildDailyReport from a day count, a
        // filter and two templates per format, in the same way as the log report.
        if (((SendByEmailActivity)this.target).categoryHtmlButton.isActivated() && (this.extra == null || (View )this.extra == ((SendByEmailActivity)this.target).categoryHtmlButton)) {
            int selDays = ((SendByEmailActivity)this.target).categoryHtmlTimeSpan.getDays();
            String reportDailyReport = ReportUtils.buildDailyReport((SendByEmailActivity)this.target,
                    isXlsOrPdf, (isXlsOrPdf) ? 2131820563 : 2131820562, (isXlsOrPdf) ? 2131820565 : 2131820564,
                    selDays, ((SendByEmailActivity)this.target).categoryHtmlTimeSpan.getFilter(), reportDailyReportHtml);
            if (isXlsOrPdf) {
                //generate report
                if (pdf) {
                    try {
                        final PdfReport pdfReport = new PdfReport(reportDailyReport, reportDailyReportHtml);
                    } catch (Exception e) {
                        Log.e("ReportGenerator", Log.getStackTraceString(e));
                    }
                } else if (xls) {
                    try {
                        final XlsWriter xlsReport = new XlsWriter(reportDailyReport, reportDailyReportHtml);
                    } catch (Exception e) {
                        Log.e("ReportGenerator", Log.getStackTraceString(e));
                    }
                }
            }
            // Single-report handoff for the category table with action 2.
            if ((View)this.extra == ((SendByEmailActivity)this.target).categoryHtmlButton) {
                AppUtils.escapeNonAscii = true;
                ((SendByEmailActivity)this.target).runOnUiThread(new ActivityActionRunnable(this, isXlsOrPdf, reportDailyReportHtml, 2));
                ((SendByEmailActivity)this.target).progressDialog.dismiss();
                return;
            }
        }

        // The charts block puts every chart into mail_body. The PDF/XLS path inserts each chart as
        // an image under a name, and the HTML path inserts it inline.
        if (((SendByEmailActivity)this.target).chartsButton.isActivated() && (this.extra == null || (View )this.extra == ((SendByEmailActivity)this.target).chartsButton)) {
            // four pie charts side by side, with a label strip along the bottom
            if (isXlsOrPdf) {
                // Both branches draw the same pie strip. Only the insertion call at the end
                // differs between them.
                Context context = (SendByEmailActivity) this.target;
                EntryStore store = EntryStore.getInstance(context);
                // Stats are loaded from every entry before any pie is created, and this block
                // renders only after that load.
                StatsEngine.getInstance(context).loadStats(store.queryAllEntries());
                // This is a 1030 by 320 canvas. With pies of equal width w, the offsets 5, w+10,
                // 2w+15 and 3w+20 leave 5 pixel gaps. For w = 250 the pies start at 5, 260, 515
                // and 770, and the last one ends at 1020.
                Bitmap summaryChart = ReportUtils.createBitmap(context, 1030, 320, null);
                Bitmap pieChart1 = ReportUtils.createPieChart(context, 0);
                ReportUtils.drawBitmap(summaryChart, pieChart1, 5, 5, false);
                Bitmap pieChart2 = ReportUtils.createPieChart(context, 1);
                ReportUtils.drawBitmap(summaryChart, pieChart2, pieChart1.getWidth() + 10, 5, false);
                Bitmap pieChart3 = ReportUtils.createPieChart(context, 2);
                ReportUtils.drawBitmap(summaryChart, pieChart3, pieChart2.getWidth() * 2 + 15, 5, false);
                ReportUtils.drawBitmap(summaryChart, ReportUtils.createPieChart(context, 3), pieChart3.getWidth() * 3 + 20, 5, false);
                TextView label = new TextView(context);
                label.setTextSize(UiHelper.pxToSp(context, 18.0F));
                ReportUtils.styleTextView(label, true);
                // The label strip is rendered at 1030 by 30 and drawn at y = 320 - 40 = 280, under
                // the pies.
                ReportUtils.drawBitmap(summaryChart, ReportUtils.renderView(label, 1030, 30), 5, summaryChart.getHeight() - 40, false);
                ReportUtils.insertChartImage(context, mail_body, summaryChart, "SUMMARY_CHART", "DistribPieChartReport");
                // After each chart insertion in this method comes a tCHART_TITLE replacement, so
                // every inserted chart gets its title.
                AppUtils.replaceTokens(mail_body, "tCHART_TITLE", context.getString(2131886608), false);
            } else {
                Context context = (SendByEmailActivity) this.target;
                EntryStore store = EntryStore.getInstance(context);
                StatsEngine.getInstance(context).loadStats(store.queryAllEntries());
                Bitmap summaryChart = ReportUtils.createBitmap(context, 1030, 320, null);
                Bitmap pieChart1 = ReportUtils.createPieChart(context, 0);
                ReportUtils.drawBitmap(summaryChart, pieChart1, 5, 5, false);
                Bitmap pieChart2 = ReportUtils.createPieChart(context, 1);
                ReportUtils.drawBitmap(summaryChart, pieChart2, pieChart1.getWidth() + 10, 5, false);
                Bitmap pieChart3 = ReportUtils.createPieChart(context, 2);
                ReportUtils.drawBitmap(summaryChart, pieChart3, pieChart2.getWidth() * 2 + 15, 5, false);
                ReportUtils.drawBitmap(summaryChart, ReportUtils.createPieChart(context, 3), pieChart3.getWidth() * 3 + 20, 5, false);
                TextView label = new TextView(context);
                label.setTextSize(UiHelper.pxToSp(context, 18.0F));
                ReportUtils.styleTextView(label, true);
                ReportUtils.drawBitmap(summaryChart, ReportUtils.renderView(label, 1030, 30), 5, summaryChart.getHeight() - 40, false);
                ReportUtils.insertInlineChart(context, mail_body, "SUMMARY_CHART", summaryChart);
                AppUtils.replaceTokens(mail_body, "tCHART_TITLE", context.getString(2131886608), false);
            }
            // hasReport only becomes true for the optional chart groups below. The pie strip alone
            // leaves the charts page marker and heading empty.
            boolean hasReport = false;
            if (((SendByEmailActivity)this.target).categoryCheckBox.isChecked()) {
                // Each checked span maps to a chart kind: 0 to 4, 7 to 0, 14 to 1, 30 to 2 and 90
                // to 3.
                List<Integer> selDays = ((SendByEmailActivity)this.target).categoryTimeSpan.getDaysChecks();
                if (isXlsOrPdf) {
                    SendByEmailActivity activity = (SendByEmailActivity) this.target;
                    TimeRange filter = activity.categoryTimeSpan.getFilter();
                    EntryStore store = EntryStore.getInstance(activity);
                    StatsEngine stats = StatsEngine.getInstance(activity);
                    stats.loadStats(store.queryAllEntries());
                    // Charts are added in list order, and each one is inserted at the same CHARTS
                    // token as the others.
                    for (Integer integer : selDays) {
                        int intValue = integer;
                        String title;
                        if (intValue == 0) {
                            // Only the custom span (0) reloads stats from the entries between the
                            // filter's bounds before drawing its chart.
                            stats.refreshStats(store.queryEntriesBetween(filter.startFromDayCount(), filter.endOrNow()), filter);
                            title = UiHelper.formatPeriod(activity, activity.getString(2131886607), 4, filter);
                            ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createCategoryChart(activity, 4, null), "CHARTS",
                                    StringUtils.concat(intValue, "CategoryDistributionReport"));
                        } else {
                            // title is set only by the branch that matches intValue. The image
                            // path replaces it into the document after the chart.
                            title = null;
                        }
                        if (intValue == 7) {
                            title = UiHelper.formatPeriod(activity, activity.getString(2131886607), 0, filter);
                            ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createCategoryChart(activity, 0, null), "CHARTS",
                                    StringUtils.concat(intValue, "CategoryDistributionReport"));
                        }
                        if (intValue == 14) {
                            title = UiHelper.formatPeriod(activity, activity.getString(2131886607), 1, filter);
                            ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createCategoryChart(activity, 1, null), "CHARTS",
                                    StringUtils.concat(intValue, "CategoryDistributionReport"));
                        }
                        if (intValue == 30) {
                            title = UiHelper.formatPeriod(activity, activity.getString(2131886607), 2, filter);
                            ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createCategoryChart(activity, 2, null), "CHARTS",
                                    StringUtils.concat(intValue, "CategoryDistributionReport"));
                        }
                        if (intValue == 90) {
                            title = UiHelper.formatPeriod(activity, activity.getString(2131886607), 3, filter);
                            ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createCategoryChart(activity, 3, null), "CHARTS",
                                    StringUtils.concat(intValue, "CategoryDistributionReport"));
                        }
                        AppUtils.replaceTokens(mail_body, "tCHART_TITLE", title, false);
                    }
                } else {
                    SendByEmailActivity activity = (SendByEmailActivity) this.target;
                    TimeRange filter = activity.categoryTimeSpan.getFilter();
                    EntryStore store = EntryStore.getInstance(activity);
                    StatsEngine stats = StatsEngine.getInstance(activity);
                    stats.loadStats(store.queryAllEntries());
                    for (Integer integer : selDays) {
                        int intValue = integer;
                        if (intValue == 0) {
                            stats.refreshStats(store.queryEntriesBetween(filter.startFromDayCount(), filter.endOrNow()), filter);
                            // In the HTML path the formatted period is passed into
                            // createCategoryChart as the chart's title, rather than replaced into
                            // the document afterwards.
                            ReportUtils.insertInlineChart(activity, mail_body, "CHARTS",
                                    ReportUtils.createCategoryChart(activity, 4, UiHelper.formatPeriod(activity, activity.getString(2131886607), 4, filter)));
                        }
                        if (intValue == 7) {
                            ReportUtils.insertInlineChart(activity, mail_body, "CHARTS",
                                    ReportUtils.createCategoryChart(activity, 0, UiHelper.formatPeriod(activity, activity.getString(2131886607), 0, filter)));
                        }
                        if (intValue == 14) {
                            ReportUtils.insertInlineChart(activity, mail_body, "CHARTS",
                                    ReportUtils.createCategoryChart(activity, 1, UiHelper.formatPeriod(activity, activity.getString(2131886607), 1, filter)));
                        }
                        if (intValue == 30) {
                            ReportUtils.insertInlineChart(activity, mail_body, "CHARTS",
                                    ReportUtils.createCategoryChart(activity, 2, UiHelper.formatPeriod(activity, activity.getString(2131886607), 2, filter)));
                        }
                        if (intValue == 90) {
                            ReportUtils.insertInlineChart(activity, mail_body, "CHARTS",
                                    ReportUtils.createCategoryChart(activity, 3, UiHelper.formatPeriod(activity, activity.getString(2131886607), 3, filter)));
                        }
                    }
                }
                hasReport = true;
            }
            if (((SendByEmailActivity)this.target).glucoseOverlayCheckBox.isChecked()) {
                List<Integer> selDays = ((SendByEmailActivity)this.target).glucoseOverlayTimeSpan.getDaysChecks();
                if (isXlsOrPdf) {
                    // The first int picks which trend chart ReportUtils draws. This group uses 0,
                    // and the other trend groups use 5, 1 and 4.
                    ReportUtils.insertTrendChartImages((SendByEmailActivity) this.target, 0, mail_body, selDays, ((SendByEmailActivity) this.target).glucoseOverlayTimeSpan.getFilter());
                } else {
                    ReportUtils.insertTrendCharts((SendByEmailActivity) this.target, 0, mail_body, selDays, ((SendByEmailActivity) this.target).glucoseOverlayTimeSpan.getFilter());
                }
                hasReport = true;
            }
            if (((SendByEmailActivity)this.target).metabolicOverlayCheckBox.isChecked()) {
                List<Integer> selDays = ((SendByEmailActivity)this.target).metabolicOverlayTimeSpan.getDaysChecks();
                if (isXlsOrPdf) {
                    ReportUtils.insertTrendChartImages((SendByEmailActivity) this.target, 5, mail_body, selDays, ((SendByEmailActivity) this.target).metabolicOverlayTimeSpan.getFilter());
                } else {
                    ReportUtils.insertTrendCharts((SendByEmailActivity) this.target, 5, mail_body, selDays, ((SendByEmailActivity) this.target).metabolicOverlayTimeSpan.getFilter());
                }
                hasReport = true;
            }
            if (((SendByEmailActivity)this.target).glucoseHistoryCheckBox.isChecked()) {
                // This group takes a single span and not a list of checks. 0 uses the custom
                // filter, 7, 14 and 30 build a TimeRange of that many days, and 90 is split into
                // three charts.
                int selDays = ((SendByEmailActivity)this.target).glucoseHistoryTimeSpan.getDays();
                if (isXlsOrPdf) {
                    SendByEmailActivity activity = (SendByEmailActivity) this.target;
                    TimeRange filter = activity.glucoseHistoryTimeSpan.getFilter();
                    EntryStore store = EntryStore.getInstance(activity);
                    StatsEngine.getInstance(activity).loadStats(store.queryAllEntries());
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // now is fixed before the calendar is moved back, so the newest 30-day window
                    // ends at this instant.
                    Date now = new Date(calendar.getTimeInMillis());
                    if (selDays == 0) {
                        ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createDayChart(activity, filter, null), "CHARTS", "chartView_month1");
                        AppUtils.replaceTokens(mail_body, "tCHART_TITLE",
                                activity.getString(2131886611, UiHelper.formatDate(filter.startFromDayCount()), UiHelper.formatDate(filter.endOrNow())), false);
                    } else if (selDays == 7) {
                        TimeRange range = new TimeRange(7);
                        ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createDayChart(activity, range, null), "CHARTS", "chartView_month1");
                        AppUtils.replaceTokens(mail_body, "tCHART_TITLE",
                                activity.getString(2131886611, UiHelper.formatDate(range.startFromDayCount()), UiHelper.formatDate(range.endOrNow())), false);
                    } else if (selDays == 14) {
                        TimeRange range = new TimeRange(14);
                        ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createDayChart(activity, range, null), "CHARTS", "chartView_month1");
                        AppUtils.replaceTokens(mail_body, "tCHART_TITLE",
                                activity.getString(2131886611, UiHelper.formatDate(range.startFromDayCount()), UiHelper.formatDate(range.endOrNow())), false);
                    } else if (selDays == 30) {
                        TimeRange range = new TimeRange(30);
                        ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createDayChart(activity, range, null), "CHARTS", "chartView_month1");
                        AppUtils.replaceTokens(mail_body, "tCHART_TITLE",
                                activity.getString(2131886611, UiHelper.formatDate(range.startFromDayCount()), UiHelper.formatDate(range.endOrNow())), false);
                    } else if (selDays == 90) {
                        // three consecutive 30 day charts, newest first
                        calendar.add(Calendar.DAY_OF_MONTH, -30);
                        Date monthStart1 = new Date(calendar.getTimeInMillis());
                        // Each window ends where the newer one began: the first covers now-30d to
                        // now, the second now-60d to now-30d and the third now-90d to now-60d.
                        // Each goes under its own image name, chartView_month1 to
                        // chartView_month3.
                        TimeRange month1 = new TimeRange(monthStart1.getTime(), now.getTime());
                        ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createDayChart(activity, month1, null), "CHARTS", "chartView_month1");
                        AppUtils.replaceTokens(mail_body, "tCHART_TITLE",
                                activity.getString(2131886611, UiHelper.formatDate(month1.startFromDayCount()), UiHelper.formatDate(month1.endOrNow())), false);
                        calendar.add(Calendar.DAY_OF_MONTH, -30);
                        Date monthStart2 = new Date(calendar.getTimeInMillis());
                        TimeRange month2 = new TimeRange(monthStart2.getTime(), monthStart1.getTime());
                        ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createDayChart(activity, month2, null), "CHARTS", "chartView_month2");
                        AppUtils.replaceTokens(mail_body, "tCHART_TITLE",
                                activity.getString(2131886611, UiHelper.formatDate(month2.startFromDayCount()), UiHelper.formatDate(month2.endOrNow())), false);
                        calendar.add(Calendar.DAY_OF_MONTH, -30);
                        TimeRange month3 = new TimeRange(calendar.getTimeInMillis(), monthStart2.getTime());
                        ReportUtils.insertChartImage(activity, mail_body, ReportUtils.createDayChart(activity, month3, null), "CHARTS", "chartView_month3");
                        AppUtils.replaceTokens(mail_body, "tCHART_TITLE",
                                activity.getString(2131886611, UiHelper.formatDate(month3.startFromDayCount()), UiHelper.formatDate(month3.endOrNow())), false);
                    }
                } else {
                    // The HTML path hands the whole span choice, including the 90-day split, to
                    // ReportUtils.insertDayCharts.
                    ReportUtils.insertDayCharts((SendByEmailActivity) this.target, mail_body, selDays, ((SendByEmailActivity) this.target).glucoseHistoryTimeSpan.getFilter());
                }
                hasReport = true;
            }
            if (((SendByEmailActivity)this.target).categoryOverlayCheckBox.isChecked()) {
                List<Integer> selDays = ((SendByEmailActivity)this.target).categoryOverlayTimeSpan.getDaysChecks();
                if (isXlsOrPdf) {
                    ReportUtils.insertTrendChartImages((SendByEmailActivity) this.target, 1, mail_body, selDays, ((SendByEmailActivity) this.target).categoryOverlayTimeSpan.getFilter());
                } else {
                    ReportUtils.insertTrendCharts((SendByEmailActivity) this.target, 1, mail_body, selDays, ((SendByEmailActivity) this.target).categoryOverlayTimeSpan.getFilter());
                }
                hasReport = true;
            }
            if (((SendByEmailActivity)this.target).carbInsulinAvgCheckBox.isChecked()) {
                List<Integer> selDays = ((SendByEmailActivity)this.target).carbInsulinAvgTimeSpan.getDaysChecks();
                if (isXlsOrPdf) {
                    // The first int picks which stats chart ReportUtils draws. This group uses 0,
                    // and the other stats groups use 6, 2, 3, 4 and 5.
                    ReportUtils.insertStatsChartImages((SendByEmailActivity) this.target, 0, mail_body, selDays, ((SendByEmailActivity) this.target).carbInsulinAvgTimeSpan.getFilter());
                } else {
                    ReportUtils.insertStatsCharts((SendByEmailActivity) this.target, 0, mail_body, selDays, ((SendByEmailActivity) this.target).carbInsulinAvgTimeSpan.getFilter());
                }
                hasReport = true;
            }
            if (((SendByEmailActivity)this.target).mealAvgCheckBox.isChecked()) {
                List<Integer> selDays = ((SendByEmailActivity)this.target).mealAvgTimeSpan.getDaysChecks();
                if (isXlsOrPdf) {
                    ReportUtils.insertStatsChartImages((SendByEmailActivity) this.target, 6, mail_body, selDays, ((SendByEmailActivity) this.target).mealAvgTimeSpan.getFilter());
                } else {
                    ReportUtils.insertStatsCharts((SendByEmailActivity) this.target, 6, mail_body, selDays, ((SendByEmailActivity) this.target).mealAvgTimeSpan.getFilter());
                }
                hasReport = true;
            }
            if (((SendByEmailActivity)this.target).insulinOverlayAvgCheckBox.isChecked()) {
                List<Integer> selDays = ((SendByEmailActivity)this.target).insulinOverlayAvgTimeSpan.getDaysChecks();
                if (isXlsOrPdf) {
                    ReportUtils.insertTrendChartImages((SendByEmailActivity) this.target, 4, mail_body, selDays, ((SendByEmailActivity) this.target).insulinOverlayAvgTimeSpan.getFilter());
                } else {
                    ReportUtils.insertTrendCharts((SendByEmailActivity) this.target, 4, mail_body, selDays, ((SendByEmailActivity) this.target).insulinOverlayAvgTimeSpan.getFilter());
                }
                hasReport = true;
            }
            if (((SendByEmailActivity)this.target).weightHistoryCheckBox.isChecked()) {
                List<Integer> selDays = ((SendByEmailActivity)this.target).weightHistoryTimeSpan.getDaysChecks();
                if (isXlsOrPdf) {
                    ReportUtils.insertStatsChartImages((SendByEmailActivity) this.target, 2, mail_body, selDays, ((SendByEmailActivity) this.target).weightHistoryTimeSpan.getFilter());
                } else {
                    ReportUtils.insertStatsCharts((SendByEmailActivity) this.target, 2, mail_body, selDays, ((SendByEmailActivity) this.target).weightHistoryTimeSpan.getFilter());
                }
                hasReport = true;
            }
            if (((SendByEmailActivity)this.target).pulsePressureHistoryCheckBox.isChecked()) {
                List<Integer> selDays = ((SendByEmailActivity)this.target).pulsePressureHistoryTimeSpan.getDaysChecks();
                if (isXlsOrPdf) {
                    ReportUtils.insertStatsChartImages((SendByEmailActivity) this.target, 3, mail_body, selDays, ((SendByEmailActivity) this.target).pulsePressureHistoryTimeSpan.getFilter());
                } else {
                    ReportUtils.insertStatsCharts((SendByEmailActivity) this.target, 3, mail_body, selDays, ((SendByEmailActivity) this.target).pulsePressureHistoryTimeSpan.getFilter());
                }
                hasReport = true;
            }
            if (((SendByEmailActivity)this.target).hba1cHistoryCheckBox.isChecked()) {
                // This group always uses a 90-day list and a null filter, whatever time span the
                // activity shows for it.
                List<Integer> selDays = TimeSpanSelectionView.toIntegerList(90);
                if (isXlsOrPdf) {
                    ReportUtils.insertStatsChartImages((SendByEmailActivity) this.target, 4, mail_body, selDays, null);
                } else {
                    ReportUtils.insertStatsCharts((SendByEmailActivity) this.target, 4, mail_body, selDays, null);
                }
                hasReport = true;
            }
            if (((SendByEmailActivity)this.target).cholesterolHistoryCheckBox.isChecked()) {
                List<Integer> selDays = TimeSpanSelectionView.toIntegerList(90);
                if (isXlsOrPdf) {
                    ReportUtils.insertStatsChartImages((SendByEmailActivity) this.target, 5, mail_body, selDays, null);
                } else {
                    ReportUtils.insertStatsCharts((SendByEmailActivity) this.target, 5, mail_body, selDays, null);
                }
                hasReport = true;
            }
            // The injection sites chart takes no time span. Its title is replaced afterwards for
            // image output and drawn into the chart for HTML output.
            if (((SendByEmailActivity)this.target).injectionSitesCheckBox.isChecked()) {
                if (isXlsOrPdf) {
                    Context context = (SendByEmailActivity) this.target;
                    String title = context.getString(2131886618);
                    ReportUtils.insertChartImage(context, mail_body, ReportUtils.createInjectionSitesChart(context, null), "CHARTS", "InjectionSitesReport");
                    AppUtils.replaceTokens(mail_body, "tCHART_TITLE", title, false);
                } else {
                    Context context = (SendByEmailActivity) this.target;
                    ReportUtils.insertInlineChart(context, mail_body, "CHARTS", ReportUtils.createInjectionSitesChart(context, context.getString(2131886618)));
                }
                hasReport = true;
            }
            // The page marker and the charts heading appear only when at least one optional group
            // was added.
            AppUtils.replaceTokens(mail_body, "CHARTS_PAGE", (hasReport) ? "PAGE" : "", false);
            AppUtils.replaceTokens(mail_body, "tCHARTS", (hasReport) ? AppUtils.toHtml(((SendByEmailActivity)this.target).getString(2131887801)) : "", false);
            // Clearing CHARTS comes after every insertion that names that token, so each of them
            // still finds its spot.
            AppUtils.replaceTokens(mail_body, "CHARTS", "", false);
            if (isXlsOrPdf) {
                //generate report
                if (pdf) {
                    try {
                        final PdfReport pdfReport = new PdfReport(mail_body.toString(), reportFilePdf);
                    } catch (Exception e) {
                        Log.e("ReportGenerator", Log.getStackTraceString(e));
                    }
                } else if (xls) {
                    try {
                        final XlsWriter xlsReport = new XlsWriter(mail_body.toString(), reportFilePdf);
                    } catch (Exception e) {
                        Log.e("ReportGenerator", Log.getStackTraceString(e));
                    }
                }
            } else {
                // HTML output is written with the platform default encoding of the string's bytes.
                AppUtils.writeFile(reportFilePdf, mail_body.toString().getBytes());
            }
            // Single-report handoff for the charts document with action 3.
            if ((View)this.extra == ((SendByEmailActivity)this.target).chartsButton) {
                AppUtils.escapeNonAscii = true;
                ((SendByEmailActivity)this.target).runOnUiThread(new ActivityActionRunnable(this, pdf, reportFilePdf, 3));
                ((SendByEmailActivity)this.target).progressDialog.dismiss();
                return;
            }
        }

        if (((SendByEmailActivity)this.target).patternsButton.isActivated() && (this.extra == null || (View )this.extra == ((SendByEmailActivity)this.target).patternsButton)) {
            try {
                // The report is built by the server. The format sent is PDF first, then XLS,
                // otherwise HTML, and the returned bytes are written unchanged under the name
                // built above.
                byte[] reportFile = new ApiClient((SendByEmailActivity)this.target).generateAnalysisReport(((isXlsOrPdf) ? ((pdf) ? "PDF" : ((xls) ? "XLS" : "HTML")) : "HTML"));
                // try-with-resources closes the buffered stream and then the file stream. Any
                // failure in the request or the write goes to ApiClient.handleError.
                try (FileOutputStream fos = new FileOutputStream(reportDayStatsFilePdf);
                     BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                    bos.write(reportFile);
                    bos.flush();
                }
            } catch (Exception e) {
                // An error does not end the export. The single-report check and the later blocks
                // still run with this path.
                ApiClient.handleError(e, (SendByEmailActivity)this.target);
            }
            if ((View)this.extra == ((SendByEmailActivity)this.target).patternsButton) {
                AppUtils.escapeNonAscii = true;
                ((SendByEmailActivity)this.target).runOnUiThread(new ActivityActionRunnable(this, pdf, reportDayStatsFilePdf, 4));
                ((SendByEmailActivity)this.target).progressDialog.dismiss();
                return;
            }
        }

        // Works like the patterns block, but requests the AGP report and writes it to its own
        // file.
        if (((SendByEmailActivity)this.target).agpButton.isActivated() && (this.extra == null || (View )this.extra == ((SendByEmailActivity)this.target).agpButton)) {
            try {
                byte[] reportFile = new ApiClient((SendByEmailActivity)this.target).generateAgpReport(((isXlsOrPdf) ? ((pdf) ? "PDF" : ((xls) ? "XLS" : "HTML")) : "HTML"));
                try (FileOutputStream fos = new FileOutputStream(reportAGPFilePdf);
                     BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                    bos.write(reportFile);
                    bos.flush();
                }
            } catch (Exception e) {
                ApiClient.handleError(e, (SendByEmailActivity)this.target);
            }
            if ((View)this.extra == ((SendByEmailActivity)this.target).agpButton) {
                // Single-report handoff for the AGP report with action 5.
                AppUtils.escapeNonAscii = true;
                ((SendByEmailActivity)this.target).runOnUiThread(new ActivityActionRunnable(this, pdf, reportAGPFilePdf, 5));
                ((SendByEmailActivity)this.target).progressDialog.dismiss();
                return;
            }
        }

        // This point is reached only when no single-report return happened. ShareRunnable receives
        // every report and image path built above, including those of blocks that did not run.
        AppUtils.escapeNonAscii = true;
        ((SendByEmailActivity)this.target).runOnUiThread(new ShareRunnable(this, reportFilePdf, chart1ImageFilePNG, chart2ImageFilePNG, chart3ImageFilePNG, chart4ImageFilePNG, reportBasicStatsFilePdf, reportBasicStatsFile2PdfPNG, totalRowImagePNG, reportDailyReportHtml, reportDailyReportFilePNG, reportDailyReportFile2PNG, reportDailyReportWeeklyFilePdfPNG, reportDailyReportWeeklyFile2PdfPNG, reportDailyReportWeeklyFile3PdfPNG, reportWeekdaysFile, reportWeekdaysFilePdfPNG, reportDayStatsFilePdf, reportAGPFilePdf));
    }
    @Override
    public final void run() {
        // Each case reads the slots with the types its kind assumes, and any other kind falls
        // through to the export.
        switch (this.kind) {
            case 0: {
                // For kind 0, target is the Intent and index is the first argument passed to
                // onActivityResult.
                int intValue = this.index;
                Object object = this.target;
                ((CallbackManagerImpl.Callback)this.extra).onActivityResult(intValue, (Intent) object);
                break;
            }
            case 1: {
                // The value the contract already produced is sent through the registry as if it
                // were a delivered result.
                Object result = ((ActivityResultContract.SynchronousResult<?>)this.extra).getValue();
                ActivityResultRegistry registry = (ActivityResultRegistry) this.target;
                // index picks the registered key. The callback runs only for a launched key, and
                // otherwise the result is kept as pending under that key.
                registry.dispatchResult(this.index, result);
                break;
            }
            case 2: {
                // The SendIntentException is placed under the contract's extra key on an intent
                // with the INTENT_SENDER_REQUEST action. Then index, 0 and that intent are passed
                // to dispatchResult.
                Intent intent = new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",(IntentSender.SendIntentException) this.extra);
                ((ActivityResultRegistry)this.target).dispatchResult(this.index, 0, intent);
                break;
            }
            case 3: {
                Object object = this.target;
                // index is the style argument passed with the Typeface to setTypeface.
                int style = this.index;
                ((TextView)this.extra).setTypeface((Typeface) object, style);
                break;
            }
            case 4:
                ((CustomTabsCallback)this.target).onNavigationEvent(this.index, (Bundle)this.extra);
                break;
            case 5: {
                CliniciansAdapter cliniciansAdapter = (CliniciansAdapter)this.target;
                // The photo bytes are fetched by clinician position. A null result saves nothing
                // and posts nothing to the UI.
                byte[] photo = cliniciansAdapter.session.getClinicianPhoto(this.index);
                if (photo != null) {
                    // The bitmap is loaded back after the bytes are saved, so the UI gets the copy
                    // that was just stored.
                    UiHelper.saveClinicianPhoto(cliniciansAdapter.context, photo, this.index);
                    Bitmap loaded = UiHelper.loadClinicianPhoto(cliniciansAdapter.context, this.index);
                    // Posts a TaskRunner of kind 10 carrying the bitmap to the adapter's activity
                    // on the UI thread.
                    cliniciansAdapter.activity.runOnUiThread(new TaskRunner(this,10, loaded, false));
                }
                break;
            }
            default:
                // Reached for kind 6 from the activity constructor and for any kind not handled
                // above.
                exportReports();
                break;
        }
    }

    /**
     * A null view exports every selected report and shares them all. A section button as the view
     * produces only that report and runs its action. index is stored but not used by the export.
     */
    public ReportGenerator(SendByEmailActivity activity, View view, int index) {
        this.kind = 6;
        this.target = activity;
        this.extra = view;
        this.index = index;
    }

    /**
     * Both generic constructors set the same fields but take the slots in a different order, so a
     * caller must match the order of the overload it picks. For example, new
     * ReportGenerator(registry, key, result, 1) stores the registry as target and the result as
     * extra.
     */
    public ReportGenerator(Object target, int index, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.extra = extra;
    }

    /**
     * Here extra comes first and target second. Swapping two objects still compiles, but run then
     * fails on its casts.
     */
    public ReportGenerator(Object extra, Object target, int index, int kind) {
        this.kind = kind;
        this.extra = extra;
        this.target = target;
        this.index = index;
    }



}
