/*
 * Builds the rows of an app widget list and turns them into RemoteViews. onDataSetChanged loads
 * usage stats, reloading them from the last 91 days of entries when they are not fresh, and adds
 * active insulin. It then picks the latest glucose from a recent CGM reading or from the saved
 * stats, and builds ListRow entries for glucose, carbs, insulin, medications, pump actions and
 * data sync, each with a styled title, a value and a timestamp. The finished list is stored in
 * items, which getCount and getViewAt read. So context must be set, and onDataSetChanged must have
 * run, before those calls.
 */
package app.widget;

import app.ui2.UiHelper;
import app.ui2.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garrotix.R;
import com.garrotix.activities.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.database.CountryFormats;
import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.UsageStats;
import app.sync.ReportUtils;

import cgm.CgmHelper;
import app.format.NumberFormatter;
import app.util.StringUtils;

public final class GlucoseWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Assigned from outside the class; every refresh and view method dereferences it, so it must
     * be set before the first onDataSetChanged.
     */
    public Context context = null;
    /**
     * Holds ListRow objects and is replaced as a whole at the end of each refresh; getCount and
     * getViewAt index into it by position.
     */
    public ArrayList items;

    @Override
    public void onCreate() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onDataSetChanged() {
        // Rows are collected locally and assigned to items only once the whole list is built.
        ArrayList list = new ArrayList();

        PreferenceHelper.initialize(context, true);
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // get all basic rows, insulin...
        StatsEngine statsEngine = StatsEngine.getInstance(context);
        UsageStats stats = statsEngine.stats;
        // Date and time patterns are joined by a space, and this one formatter supplies every
        // details column.
        final String dateFmt = PreferenceHelper.getDateFormat() + " " + PreferenceHelper.getTimeFormatPattern(context);
        DateFormat timeFormat = new SimpleDateFormat(dateFmt);

        // The freshness check, the possible reload and the active insulin update happen together
        // while holding CountryFormats.lock, so other code that locks the same object does not
        // interleave with them.
        synchronized (CountryFormats.lock) {
            // Stats that are still fresh are reused as they are; only stale stats trigger a
            // database read.
            if (!stats.isFresh()) {
                EntryStore entryStore = EntryStore.getInstance(context);
                // the database has to be set up before entries can be read
                if (EntryStore.instance == null) {
                    EntryStore.getInstance(context);
                }
                stats = statsEngine.loadStats(entryStore.getEntriesLast91Days());
            }
            if (PreferenceHelper.isCalcActiveInsulin()) {
                // get active insulin
                long activityDuration = PreferenceHelper.getInsulinActivityDuration();
                float[] activeInsulin = statsEngine.queryActiveInsulin(context, System.currentTimeMillis(), activityDuration);
                // Active insulin is the sum of the two returned components, for example 1.2 and
                // 0.5 give 1.7 IU; it is written into the stats object so the row below can read
                // it.
                stats.scoreA = activeInsulin[0] + activeInsulin[1];
            }
        }

        // get base strings
        String unit = PreferenceHelper.getGlucoseUnit();
        String unit_iu = " " + context.getString(R.string.units_iu);

        // Placeholder text used for the summary and details of any entry that has no value.
        String resign = context.getString(R.string.label_miss);
        String carbs_unit = PreferenceHelper.getCarbsUnitLabel(true, true);

        // evaluate active insulin
        if (PreferenceHelper.isCalcActiveInsulin()) {
            // A zero amount is drawn in the title color and any other amount in the normal text
            // color, so an empty value stands out less.
            String activeInsulinColor = UiHelper.getHexColor(context, (stats.scoreA == 0) ? R.color.widget_title : R.color.widget_text);
            Spanned title = UiHelper.toSpanned(AppUtils.toHtml("<b><font color=\"" + activeInsulinColor + "\">!</font>&nbsp;" + context.getString(R.string.label_active_insulin)) + "</b>");
            StringBuilder builder = new StringBuilder("<font color=\"" + activeInsulinColor + "\"><b>");
            NumberFormatter.format(stats.scoreA, 2, true, builder, unit_iu);
            Spanned summary = UiHelper.toSpanned(builder.append("</b></font>     ").toString());
            // Active insulin is computed for the current moment, so its details show the current
            // time rather than an entry time.
            Spanned details = UiHelper.toSpanned(timeFormat.format(new Date()));
            list.add(new ListRow(title, summary, details));
        }

        // evaluate glucose measurement

        // 1) if there is a recent CGM value always use it
        // 2) otherwise evaluate last saved glucose
        float glucose;
        SharedPreferences prefs = context.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE);
        // The default of 0 means no CGM reading was stored; the age check below then fails and the
        // saved stats are used.
        long cgmTime = prefs.getLong("CGM_PREF_LAST_GLUCOSE_TIME", 0);
        int mealTime = stats.countB;
        boolean cgmHasValue = true;
        // A CGM reading younger than 15 minutes (900000 ms) overrides the saved value; for
        // example, a reading 10 minutes old is 600000 ms and passes.
        if (System.currentTimeMillis() - cgmTime < 15 * 60 * 1000) {
            // there is recent entry - use calculated
            boolean showCalibratedValue = prefs.getBoolean("CGM_PREF_SAVE_CALIBRATED_GLUCOSE", true);
            if (showCalibratedValue) {
                glucose = prefs.getFloat("CGM_PREF_LAST_GLUCOSE_ESTIMATION", 0f);
            } else {
                glucose = prefs.getFloat("CGM_PREF_LAST_GLUCOSE_RAW_ESTIMATION", 0f);
            }
            // With a CGM value, the meal category comes from the reading's own timestamp instead
            // of the stats category.
            mealTime = PreferenceHelper.getMealTimeCategory(cgmTime, true);
        } else {
            glucose = stats.scoreB;
            cgmTime = stats.timeA;
            // Marks the value as not from CGM, which keeps the trend arrow off below.
            cgmHasValue = false;
        }

        // set glucose value
        float displayGlucose;
        // The converted value is used only to choose the color and for the greater-than-zero
        // checks; formatGlucose still receives the unconverted glucose.
        if (PreferenceHelper.isGlucoseUnitMgDl()) {
            displayGlucose = StatsEngine.toMgDl(glucose);
        } else {
            displayGlucose = AppUtils.truncateOneDecimal(glucose);
        }

        // The color is chosen from the value in the user's unit together with the meal category.
        int colorResId = ReportUtils.getGlucoseColorResId(displayGlucose, mealTime);
        String glucoseColor = UiHelper.getHexColor(context, colorResId);

        String value;
        // The trend arrow appears only for a CGM reading under 5 minutes old; a reading between 5
        // and 15 minutes old shows its value without an arrow.
        if (cgmHasValue && System.currentTimeMillis() - cgmTime < 5 * 60 * 1000) {
            float trend = prefs.getFloat("CGM_PREF_LAST_TREND", 0f);
            String triangle = CgmHelper.getTrendArrow(trend);
            value = ReportUtils.formatGlucose(context, glucose, mealTime, triangle + " " + unit, true, true);
        } else {
            value = ReportUtils.formatGlucose(context, glucose, mealTime, " " + unit, true, true);
        }

        Spanned title = UiHelper.toSpanned("<b><font color=\"" + glucoseColor + "\">&#9675;</font></b>&nbsp;" + context.getString(R.string.label_glucose));
        // A value of zero or less, such as the stored default of 0f, shows the placeholder in both
        // the summary and the details.
        CharSequence summary = (displayGlucose > 0) ? UiHelper.toSpanned(value) : resign;
        String details = (displayGlucose > 0) ? timeFormat.format(new Date(cgmTime)) : resign;
        list.add(new ListRow(title, summary, details));

        // evaluate carbs
        Spanned carbsTitle = UiHelper.toSpanned("&#9679;&nbsp;" + context.getString(R.string.label_carbohydrates));
        // Carbs are converted to the configured unit and shown with one decimal; an amount of zero
        // or less shows the placeholder.
        String carbsSummary = (stats.scoreC > 0) ? AppUtils.formatFloat(StatsEngine.convertToUnits(stats.scoreC), true, 1) + " " + carbs_unit : resign;
        String carbsDetails = (stats.scoreC > 0) ? timeFormat.format(new Date(stats.timeB)) : resign;
        list.add(new ListRow(carbsTitle, carbsSummary, carbsDetails));

        // evaluate insulin
        Spanned insulinTitle = UiHelper.toSpanned("&#9679;&nbsp;" + context.getString(R.string.label_normal_insulin));
        // The insulin amount is trimmed to one decimal and followed by a string resource looked up
        // by its numeric id.
        String insulinSummary = (stats.scoreD > 0) ? AppUtils.formatTrimmed(stats.scoreD, 1) + " " + context.getResources().getString(2131888089) : resign;
        String insulinDetails = (stats.scoreD > 0) ? timeFormat.format(new Date(stats.timeC)) : resign;
        list.add(new ListRow(insulinTitle, insulinSummary, insulinDetails));

        // evaluate custom medication
        if (PreferenceHelper.getMedication1Id() != -1 && stats.scoreE > 0) {
            String medication1 = PreferenceHelper.getMedication1Name();
            int medicationColor1 = R.color.label_medication1;
            Spanned medicationTitle = UiHelper.toSpanned("<font color=\"" + UiHelper.getHexColor(context, medicationColor1) + "\">&#9679;</font>&nbsp;" + medication1);
            String medicationSummary = (stats.scoreE > 0) ? NumberFormatter.format(stats.scoreE, 2, true, new StringBuilder(), unit_iu) : resign;
            String medicationDetails = (stats.scoreE > 0) ? timeFormat.format(new Date(stats.timeD)) : resign;
            list.add(new ListRow(medicationTitle, medicationSummary, medicationDetails));
        }

        // evaluate pump actions or custom medication
        if (PreferenceHelper.isTherapyPump() || !PreferenceHelper.isTherapyPills() && PreferenceHelper.getMedication2Id() != -1 && stats.scoreF > 0) {
            if (PreferenceHelper.isTherapyPump()) {
                // pump actions
                String pumpName = " - ";
                // While basal delivery is suspended, the title keeps " - " instead of a profile
                // label.
                boolean pausedBasal = appPreferences.getBoolean("PumpActionsBasalSuspended", false);
                if (!pausedBasal) {
                    int selectedBasalProfile = appPreferences.getInt("PumpActionsBasalProfile", 0);
                    // The profile is stored zero-based and shown one-based, so a stored 0 appears
                    // as profile 1 joined with "#".
                    pumpName = StringUtils.concat((selectedBasalProfile + 1), "#");
                }
                String pumpTitleHtml = "<font color=\"" + UiHelper.getHexColor(context, R.color.label_pump_actions) + "\">&#9679;</font>&nbsp;" + AppUtils.toHtml(context.getString(R.string.pump_actions_title) + " (" + pumpName + ")");
                Spanned pumpTitle = UiHelper.toSpanned(pumpTitleHtml);

                String pumpSummary;
                if (stats.scoreF > 0) {
                    StringBuilder builder = new StringBuilder();
                    // The pump amount uses three decimals and gets "/" plus the day label
                    // appended, giving a per-day rate.
                    NumberFormatter.format(stats.scoreF, 3, true, builder, unit_iu);
                    pumpSummary = builder.append("/").append(context.getString(R.string.label_day)).toString();
                } else {
                    pumpSummary = resign;
                }
                String pumpDetails = (stats.scoreF > 0) ? timeFormat.format(new Date(stats.timeE)) : resign;

                list.add(new ListRow(pumpTitle, pumpSummary, pumpDetails));
            } else {

                // medication 2
                String medication2 = PreferenceHelper.getMedication2Name();
                int medicationColor2 = R.color.label_pump_actions;
                Spanned medicationTitle = UiHelper.toSpanned("<font color=\"" + UiHelper.getHexColor(context, medicationColor2) + "\">&#9679;</font>&nbsp;" + medication2);
                String medicationSummary = (stats.scoreF > 0) ? NumberFormatter.format(stats.scoreF, 1, true, new StringBuilder(), unit_iu) : resign;
                String medicationDetails = (stats.scoreF > 0) ? timeFormat.format(new Date(stats.timeE)) : resign;

                list.add(new ListRow(medicationTitle, medicationSummary, medicationDetails));
            }
        }

        // The sync row appears only when stats carry a data version; its details show timeF.
        if (stats.dataVersion != null) {
            // evaluate vendor data import
            String syncColor = UiHelper.getHexColor(context, R.color.label_data_source);
            Spanned syncTitle = UiHelper.toSpanned("<font color=\"" + syncColor + "\">&#9679;</font>&nbsp;" + context.getString(R.string.label_data_sync));
            Spanned syncSummary = UiHelper.toSpanned("<small>" + (stats.dataVersion == null ? resign : stats.dataVersion) + "</small>");
            String syncDetails = (stats.dataVersion != null) ? timeFormat.format(new Date(stats.timeF)) : resign;

            list.add(new ListRow(syncTitle, syncSummary, syncDetails));
        }

        // Publishing the list is the last step, so the views read by getViewAt reflect this
        // refresh.
        items = list;
    }

    @Override
    public int getCount() {
        return (items.size());
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Each position gets a new RemoteViews built from the item layout of the app's package.
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.activity_widget_item);

        ListRow item = (ListRow) items.get(position);

        row.setTextViewText(R.id.title, item.title);
        row.setTextViewText(R.id.summary, item.summary);
        row.setTextViewText(R.id.details, item.details);

        // One intent that opens MainActivity is used as the click fill-in for three views, given
        // by numeric id, so tapping any of them opens the main screen.
        Intent i = new Intent(context, MainActivity.class);

        row.setOnClickFillInIntent(2131298044, i);
        row.setOnClickFillInIntent(2131298045, i);
        row.setOnClickFillInIntent(2131298046, i);

        return (row);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return (1);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so with hasStableIds true the ids follow row order and
        // not row content.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return (true);
    }
}
