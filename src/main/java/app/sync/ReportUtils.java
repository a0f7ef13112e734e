package app.sync;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.garrotix.R;
import com.garrotix.activities.SendByEmailActivity;
import com.garrotix.receivers.SyncWorker;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.chart.NutritionAccumulator;
import app.database.CategoryCache;
import app.database.DatabaseLock;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.TimeRange;
import app.insulin.UsageStats;
import app.ui.ChartView;
import app.ui.PieChartView;
import app.ui.PieSlice;
import app.ui.ReportChartView;
import app.ui2.AppUtils;
import app.ui2.PdfPrintAdapter;
import app.ui2.PrintingWebViewClient;
import app.ui2.UiHelper;

/**
 * Helpers shared by the reports: glucose colours and bands, sync scheduling, the HTML report
 * templates and the chart bitmaps embedded in them.
 */
public class ReportUtils {
    /**
     * Queues a SyncWorker run of the chosen parts. The worker checks the feature flag, login and
     * network itself, so a queued run may end without syncing.
     */
    public static void startSync(Context context, boolean syncProfile, boolean syncSettings, boolean syncConfiguration,
                                 boolean syncEntries, boolean syncEntryPhotos, boolean syncFood) {
        enqueueSyncWork(context, "com.garrotix.SYNC_DATA", false, syncProfile, syncSettings, syncConfiguration,
                syncEntries, syncEntryPhotos, syncFood);
    }

