/*
 * Draws a daily nutrition chart on top of ChartView. setDateRange loads the log entries for a
 * range into items, and drawContent plots them. Drawing lays out the axes, tick labels, a rotated
 * title and legend, and an activity line from the BMR and an activity-factor preference. It then
 * turns each run of consecutive same-day entries into one energy point and one stacked bar of
 * three gram totals. initPaints has to run before drawing so the legend, bar and activity paints
 * have their colors and sizes.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import app.database.CountryFormats;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import com.garrotix.activities.BaseActivity;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import app.util.StringUtils;

import com.garrotix.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class GraphView extends ChartView {

	/**
	 * legendPaint and barPaint are recolored for each legend word and each bar segment while
	 * drawing, so the colors set in initPaints only last until the first draw.
	 */
	public Paint legendPaint;
    public Paint activityPaint;
    public Paint barPaint;

    @Override
    public final void drawContent(Canvas canvas) {
        // Frame: left axis, bottom axis, and a right axis that extends smallTickHeight below the
        // bottom.
        canvas.drawLine(this.plotLeft, this.plotBottom, this.plotLeft, this.plotTop, this.minorLinePaint);
        canvas.drawLine(this.plotLeft, this.plotBottom, this.plotRight, this.plotBottom, this.minorLinePaint);
        canvas.drawLine(this.plotRight, this.plotBottom + this.smallTickHeight, this.plotRight, this.plotTop, this.minorLinePaint);

        // One unit is a hundredth of the plot height, held in both touchX and touchY. For example,
        // a 500 px tall plot gives 5 px per unit. touchY scales energy and touchX scales grams.
        this.touchX = this.touchY = (this.plotBottom - this.plotTop) / 100f;

        drawDateLabels(canvas);

        float y = 0;
        // Each step rises one unit while i grows by 10, so i runs 0, 10, ... 990. Ticks fall every
        // 5 steps (i a multiple of 50) and labels every 10.
        for (int i = 0; y < touchY * 100; y += touchY, i += 10) {
            float py = this.plotBottom - y - 2;

            // ticks on both vertical axes
            if (i % 50 == 0) {
                canvas.drawLine(plotLeft - smallTickHeight, plotBottom - y, plotLeft + smallTickHeight, plotBottom - y, this.minorLinePaint);
                canvas.drawLine(plotRight - smallTickHeight, plotBottom - y, plotRight + smallTickHeight, plotBottom - y, this.minorLinePaint);
            }
            // If float accumulation of y lets the loop take one extra step, i reaches 1000, and
            // that label is kept off the top edge.
            if (i != 1000 && i % 100 == 0) {
                int val = i;
                // Left labels read energy in hundreds, matching the "(x100)" title. A score s sits
                // s/50 units up, which is i = s/5, so i = 400 is s = 2000 and shows 400/20 = 20.
                // Right labels read grams directly, because bars rise grams/10 units, which makes
                // i equal the gram total.
                String title = "" + val / 20;
                canvas.drawText(title, plotLeft - smallTickHeight, py + 2, rightLabelPaint);
                canvas.drawText(StringUtils.concat(val, " "), plotRight + smallTickHeight, py + 2, rightTextPaint);
            }

        }

        float xpos, ypos;

        // draw vertical title text
        xpos = titleSize;
        ypos = (plotBottom - plotTop) / 2;
        String title = getResources().getString(2131888019) + " (x100)";
        UiHelper.drawRotatedText(canvas, xpos, ypos, title, true, titleTextPaint);

        // draw the legend
        String textweight = getResources().getString(R.string.weight);
        String textfat = getResources().getString(R.string.body_fat_legend);
        String textwater = getResources().getString(R.string.body_water);
        String textnotavailable = " (" + notAvailableText + ")";
        float weightLength = legendPaint.measureText(textweight);
        float slashLength = labelPaint.measureText("/");
        float fatLength = legendPaint.measureText(textfat);
        float waterLength = legendPaint.measureText(textwater);
        float notAvailableLength = labelPaint.measureText(textnotavailable);

        legendPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.graph_line_weight));
        xpos = StringUtils.textOffset(titleTextPaint, viewWidth, 2f);
        // The legend is drawn rotated, and its pieces together span the sum of their lengths, centred
        // on the plot middle. Each ypos subtracts the lengths of the pieces before it plus half
        // its own.
        ypos = (plotBottom - plotTop) / 2 + (weightLength + slashLength + fatLength + slashLength + waterLength + notAvailableLength) / 2 - (weightLength / 2);
        // Example: for lengths weight 60, slash 5, fat 40, water 50 and n/a 45, the total is 205.
        // The weight word's centre is then 102.5 − 30 = 72.5 from the middle, and the first slash
        // 102.5 − 60 − 2.5 = 40.
        UiHelper.drawRotatedText(canvas, xpos, ypos, textweight, true, legendPaint);
        xpos = StringUtils.textOffset(titleTextPaint, viewWidth, 2f);
        ypos = (plotBottom - plotTop) / 2 + (weightLength + slashLength + fatLength + slashLength + waterLength + notAvailableLength) / 2 - weightLength - (slashLength / 2);
        UiHelper.drawRotatedText(canvas, xpos, ypos, "/", true, labelPaint);

        legendPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.graph_line_fat));
        xpos = StringUtils.textOffset(titleTextPaint, viewWidth, 2f);
        ypos = (plotBottom - plotTop) / 2 + (weightLength + slashLength + fatLength + slashLength + waterLength + notAvailableLength) / 2 - weightLength - slashLength - (fatLength / 2);
        UiHelper.drawRotatedText(canvas, xpos, ypos, textfat, true, legendPaint);
        xpos = StringUtils.textOffset(titleTextPaint, viewWidth, 2f);
        ypos = (plotBottom - plotTop) / 2 + (weightLength + slashLength + fatLength + slashLength + waterLength + notAvailableLength) / 2 - weightLength - slashLength - fatLength - (slashLength / 2);
        UiHelper.drawRotatedText(canvas, xpos, ypos, "/", true, labelPaint);

        legendPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.graph_line_water));
        xpos = StringUtils.textOffset(titleTextPaint, viewWidth, 2f);
        ypos = (plotBottom - plotTop) / 2 + (weightLength + slashLength + fatLength + slashLength + waterLength + notAvailableLength) / 2 - weightLength - slashLength - fatLength - slashLength - (waterLength / 2);
        UiHelper.drawRotatedText(canvas, xpos, ypos, textwater, true, legendPaint);
        xpos = StringUtils.textOffset(titleTextPaint, viewWidth, 2f);
        ypos = (plotBottom - plotTop) / 2 + (weightLength + slashLength + fatLength + slashLength + waterLength + notAvailableLength) / 2 - weightLength - slashLength - fatLength - slashLength - waterLength - (notAvailableLength / 2);
        UiHelper.drawRotatedText(canvas, xpos, ypos, textnotavailable, true, labelPaint);

        drawTitle(canvas, getResources().getString(R.string.title_measurements_food_nutrition));

        y = 0;
        // A faint line is drawn every ten units, a tenth of the height, skipping the bottom edge
        // and inset by the tick height at both ends.
        for (int i = 0; y < touchX * 100; y += touchX, i++) {
            float verticalLineXPos = plotLeft + smallTickHeight;
            float py = plotBottom - y;
            if (i > 0 && (i % 10 == 0)) {
                canvas.drawLine(verticalLineXPos, py, plotRight - smallTickHeight, py, this.dimPaint);
            }
        }

        // draw activity line
        StatsEngine engine = StatsEngine.instance;
        SharedPreferences prefs = PreferenceHelper.prefs;
        // The factor defaults to "0.2" and is parsed with a locale-aware float parser. Multiplied
        // by the BMR it gives an energy value, placed on the same scale as the daily points. For
        // example, 0.2 × 1500 = 300 sits 6 units up. The line is drawn only for a positive result.
        String str_game = prefs.getString("pref_activity_factor", "0.2");
        float game = AppUtils.parseLocalizedFloat(str_game);
        float activity = game * engine.getBmr();
        if (activity > 0) {
            float activityPoint = plotBottom - touchY / 50 * activity;
            canvas.drawLine(plotLeft + smallTickHeight, activityPoint, plotRight - smallTickHeight, activityPoint, activityPaint);

            Paint activityLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
            activityLabel.setTextSize(smallTextSize);
            activityLabel.setColor(activityPaint.getColor());
            activityLabel.setTextAlign(Paint.Align.LEFT);
            String activityText = getContext().getString(R.string.game_activity) + ": " + (int)activity;
            // The label sits just above the line, raised by the text descent, and shows the value
            // truncated to an int.
            canvas.drawText(activityText, plotLeft + 10, activityPoint - activityLabel.descent(), activityLabel);
        }

        drawVerticalGrid(canvas);

        ArrayList<PointF> entries = new ArrayList<PointF>();
        ArrayList<PointF[]> bars = new ArrayList<PointF[]>();

        float score = 0;
        float score_protein = 0;
        float score_carbs = 0;
        float score_fat = 0;
        Calendar c1;
        Calendar c2 = Calendar.getInstance();
        // items is read under LOCK, the lock setDateRange holds while swapping the list, so this
        // loop walks one complete list. Only neighbouring entries are merged, so entries of one
        // day that are not adjacent become separate points.
        synchronized (LOCK) {
            for (int i = 0; i < this.items.size(); i++) {
                LogEntry entry = (LogEntry) this.items.get(i);
                LogEntry nextEntry = null;
                if (i < this.items.size() - 1) {
                    nextEntry = (LogEntry) this.items.get(i + 1);
                }

                // get the calendars
                c1 = entry.toCalendar();
                // On the last entry c2 keeps its earlier value, but the null nextEntry forces a
                // flush anyway.
                if (nextEntry != null) {
                    c2 = nextEntry.toCalendar();
                }

                // A positive pulse is taken as the entry's energy as it stands. Otherwise energy
                // comes from grams: for example, sugar 30, fiberUnits 10 and insulinDose 20 give
                // 120 + 90 + 80 = 290.
                if (entry.pulse > 0) {
                    score += entry.pulse;
                } else {
                    // carbs and protein count 4, fat 9 per gram
                    score = entry.sugar * 4 + (entry.fiberUnits * 9 + entry.insulinDose * 4) + score;
                }
                // Gram totals add only positive values, so zero or negative fields leave the bars
                // unchanged.
                if (entry.insulinDose > 0) {
                    score_protein += entry.insulinDose;
                }
                if (entry.sugar > 0) {
                    score_carbs += entry.sugar;
                }
                if (entry.fiberUnits > 0) {
                    score_fat += entry.fiberUnits;
                }

                // whether the next entry falls on the same day
                int positiveOrZero = 1;
                if ((c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) ||
                    (c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH)) ||
                    (c1.get(Calendar.DAY_OF_MONTH) != c2.get(Calendar.DAY_OF_MONTH))) {
                    positiveOrZero = 0;
                }

                // Flushes the day's totals on the last entry, or when the next entry falls on
                // another day.
                if (nextEntry == null || positiveOrZero == 0) {
                    long msinaday = 24 * 60 * 60 * 1000;
                    // This is the distance in days from the range end, after DST adjustment. For
                    // example, an offset of 2 puts the day 2.5 day steps left of plotRight, at the
                    // centre of its slot.
                    float positionOffset = (this.endMillis - AppUtils.adjustForDstNow(c1.getTimeInMillis())) / msinaday;
                    xpos = this.plotRight - positionOffset * this.dayStep - this.dayStep / 2f;
                    // A day with zero energy gets no point, though it can still get a bar.
                    if (score != 0) {
                        ypos = plotBottom - touchY / 50 * score;
                        entries.add(new PointF(xpos, ypos));
                    }
                    // Bars are kept only for days whose centre lies right of plotLeft. Points are
                    // kept either way and are cut off later by the clip.
                    if (xpos > plotLeft) {
                        PointF protein_point = new PointF(xpos, 0);
                        if (score_protein != 0) {
                            // The y values here are bar heights in pixels, not positions: grams/10
                            // units. For example, 150 g at 5 px per unit is 75 px.
                            ypos = touchX * score_protein / 10;
                            protein_point = new PointF(xpos, ypos);
                        }

                        PointF carbs_point = new PointF(xpos, 0);
                        if (score_carbs != 0) {
                            ypos = touchX * score_carbs / 10;
                            carbs_point = new PointF(xpos, ypos);
                        }
                        PointF fat_point = new PointF(xpos, 0);
                        if (score_fat != 0) {
                            ypos = touchX * score_fat / 10;
                            fat_point = new PointF(xpos, ypos);
                        }

                        bars.add(new PointF[] { protein_point, carbs_point, fat_point });
                    }

                    // reset data
                    score = 0;
                    score_protein = 0;
                    score_carbs = 0;
                    score_fat = 0;
                }
            }
        }

        // Each bar is half a day step wide, a quarter on each side of its centre.
        float dayToResize = dayStep / 4.f;

        for(PointF[] bar_points : bars) {
            PointF p_ch = bar_points[0];
            PointF p_ch2 = bar_points[1];
            PointF p_fat = bar_points[2];

            // Days whose three totals are all zero draw no bar.
            if (p_ch.y + p_ch2.y + p_fat.y == 0) {
                continue;
            }

            // Segments stack from the bottom: the insulinDose height in the weight color, then
            // sugar in the fat color, then fiberUnits in the water color on top. Each segment
            // starts where the ones below it end.
            barPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.graph_line_water));
            xpos = p_ch.x;
            ypos = this.plotBottom - p_ch.y - p_ch2.y;
            canvas.drawRect(xpos - dayToResize, ypos - p_fat.y, xpos + dayToResize, ypos, barPaint); // fat

            barPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.graph_line_fat));
            canvas.drawRect(p_ch.x - dayToResize, this.plotBottom - p_ch2.y - p_ch.y, p_ch2.x + dayToResize, this.plotBottom - p_ch.y, barPaint); //carbs

            barPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.graph_line_weight));
            xpos = p_ch.x;
            canvas.drawRect(xpos - dayToResize, this.plotBottom - p_ch.y, xpos + dayToResize, this.plotBottom, barPaint); // protein
        }

        // The clip keeps energy points and lines inside the plot area, off the axes and labels.
        canvas.clipRect(plotLeft, plotTop, plotRight, plotBottom);
        for (int i = 0; i < entries.size(); i++) {
            PointF point = entries.get(i);
            // Each point gets a 5 px circle at the paint's current alpha and then an opaque 3 px
            // dot. Alpha then drops to 100, so the next outer ring and the connecting line are
            // translucent.
            canvas.drawCircle(point.x, point.y, 5, this.shadowPaint);
            this.shadowPaint.setAlpha(255);
            canvas.drawCircle(point.x, point.y, 3, this.shadowPaint);
            this.shadowPaint.setAlpha(100);
            if (i < entries.size() - 1) {
                PointF next = entries.get(i + 1);
                // Lines join consecutive days in list order.
                canvas.drawLine(point.x, point.y, next.x, next.y, this.shadowPaint);
            }
        }
        canvas.clipRect(0, 0, this.viewWidth, this.viewHeight);
    }


    @Override
    public final void setDateRange(Date startDate, Date endDate) {
        synchronized (CountryFormats.lock) {
            // The query runs under CountryFormats.lock. The list is built separately and swapped
            // in under LOCK in the finally block, so drawing never sees a half-filled list. If
            // reading fails, whatever entries were read so far still replace items.
            Cursor cursor = EntryStore.getInstance(this.getContext()).queryNutritionEntries(this.startMillis = startDate.getTime(), this.endMillis = endDate.getTime());
            ArrayList<LogEntry> newItems = new ArrayList<LogEntry>();
            try {
                cursor.moveToFirst();
                // nextEntry returns null once the cursor is used up, which ends the loop.
                for (LogEntry entry = EntryStore.nextEntry(cursor); entry != null; entry = EntryStore.nextEntry(cursor)){
                    newItems.add(entry);
                    // minValue is only ever raised here, to the largest glucose seen, and it
                    // carries over from earlier ranges.
                    if (entry.glucose > this.minValue) {
                        this.minValue = entry.glucose;
                    }
                }
            }
            finally {
                EntryStore.closeCursor(cursor);
                synchronized(LOCK) {
                    this.items = newItems;
                }
            }
        }
    }

    /**
     * Sets the colors, text size and stroke used by drawContent. It must run after the paints
     * exist and before the first draw. notAvailableText fills the legend's bracketed suffix.
     */
    public final void initPaints() {
        getContext().getResources().getString(R.string.food_log_empty).replaceAll("\n", " ");
        notAvailableText = getContext().getResources().getString(2131886521);

        barPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.graph_line_weight));

        legendPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.graph_line_weight));
        legendPaint.setTextSize(this.smallTextSize);
        legendPaint.setTextAlign(Paint.Align.LEFT);

        // The activity line uses the graph background color, with a stroke width read from an
        // integer resource.
        activityPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.graph_background));
        activityPaint.setStrokeWidth(getResources().getInteger(R.integer.line_stroke_width));
	}

	public GraphView(BaseActivity context) {
		super(context);
    }

	public GraphView(Context context, HashMap params) {
		super(context, params);
    }
}