    /**
     * Queues a SyncWorker run for the given action, with the bluetooth flag and the parts to sync.
     */
    public static void enqueueSyncWork(Context context, String action, boolean bluetooth, boolean syncProfile,
                                       boolean syncSettings, boolean syncConfiguration, boolean syncEntries,
                                       boolean syncEntryPhotos, boolean syncFood) {
        Data data = new Data.Builder()
                .putString("param_action", action)
                .putBoolean("com.garrotix.EXTRA_IS_BLUETOOTH", bluetooth)
                .putBoolean("com.garrotix.EXTRA_SYNC_PROFILE", syncProfile)
                .putBoolean("com.garrotix.EXTRA_SYNC_SETTINGS", syncSettings)
                .putBoolean("com.garrotix.EXTRA_SYNC_CONFIGURATION", syncConfiguration)
                .putBoolean("com.garrotix.EXTRA_SYNC_ENTRIES", syncEntries)
                .putBoolean("com.garrotix.EXTRA_SYNC_ENTRY_PHOTOS", syncEntryPhotos)
                .putBoolean("com.garrotix.EXTRA_SYNC_FOOD", syncFood)
                .build();
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class).setInputData(data).build());
    }

    /** True for null or "". */
    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    /** Hex digest of data with the named algorithm (for example "MD5"), or null if unknown. */
    public static String hashHex(String algorithm, byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The app's version name, read through the application context. */
    public static String getAppVersionName() {
        return AppUtils.getAppVersionName(PreferenceHelper.appContext);
    }

    /** The locale of the user's configuration. */
    public static Locale getUserLocale() {
        return Locale.getDefault();
    }

    /** Label of a meal period: 1 and 2 breakfast, 3 and 4 lunch, 5 and 6 dinner (before, after). */
    public static String getPeriodLabel(int period) {
        String[] labels = {"", "Before breakfast", "After breakfast", "Before lunch", "After lunch",
                "Before dinner", "After dinner"};
        return period >= 0 && period < labels.length ? labels[period] : "";
    }

    /**
     * Colour of a glucose value in the user's unit, against the limits for the meal category:
     * red too low, yellow low, green in range, orange high, deep orange too high.
     */
    public static int getGlucoseColorResId(float glucose, int category) {
        return getColorForLimits(glucose, PreferenceHelper.getTooLowGlucose(), PreferenceHelper.getLowGlucoseForMeal(category),
                PreferenceHelper.getHighGlucoseForMeal(category), PreferenceHelper.getTooHighGlucoseForMeal(category));
    }

    /** As getGlucoseColorResId, for a value in mmol/L. */
    public static int getCarbColorResId(float glucoseMmol, int category) {
        return getColorForLimits(glucoseMmol, PreferenceHelper.getTooLowGlucoseMmol(), PreferenceHelper.getLowGlucoseForMealMmol(category),
                PreferenceHelper.getHighGlucoseForMealMmol(category), PreferenceHelper.getTooHighGlucoseMmol());
    }

    /** Colour of a glucose value in mmol/L against the general limits. */
    public static int getGlucoseColorResIdMmol(float glucoseMmol) {
        return getCarbColorResId(glucoseMmol, 0);
    }

    /** Unset limits (negative) are skipped. */
    private static int getColorForLimits(float value, float tooLow, float low, float high, float tooHigh) {
        if (tooLow > 0 && value < tooLow) {
            return R.color.material_red_500;
        } else if (low > 0 && value < low) {
            return R.color.material_yellow_500;
        } else if (tooHigh > 0 && value > tooHigh) {
            return R.color.material_deep_orange_500;
        } else if (high > 0 && value > high) {
            return R.color.material_orange_500;
        }
        return R.color.material_green_500;
    }

    /** Colour of a "+" score, in the bands of PreferenceHelper.getGlucoseScoreLabel. */
    public static int getInsulinColorResId(float score) {
        if (score <= 0.1F) {
            return R.color.material_green_500;
        } else if (score < 2.5F) {
            return R.color.material_yellow_500;
        } else if (score < 6.0F) {
            return R.color.material_orange_500;
        } else if (score < 12.0F) {
            return R.color.material_deep_orange_500;
        }
        return R.color.material_red_500;
    }

    /** Colour of a blood ketone value in mmol/L: below 0.6, 1.5 and 3.0 mark the bands. */
    public static int getKetonesColorResId(float ketones) {
        if (ketones < 0.6F) {
            return R.color.material_green_500;
        } else if (ketones < 1.5F) {
            return R.color.material_yellow_500;
        } else if (ketones < 3.0F) {
            return R.color.material_orange_500;
        }
        return R.color.material_red_500;
    }

    /** Band of a glucose standard deviation in mmol/L: 0 below 1.5, 1 below 2.5, 2 below 3.5, else 3. */
    public static int getBgRangeIndex(float deviation) {
        if (deviation < 1.5F) {
            return 0;
        } else if (deviation < 2.5F) {
            return 1;
        } else if (deviation < 3.5F) {
            return 2;
        }
        return 3;
    }

    /** Band of a low-glucose risk index: 1 up to 1.1, 2 up to 2.5, 3 up to 5.0, else 4. */
    public static int getBasalLevel(float risk) {
        if (risk <= 1.1F) {
            return 1;
        } else if (risk <= 2.5F) {
            return 2;
        } else if (risk <= 5.0F) {
            return 3;
        }
        return 4;
    }

    /**
     * A glucose value (mmol/L) in the user's unit followed by suffix, optionally bold and in the
     * colour of its band, as HTML.
     */
    public static String formatGlucose(Context context, float glucoseMmol, int category, String suffix, boolean bold, boolean colored) {
        float value = PreferenceHelper.isGlucoseUnitMgDl() ? StatsEngine.toMgDl(glucoseMmol) : AppUtils.truncateOneDecimal(glucoseMmol);
        String text = AppUtils.formatTrimmed(value, 1);
        if (colored) {
            text = "<font color=\"" + UiHelper.getHexColor(context, getGlucoseColorResId(value, category)) + "\">" + text + "</font>";
        }
        if (bold) {
            text = "<b>" + text + "</b>";
        }
        return text + suffix;
    }

    /**
     * The raw HTML template rawId, with the footer filled in when withFooter is set and the
     * creation time when withTimestamp is set.
     */
    public static StringBuilder buildSummaryHtml(Context context, int rawId, boolean withFooter, boolean withTimestamp) {
        StringBuilder sb = new StringBuilder(new String(AppUtils.readRawResource(context, rawId)));
        insertStatistics(context, sb);
        if (withFooter) {
            AppUtils.replaceTokens(sb, "tFooter", AppUtils.toHtml(context.getString(2131886852)), false);
        }
        if (withTimestamp) {
            String pattern = PreferenceHelper.getDateFormat() + " " + PreferenceHelper.getTimeFormatPattern(context);
            AppUtils.replaceTokens(sb, "REPORT_TIMESTAMP", new SimpleDateFormat(pattern).format(new Date()), false);
        }
        return sb;
    }

    /**
     * Fills the statistics tokens of a summary template from the statistics of the last 91 days
     * (loaded first, with the categories, when the start did not): for the periods of 7, 14, 30 and 90 days (suffix 0 to
     * 3) the readings, average, deviation, lowest, highest and the share of each glucose band, then
     * the estimated HbA1c and readings per day. sEmpty holds the no-data notice when no reading
     * counts. A value that cannot be had reads "-".
     */
    public static void insertStatistics(Context context, StringBuilder sb) {
        StatsEngine engine = StatsEngine.getInstance(context);
        if (!engine.stats.loaded) {
            CategoryCache.reload(context);
            engine.loadStats(EntryStore.getInstance(context).getEntriesLast91Days());
        }
        UsageStats stats = engine.stats;
        String[] bandTokens = {"sVeryLow", "sLow", "sInRange", "sHigh", "sVeryHigh"};
        for (int i = 0; i < 4; i++) {
            int count = stats.countsA[i];
            AppUtils.replaceTokens(sb, "sCount" + i, String.valueOf(count), true);
            AppUtils.replaceTokens(sb, "sAvg" + i, count > 0 ? formatGlucose(context, stats.scoresC[i], 0, "", false, false) : "-", true);
            AppUtils.replaceTokens(sb, "sDev" + i, count > 0 ? formatGlucose(context, stats.scoresR[i], 0, "", false, false) : "-", true);
            AppUtils.replaceTokens(sb, "sMin" + i, count > 0 ? formatGlucose(context, stats.scoresA[i], 0, "", false, false) : "-", true);
            AppUtils.replaceTokens(sb, "sMax" + i, count > 0 ? formatGlucose(context, stats.scoresB[i], 0, "", false, false) : "-", true);
            int[] bands = {stats.countsE[i], stats.countsB[i], stats.countsC[i], stats.countsD[i], stats.countsF[i]};
            for (int band = 0; band < bands.length; band++) {
                AppUtils.replaceTokens(sb, bandTokens[band] + i, count > 0 ? Math.round(100f * bands[band] / count) + " %" : "-", true);
            }
        }
        AppUtils.replaceTokens(sb, "sHbA1c", stats.weightI > 0 ? AppUtils.formatTrimmed(stats.weightI, 1) + " %" : "-", true);
        AppUtils.replaceTokens(sb, "sPerDay", stats.countsA[3] > 0 ? AppUtils.formatTrimmed(stats.weightJ, 1) : "-", true);
        AppUtils.replaceTokens(sb, "sUnit", PreferenceHelper.isGlucoseUnitMgDl() ? "mg/dL" : "mmol/L", true);
        AppUtils.replaceTokens(sb, "sEmpty", stats.countsA[3] == 0 ? AppUtils.toHtml(context.getString(R.string.no_recent_data)) : "", true);
    }

    /** Replaces the PERIOD token with label and the dates of from and to. */
    public static void insertPeriod(Context context, StringBuilder report, String label, long from, long to) {
        String text = (from > 0 && to > 0) ? label + ": " + UiHelper.formatDate(from) + " - " + UiHelper.formatDate(to) : label;
        AppUtils.replaceTokens(report, "PERIOD", AppUtils.toHtml(text), false);
    }

    /**
     * Appends one row of rowTemplate for the day of entry, from the day's totals: DATE, GLUCOSE
     * (average of the readings, slot 0 of each bucket), INSULIN (total, slot 1) and COUNT (number
     * of readings). A null entry (no data) appends nothing.
     */
    public static void appendDayRow(Context context, StringBuilder rows, LogEntry entry, String rowTemplate,
                                    NutritionAccumulator totals, boolean isXlsOrPdf) {
        if (entry == null) {
            return;
        }
        float[][] sums = {totals.glucoseSums, totals.insulinSums, totals.carbSums, totals.fatSums, totals.proteinSums, totals.fiberSums};
        int[][] counts = {totals.glucoseCounts, totals.insulinCounts, totals.carbCounts, totals.fatCounts, totals.proteinCounts, totals.fiberCounts};
        int glucoseCount = 0;
        float glucoseSum = 0f;
        float insulin = 0f;
        for (int i = 0; i < sums.length; i++) {
            glucoseSum += sums[i][0];
            glucoseCount += counts[i][0];
            insulin += sums[i][1];
        }
        StringBuilder row = new StringBuilder(rowTemplate);
        AppUtils.replaceTokens(row, "DATE", UiHelper.formatDate(entry.timestamp), true);
        AppUtils.replaceTokens(row, "GLUCOSE", glucoseCount > 0 ? formatGlucose(context, glucoseSum / glucoseCount, 0, "", false, !isXlsOrPdf) : "", true);
        AppUtils.replaceTokens(row, "INSULIN", AppUtils.formatTrimmed(insulin, 1), true);
        AppUtils.replaceTokens(row, "COUNT", String.valueOf(glucoseCount), true);
        rows.append(row);
    }

    /**
     * Day-by-day report over the last days (or the filter's range when days is 0): the template
     * with one row per day, written to fileName when it is HTML. Returns the report text.
     */
    public static String buildDailyReport(SendByEmailActivity activity, boolean isXlsOrPdf, int templateId, int rowTemplateId,
                                          int days, TimeRange filter, String fileName) {
        return buildDayRowsReport(activity, isXlsOrPdf, templateId, rowTemplateId, days, filter, fileName, 2131886849);
    }

    /** As buildDailyReport, for the summary report. */
    public static String buildSummaryReport(SendByEmailActivity activity, boolean isXlsOrPdf, int templateId, int rowTemplateId,
                                            int days, TimeRange filter, String fileName) {
        return buildDayRowsReport(activity, isXlsOrPdf, templateId, rowTemplateId, days, filter, fileName, 2131886849);
    }

    private static String buildDayRowsReport(SendByEmailActivity activity, boolean isXlsOrPdf, int templateId, int rowTemplateId,
                                             int days, TimeRange filter, String fileName, int labelId) {
        StringBuilder report = buildSummaryHtml(activity, templateId, true, true);
        String rowTemplate = new String(AppUtils.readRawResource(activity, rowTemplateId));
        long now = System.currentTimeMillis();
        long from = days != 0 ? now - days * 86400000L : filter.startFromDayCount();
        long to = days != 0 ? now : filter.endOrNow();
        StringBuilder rows = new StringBuilder();
        synchronized (DatabaseLock.LOCK) {
            Cursor cursor = EntryStore.getInstance(activity).queryEntriesRange(new Date(from), new Date(to), PreferenceHelper.isIncludeSensorData(), false);
            try {
                cursor.moveToFirst();
                // The previous basal time is a shared static. It is reset here so a value left by
                // an earlier pass does not carry into this one.
                NutritionAccumulator.lastTimestamp = 0L;
                NutritionAccumulator totals = new NutritionAccumulator();
                LogEntry previous = null;
                for (LogEntry entry = EntryStore.nextEntry(cursor); entry != null; entry = EntryStore.nextEntry(cursor)) {
                    if (previous != null && !UiHelper.formatDate(previous.timestamp).equals(UiHelper.formatDate(entry.timestamp))) {
                        appendDayRow(activity, rows, previous, rowTemplate, totals, isXlsOrPdf);
                        totals = new NutritionAccumulator();
                    }
                    totals.accumulate(entry);
                    previous = entry;
                }
                appendDayRow(activity, rows, previous, rowTemplate, totals, isXlsOrPdf);
            } finally {
                EntryStore.closeCursor(cursor);
            }
        }
        insertPeriod(activity, report, activity.getString(labelId), from, to);
        AppUtils.replaceTokens(report, "ROW", rows.toString(), false);
        if (!isXlsOrPdf) {
            AppUtils.writeFile(fileName, report.toString().getBytes());
        }
        return report.toString();
    }

    /** A white bitmap of the given size, with title drawn at its top when not null. */
    public static Bitmap createBitmap(Context context, int width, int height, String title) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (title != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(20);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setColor(Color.BLACK);
            canvas.drawText(title, 10, 24, paint);
        }
        return bitmap;
    }

    /** Draws src onto dest at x, y; with recycle set, src is recycled afterwards. */
    public static void drawBitmap(Bitmap dest, Bitmap src, int x, int y, boolean recycle) {
        new Canvas(dest).drawBitmap(src, x, y, null);
        if (recycle) {
            src.recycle();
        }
    }

    /** Gives the text view the report label look: black, bold when bold is set. */
    public static void styleTextView(TextView view, boolean bold) {
        view.setTextColor(Color.BLACK);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /** Lays the view out at width x height and draws it into a new bitmap. */
    public static Bitmap renderView(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /*
     * The charts below are built with a (empty) style map, which gives the fixed-size look on a
     * white background that suits an image, rather than the themed on-screen look.
     */

    /** Day counts of the period indexes 0 to 3 (7, 14, 30 and 90 days). */
    private static final int[] PERIOD_DAYS = {7, 14, 30, 90};

    /**
     * Pie of the glucose readings of period 0 to 3 (7, 14, 30, 90 days) below, within and above
     * the target limits.
     */
    public static Bitmap createPieChart(Context context, int period) {
        int days = PERIOD_DAYS[Math.max(0, Math.min(period, 3))];
        long now = System.currentTimeMillis();
        float low = PreferenceHelper.getLowGlucoseMmol();
        float high = PreferenceHelper.getHighGlucoseMmol();
        int below = 0;
        int within = 0;
        int above = 0;
        synchronized (DatabaseLock.LOCK) {
            Cursor cursor = EntryStore.getInstance(context).queryEntriesRange(new Date(now - days * 86400000L), new Date(now), PreferenceHelper.isIncludeSensorData(), false);
            try {
                cursor.moveToFirst();
                for (LogEntry entry = EntryStore.nextEntry(cursor); entry != null; entry = EntryStore.nextEntry(cursor)) {
                    if (entry.glucose <= 0) {
                        continue;
                    }
                    if (low > 0 && entry.glucose < low) {
                        below++;
                    } else if (high > 0 && entry.glucose > high) {
                        above++;
                    } else {
                        within++;
                    }
                }
            } finally {
                EntryStore.closeCursor(cursor);
            }
        }
        ArrayList<PieSlice> slices = new ArrayList<>();
        slices.add(new PieSlice(below, 0, R.color.material_yellow_500, "<"));
        slices.add(new PieSlice(within, 0, R.color.material_green_500, "="));
        slices.add(new PieSlice(above, 0, R.color.material_orange_500, ">"));
        PieChartView pie = new PieChartView(context, new HashMap());
        pie.setData(days + "d", slices);
        return renderView(pie, 250, 250);
    }

    /**
     * Meal category chart (report chart type 2, drawn from the loaded statistics) of period 0 to 4
     * (4 is the custom range), titled when title is set.
     */
    public static Bitmap createCategoryChart(Context context, int period, String title) {
        ReportChartView chart = new ReportChartView(context, 2);
        chart.setCallback(period < 4 ? new TimeRange(PERIOD_DAYS[period]) : new TimeRange(90));
        chart.setTimePeriod(period);
        return withTitle(context, renderView(chart, 1000, 400), title);
    }

    /** Glucose chart (ChartView type 1) of the range, titled when title is set. */
    public static Bitmap createDayChart(Context context, TimeRange range, String title) {
        ChartView chart = ChartView.create(context, new HashMap(), 1);
        chart.setCallback(range);
        return withTitle(context, renderView(chart, 1000, 400), title);
    }

    /** Pie of the injection sites used in the last 90 days, titled when title is set. */
    public static Bitmap createInjectionSitesChart(Context context, String title) {
        long now = System.currentTimeMillis();
        java.util.TreeMap<Integer, Integer> counts = new java.util.TreeMap<>();
        synchronized (DatabaseLock.LOCK) {
            Cursor cursor = EntryStore.getInstance(context).queryEntriesRange(new Date(now - 90 * 86400000L), new Date(now), false, false);
            try {
                cursor.moveToFirst();
                for (LogEntry entry = EntryStore.nextEntry(cursor); entry != null; entry = EntryStore.nextEntry(cursor)) {
                    if (entry.location > 0) {
                        Integer c = counts.get(entry.location);
                        counts.put(entry.location, c == null ? 1 : c + 1);
                    }
                }
            } finally {
                EntryStore.closeCursor(cursor);
            }
        }
        int[] colors = {R.color.material_blue_500, R.color.material_green_500, R.color.material_yellow_500,
                R.color.material_orange_500, R.color.material_red_500, R.color.material_deep_orange_500};
        ArrayList<PieSlice> slices = new ArrayList<>();
        for (java.util.Map.Entry<Integer, Integer> e : counts.entrySet()) {
            slices.add(new PieSlice(e.getValue(), 0, colors[e.getKey() % colors.length], String.valueOf(e.getKey())));
        }
        PieChartView pie = new PieChartView(context, new HashMap());
        pie.setData("", slices);
        return withTitle(context, renderView(pie, 400, 400), title);
    }

    private static Bitmap withTitle(Context context, Bitmap chart, String title) {
        if (title == null) {
            return chart;
        }
        Bitmap result = createBitmap(context, chart.getWidth(), chart.getHeight() + 40, title);
        drawBitmap(result, chart, 0, 40, true);
        return result;
    }

    /**
     * Saves chart as name.png in the temp folder and puts an IMAGE line of the report markup for
     * it, captioned __tCHART_TITLE__, in place of the token. CHARTS gathers any number of charts,
     * so that token is put back after the image for the next one.
     */
    public static void insertChartImage(Context context, StringBuilder body, Bitmap chart, String token, String name) {
        String path = PreferenceHelper.tempDir + "/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            chart.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.getMessage();
        }
        AppUtils.replaceTokens(body, token, "IMAGE:" + chart.getWidth() + "," + chart.getHeight() + "," + path
                + "~__tCHART_TITLE__\n" + keptToken(token), false);
    }

    /** Puts chart as an inline base64 PNG image in place of the token (CHARTS is put back). */
    public static void insertInlineChart(Context context, StringBuilder body, String token, Bitmap chart) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chart.compress(Bitmap.CompressFormat.PNG, 100, out);
        String data = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        AppUtils.replaceTokens(body, token, "<img src=\"data:image/png;base64," + data + "\"/><br/>" + keptToken(token), false);
    }

    private static String keptToken(String token) {
        return "CHARTS".equals(token) ? "__CHARTS__" : "";
    }

    /** One report chart (ReportChartView) of type for each day count (0 is the filter's range), inline. */
    public static void insertTrendCharts(SendByEmailActivity activity, int type, StringBuilder body, List<Integer> days, TimeRange filter) {
        for (Integer d : days) {
            insertInlineChart(activity, body, "CHARTS", createTrendChart(activity, type, d, filter));
        }
    }

    /** As insertTrendCharts, as image files. */
    public static void insertTrendChartImages(SendByEmailActivity activity, int type, StringBuilder body, List<Integer> days, TimeRange filter) {
        for (Integer d : days) {
            insertChartImage(activity, body, createTrendChart(activity, type, d, filter), "CHARTS", "TrendChart" + type + "_" + d);
            AppUtils.replaceTokens(body, "tCHART_TITLE", "", false);
        }
    }

    private static Bitmap createTrendChart(Context context, int type, int days, TimeRange filter) {
        ReportChartView chart = new ReportChartView(context, type);
        chart.setCallback(days == 0 && filter != null ? filter : new TimeRange(days == 0 ? 90 : days));
        return renderView(chart, 1000, 400);
    }

    /** One history chart (ChartView type) for each day count (0 is the filter's range), inline. */
    public static void insertStatsCharts(SendByEmailActivity activity, int type, StringBuilder body, List<Integer> days, TimeRange filter) {
        for (Integer d : days) {
            insertInlineChart(activity, body, "CHARTS", createTypedChart(activity, type, d, filter));
        }
    }

    /** As insertStatsCharts, as image files. */
    public static void insertStatsChartImages(SendByEmailActivity activity, int type, StringBuilder body, List<Integer> days, TimeRange filter) {
        for (Integer d : days) {
            insertChartImage(activity, body, createTypedChart(activity, type, d, filter), "CHARTS", "StatsChart" + type + "_" + d);
            AppUtils.replaceTokens(body, "tCHART_TITLE", "", false);
        }
    }

    /**
     * Inline day charts with their dates as titles: the filter's range for 0, one chart of the
     * last days for 7 to 30, and three 30 day charts, newest first, for 90.
     */
    public static void insertDayCharts(SendByEmailActivity activity, StringBuilder body, int days, TimeRange filter) {
        List<TimeRange> ranges = new ArrayList<>();
        if (days == 0) {
            ranges.add(filter);
        } else if (days == 90) {
            long end = System.currentTimeMillis();
            for (int i = 0; i < 3; i++) {
                ranges.add(new TimeRange(end - 30 * 86400000L, end));
                end -= 30 * 86400000L;
            }
        } else {
            ranges.add(new TimeRange(days));
        }
        for (TimeRange range : ranges) {
            String title = activity.getString(2131886611, UiHelper.formatDate(range.startFromDayCount()), UiHelper.formatDate(range.endOrNow()));
            insertInlineChart(activity, body, "CHARTS", createDayChart(activity, range, title));
        }
    }

    private static Bitmap createTypedChart(Context context, int type, int days, TimeRange filter) {
        ChartView chart = ChartView.create(context, new HashMap(), type);
        chart.setCallback(days == 0 && filter != null ? filter : new TimeRange(days == 0 ? 90 : days));
        return renderView(chart, 1000, 400);
    }

    /**
     * Prints the report file: a PDF goes to the print manager as it is; another file is loaded in
     * a WebView and printed on A4, landscape when landscape is set.
     */
    public static void printHtml(SendByEmailActivity activity, String path, boolean landscape) {
        if (path.endsWith(".pdf")) {
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            printManager.print(new java.io.File(path).getName(), new PdfPrintAdapter(path), null);
            return;
        }
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new PrintingWebViewClient(activity, webView, new java.io.File(path).getName(), landscape));
        webView.loadUrl("file://" + path);
    }

    /**
     * Loads the report file in a WebView at A4 width (portrait or landscape), draws the loaded page
     * into path + ".png" and opens that image.
     */
    public static void renderHtmlToImage(final SendByEmailActivity activity, final String path, boolean landscape) {
        final int width = landscape ? 1123 : 794;
        final WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                int height = Math.max(1, (int) (view.getContentHeight() * view.getScale()));
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, width, height);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                String image = path + ".png";
                try (FileOutputStream out = new FileOutputStream(image)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.getMessage();
                    return;
                }
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(activity.getFileUri(image), "image/png");
                intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            }
        });
        webView.layout(0, 0, width, width);
        webView.loadUrl("file://" + path);
    }
}
