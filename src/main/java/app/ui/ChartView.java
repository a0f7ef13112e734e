/*
 * Base Android View for day-based charts: a static factory builds one of seven chart subclasses by
 * type number, and this class supplies shared styling, the date range, the plot rectangle, and the
 * day-column grid and date labels that subclasses draw over. Each constructor runs initStyle,
 * which fills the many Paint fields from resources and preferences, or from fixed pixel sizes and
 * colors when a uiData map is passed. setCallback must run before the first draw. It sets
 * chartData, whose dayCount onDraw divides the plot width by, and it hands the start and end dates
 * to the subclass through setDateRange. Each onDraw recomputes the plot bounds, dayStep,
 * pixelsPerMinute and labelStep, paints the background, date caption and optional border, then
 * calls the subclass's drawContent, which can use the grid, label, line and point helpers that
 * read those fields.
 */
package app.ui;

import com.garrotix.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.TimeRange;
import com.garrotix.activities.BaseActivity;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Subclasses must supply drawContent and setDateRange; the layout, styling and axis drawing here
 * are shared by all of them.
 */
public abstract class ChartView extends View implements TimePeriodView {
    /**
     * One monitor object shared by every ChartView instance, created once in the static
     * initializer at the end of the class.
     */
    public static final Object LOCK;
    /**
     * Constructor flag 1 is Paint.ANTI_ALIAS_FLAG; paints built with new Paint() get anti-aliasing
     * only where initStyle turns it on.
     */
    public final Paint markerPaint = new Paint(1);
    public final Paint titlePaint = new Paint(1);
    public final Paint textPaint = new Paint(1);
    public final Paint gridPaint = new Paint(1);
    public final Paint borderPaint = new Paint(1);
    /**
     * Default padding values; both branches of initStyle overwrite all four, and onDraw maps
     * paddingStart to plotTop, paddingEnd to plotLeft and paddingBottom into plotBottom.
     */
    public int paddingStart = 5;
    public int paddingEnd = 20;
    public int paddingTop = 5;
    public int paddingBottom = 35;
    public float titleTextSize = 18;
    public float labelTextSize = 10;
    public float smallTextSize = 10;
    public String dateText = "";
    public float strokeScale = 1;
    /**
     * Plot rectangle in view pixels, recomputed at the start of every onDraw, so helpers called
     * from drawContent see values for the current size.
     */
    public int plotTop = 0;
    public int plotLeft = 0;
    public int plotRight = 0;
    public int plotBottom = 0;
    /**
     * When true, onDraw outlines the whole view with borderPaint; refresh clears it, and nothing
     * in this class sets it back.
     */
    public boolean drawEnabled = true;
    public int viewHeight;
    public float touchX;
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative, so unless a subclass
     * changes it the upper bound in onDraw starts just above 2.
     */
    public float minValue = Float.MIN_VALUE;
    /**
     * Replaced in initStyle by the preferred date format with its year part removed.
     */
    public SimpleDateFormat datePattern = new SimpleDateFormat("MM/dd");
    public final SimpleDateFormat weekDayFormat = new SimpleDateFormat("EE, dd");
    public final SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
    public final Paint axisPaint = new Paint(1);
    public final Paint shadowPaint = new Paint(1);
    public final Paint weekendPaint = new Paint();
    public final Paint pointPaint = new Paint();
    public final Paint lightPaint = new Paint();
    public final Paint backgroundPaint = new Paint();
    public final Paint minorLinePaint = new Paint();
    public final Paint selectionPaint = new Paint();
    public final Paint selectionFillPaint = new Paint();
    public final Paint highlightPaint = new Paint();
    public final Paint overlayPaint = new Paint();
    public final Paint tickPaint = new Paint();
    public final Paint titleTextPaint = new Paint();
    public final Paint valuePaint = new Paint();
    public final Paint valueTextPaint = new Paint();
    public final Paint dashPaint = new Paint();
    public final Paint dashTextPaint = new Paint();
    public final Paint dashLinePaint = new Paint();
    public final Paint secondaryTextPaint = new Paint();
    public final Paint accentTextPaint = new Paint();
    public final Paint labelPaint = new Paint();
    public final Paint gridLinePaint = new Paint();
    public final Paint dotPaint = new Paint(1);
    public final Paint dotFillPaint = new Paint(1);
    public final Paint rightTextPaint = new Paint(1);
    public final Paint rightAlignPaint = new Paint(1);
    public final Paint rightLabelPaint = new Paint(1);
    public final Paint dimPaint = new Paint();
    public int timePeriod = 0;
    /**
     * Set only by setCallback; onDraw and both grid helpers read its dayCount, so it must be set
     * before the first draw.
     */
    public TimeRange chartData;
    public int viewWidth;
    public final Typeface typeface;
    public final Typeface boldTypeface;
    /**
     * initStyle reassigns this to the same object as backgroundPaint, so the background fill
     * follows any later change to backgroundPaint.
     */
    public Paint backgroundColorPaint = new Paint();
    public float touchY;
    public Date startDate;
    public Date endDate;
    /**
     * Axis spacing in pixels. labelGap lifts date labels above the view's bottom edge, labelOffset
     * shifts them right of their tick, and the two tick heights are the half-lengths of ticks
     * drawn around plotBottom.
     */
    public int labelGap = 10;
    public int labelOffset = 0;
    public int smallTickHeight = 2;
    public int tickHeight = 4;
    /**
     * Pixels per value unit on the vertical axis; whatever initStyle sets is overwritten on every
     * onDraw.
     */
    public int labelStep = 10;
    public float dayWidth = 10;
    /**
     * Width of one day column and its share per minute, both derived in onDraw from the plot width
     * and chartData.dayCount.
     */
    public float dayStep = 0;
    public float pixelsPerMinute = 0;
    public int animDuration;
    public long endMillis;
    public int titleSize = 12;
    /**
     * Right-side inset of the plot. The value -1 marks resource-styled mode, and onDraw replaces
     * it on its first pass; uiData mode starts at 45 pixels.
     */
    public int chartWidthOverride;
    /**
     * Despite its name, setCallback stores the end of the range here, and the grid helpers count
     * days backward from it.
     */
    public long startMillis;
    public ArrayList items = new ArrayList<>();
    public String notAvailableText = "n/a";

    /**
     * Used for uiData mode: initStyle receives the map, so sizes and several colors come from
     * fixed values rather than resources. The typefaces are created before initStyle because it
     * applies them to several paints.
     */
    public ChartView(Context context, HashMap uiData) {
        super(context);
        // A null family name gives the default family in the requested style.
        this.boldTypeface = Typeface.create((String) null, Typeface.DEFAULT_BOLD.getStyle());
        this.typeface = Typeface.create((String) null, Typeface.DEFAULT.getStyle());
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        initStyle(context, uiData);
    }

    /**
     * Resource-styled constructor: initStyle receives null, so sizes come from dimension resources
     * and the font-scale preference. This constructor also clears the will-not-draw flag so onDraw
     * runs; the uiData constructor does not.
     */
    public ChartView(BaseActivity activity) {
        super(activity);
        this.boldTypeface = Typeface.create((String) null, Typeface.DEFAULT_BOLD.getStyle());
        typeface = Typeface.create((String) null, Typeface.DEFAULT.getStyle());
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        initStyle(activity, null);
        setWillNotDraw(false);
    }

    /**
     * Builds a uiData-mode chart by type number, 0 through 6. It first sets subclass fields that
     * must exist or be reset before styling, then calls setViewType and, for six of the seven
     * types, an init method for paints. Any other type returns null, so callers must check the
     * result.
     */
    public static ChartView create(Context context, HashMap uiData, int type) {
        switch (type) {
            case 0: {
                DailyChartView dailyChart = new DailyChartView(context, uiData);
                dailyChart.valuePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                dailyChart.scale = 1;
                dailyChart.setViewType(0);
                dailyChart.updatePaint();
                return dailyChart;
            }
            case 1: {
                GlucoseGraphView glucoseGraph = new GlucoseGraphView(context, uiData);
                glucoseGraph.pointPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.pointLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.tooLowY = 0;
                glucoseGraph.lowY = 0;
                glucoseGraph.highY = 0;
                glucoseGraph.tooHighY = 0;
                glucoseGraph.targetY = 0;
                glucoseGraph.setViewType(1);
                return glucoseGraph;
            }
            case 2: {
                RateChartView rateChart = new RateChartView(context, uiData);
                rateChart.setViewType(2);
                rateChart.configurePaints();
                return rateChart;
            }
            case 3: {
                BloodPressureChart pressureChart = new BloodPressureChart(context, uiData);
                pressureChart.upperLimit = 139;
                pressureChart.upperMidLimit = 90;
                pressureChart.lowerMidLimit = 79;
                pressureChart.lowerLimit = 60;
                pressureChart.maxValue = 0;
                pressureChart.valuePaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
                pressureChart.secondaryValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                pressureChart.maxPressure = 0;
                pressureChart.setViewType(3);
                pressureChart.initPaints();
                return pressureChart;
            }
            case 4: {
                HbA1cChartView hba1cChart = new HbA1cChartView(context, uiData);
                hba1cChart.lowRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                hba1cChart.highRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                hba1cChart.midRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                hba1cChart.veryLowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                hba1cChart.targetLow = 9.1f;
                hba1cChart.targetMid = 7.1f;
                hba1cChart.targetHigh = 4;
                hba1cChart.setViewType(4);
                hba1cChart.initPaints();
                return hba1cChart;
            }
            case 5: {
                GlucoseGraphView2 glucoseGraph = new GlucoseGraphView2(context, uiData);
                glucoseGraph.lowRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.targetRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.highRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.averagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.setViewType(5);
                glucoseGraph.initPaints();
                return glucoseGraph;
            }
            case 6: {
                GraphView graph = new GraphView(context, uiData);
                graph.barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                graph.legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                graph.activityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                graph.setViewType(6);
                graph.initPaints();
                return graph;
            }
            default:
                return null;
        }
    }

    /**
     * Same type table as the uiData overload, but each chart is built with the resource-styled
     * constructor.
     */
    public static ChartView create(BaseActivity activity, int type) {
        switch (type) {
            case 0: {
                DailyChartView dailyChart = new DailyChartView(activity);
                dailyChart.valuePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                dailyChart.scale = 1;
                dailyChart.setViewType(0);
                dailyChart.updatePaint();
                return dailyChart;
            }
            case 1: {
                GlucoseGraphView glucoseGraph = new GlucoseGraphView(activity);
                glucoseGraph.pointPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.pointLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.tooLowY = 0;
                glucoseGraph.lowY = 0;
                glucoseGraph.highY = 0;
                glucoseGraph.tooHighY = 0;
                glucoseGraph.targetY = 0;
                glucoseGraph.setViewType(1);
                return glucoseGraph;
            }
            case 2: {
                RateChartView rateChart = new RateChartView(activity);
                rateChart.setViewType(2);
                rateChart.configurePaints();
                return rateChart;
            }
            case 3: {
                BloodPressureChart pressureChart = new BloodPressureChart(activity);
                pressureChart.upperLimit = 139;
                pressureChart.upperMidLimit = 90;
                pressureChart.lowerMidLimit = 79;
                pressureChart.lowerLimit = 60;
                pressureChart.maxValue = 0;
                pressureChart.valuePaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
                pressureChart.secondaryValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                pressureChart.maxPressure = 0;
                pressureChart.setViewType(3);
                pressureChart.initPaints();
                return pressureChart;
            }
            case 4: {
                HbA1cChartView hba1cChart = new HbA1cChartView(activity);
                hba1cChart.lowRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                hba1cChart.highRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                hba1cChart.midRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                hba1cChart.veryLowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                hba1cChart.targetLow = 9.1f;
                hba1cChart.targetMid = 7.1f;
                hba1cChart.targetHigh = 4;
                hba1cChart.setViewType(4);
                hba1cChart.initPaints();
                return hba1cChart;
            }
            case 5: {
                GlucoseGraphView2 glucoseGraph = new GlucoseGraphView2(activity);
                glucoseGraph.lowRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.targetRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.highRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.averagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glucoseGraph.setViewType(5);
                glucoseGraph.initPaints();
                return glucoseGraph;
            }
            case 6: {
                GraphView graph = new GraphView(activity);
                graph.barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                graph.legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                graph.activityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                graph.setViewType(6);
                graph.initPaints();
                return graph;
            }
            default:
                return null;
        }
    }

    /**
     * Only turns the border off; it does not invalidate, so the change shows on the next draw
     * triggered elsewhere.
     */
    @Override
    public final void refresh() {
        drawEnabled = false;
    }

    /**
     * Clamps the range through clampToRetention, works out the start and end dates, passes them to
     * the subclass via setDateRange and builds the caption drawn under the chart. An unbounded
     * range counts dayCount days back from the end of today. A bounded range uses its own end and
     * start, falling back to the end of today and to the epoch when those are zero or negative.
     */
    @Override
    public void setCallback(TimeRange range) {
        chartData = range.clampToRetention(getContext());
        Calendar cal = Calendar.getInstance();
        Date rangeStart;
        Date labelStart;
        // Example: dayCount 7 with today the 10th moves the calendar back to the 3rd for
        // rangeStart, then one day forward to the 4th for labelStart. The caption reads the 4th to
        // the 10th, seven days, while the subclass gets one extra leading day.
        if (chartData.isUnbounded()) {
            cal.setTimeInMillis(startMillis = AppUtils.endOfDayMillis());
            cal.add(Calendar.DATE, -chartData.dayCount);
            AppUtils.setStartOfDay(cal);
            rangeStart = new Date(cal.getTimeInMillis());
            this.endDate = new Date(startMillis);
            // The calendar advances only after rangeStart has been taken, which keeps the
            // caption's first day one later than the data range's.
            cal.add(Calendar.DATE, 1);
            labelStart = new Date(cal.getTimeInMillis());
        } else {
            Calendar c = Calendar.getInstance();
            // A non-positive end is treated as the end of today, the same end the unbounded branch
            // uses.
            if (chartData.endOrNow() <= 0) {
                startMillis = AppUtils.endOfDayMillis();
                this.endDate = new Date(startMillis);
            } else {
                c.setTimeInMillis(chartData.endOrNow());
                AppUtils.setEndOfDay(c);
                this.endDate = new Date(c.getTimeInMillis());
                startMillis = c.getTimeInMillis();
            }
            // A non-positive start puts both dates at the epoch, so the range reaches back to
            // millisecond 0.
            if (chartData.startFromDayCount() <= 0) {
                rangeStart = new Date(0);
                labelStart = rangeStart;
            } else {
                // The caption uses the start instant as given, while rangeStart is pulled back a
                // day and passed through setStartOfDay, giving the same extra leading day as the
                // unbounded branch.
                cal.setTimeInMillis(chartData.startFromDayCount());
                labelStart = new Date(cal.getTimeInMillis());
                cal.add(Calendar.DATE, -1);
                AppUtils.setStartOfDay(cal);
                rangeStart = new Date(cal.getTimeInMillis());
            }
        }
        this.startDate = rangeStart;
        // Subclasses receive rangeStart, not labelStart, so their data window begins one day
        // before the caption except in the epoch case.
        setDateRange(rangeStart, this.endDate);
        // A new formatter is built on each call from the current preferred date format, so a
        // changed preference shows up on the next setCallback.
        DateFormat sdf = new SimpleDateFormat(PreferenceHelper.getDateFormat());
        String startStr = sdf.format(labelStart);
        // The caption's end comes from startMillis, which holds the range end computed above.
        String endStr = sdf.format(new Date(startMillis));
        this.dateText = getResources().getString(R.string.date_range, startStr, endStr);
    }

    /**
     * Draws vertical grid lines from just above the axis up to plotTop, with one candidate per day
     * column. Range length decides which days get a line: every day up to 7 days, each Monday for
     * 8 to 30 days, and the first of each month beyond 30, where January uses the stronger
     * gridLinePaint. Needs plotLeft, plotRight and dayStep from onDraw.
     */
    public final void drawVerticalGrid(Canvas canvas) {
        int day = chartData.dayCount;
        this.tickPaint.setTextAlign(Paint.Align.LEFT);
        Calendar cal = Calendar.getInstance();
        float x = (float) plotLeft;
        int dayCount = day;
        // The +2 slack keeps float rounding from dropping the last column. Example: plotLeft 20,
        // plotRight 720 and dayStep 100 give x = 20, 120 and so on up to 620, since 620 < 622,
        // then stop at 720: seven columns for seven days.
        while (x < ((float) plotRight) - dayStep + 2) {
            // Each column's date counts back from the range end. With dayCount 7 the first column
            // is six days before startMillis, and the last, at dayCount 1, is the end day itself.
            cal.setTimeInMillis(startMillis);
            cal.add(Calendar.DATE, -(dayCount - 1));
            if (day <= 7 || day > 30) {
                if (day > 30) {
                    if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                        if (cal.get(Calendar.MONTH) == 0) {
                            canvas.drawLine(x, (float) (plotBottom - tickHeight), x, (float) plotTop, gridLinePaint);
                        } else {
                            canvas.drawLine(x, (float) (plotBottom - tickHeight), x, (float) plotTop, dimPaint);
                        }
                    }
                } else {
                    canvas.drawLine(x, (float) (plotBottom - tickHeight), x, (float) plotTop, dimPaint);
                }
            } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                canvas.drawLine(x, (float) (plotBottom - tickHeight), x, (float) plotTop, dimPaint);
            }
            x += dayStep;
            dayCount--;
        }
    }

    /**
     * Draws one dot per point with a fresh paint that copies only pointPaint's color. Compact mode
     * draws a plain 3-pixel-radius dot. Otherwise it draws a translucent 5-pixel halo under a
     * solid 3-pixel dot, plus an optional value label. values is read at the same index as points,
     * so it needs at least as many entries.
     */
    public void drawPoints(Canvas canvas, ArrayList<PointF> points, ArrayList<Float> values, boolean compact, Paint pointPaint) {
        Paint p = new Paint();
        p.setColor(pointPaint.getColor());
        p.setAntiAlias(true);
        int i = 0;
        for (PointF pt : points) {
            if (compact) {
                float r1 = 3;
                canvas.drawCircle(pt.x, pt.y, r1, p);
            } else {
                // Alpha 180 for the halo, then back to 255 for the core; setAlpha keeps the
                // color's RGB.
                p.setAlpha(180);
                canvas.drawCircle(pt.x, pt.y, 5, p);
                p.setAlpha(255);
                canvas.drawCircle(pt.x, pt.y, 3, p);
                if (values != null) {
                    float value = values.get(i).floatValue();
                    // mg/dL values are truncated to whole numbers by the int cast, so 123.8 shows
                    // as 123; other units go through AppUtils.formatFloat.
                    String label = PreferenceHelper.isGlucoseUnitMgDl() ? "" + ((int) value) : AppUtils.formatFloat(value, true, 1);
                    p.setTextSize(smallTextSize);
                    float width = p.measureText(label);
                    // The paint is left-aligned by default, so half the measured width is
                    // subtracted to center the label; its baseline sits 6 pixels above the dot's
                    // center.
                    canvas.drawText(label, pt.x - (width / 2), pt.y - 6, p);
                }
            }
            i++;
        }
    }

    /**
     * Draws axis ticks and date labels under the plot, walking the same day columns as
     * drawVerticalGrid. An exactly 7-day range labels every column with weekday and day of month.
     * Other ranges up to 90 days label Mondays with datePattern and give other days short ticks.
     * Longer ranges mark the first of each month with its month number and add the year above the
     * axis in January.
     */
    public final void drawDateLabels(Canvas canvas) {
        this.tickPaint.setTextAlign(Paint.Align.LEFT);
        // true when a date label fits into one week's width
        boolean showShortLabels = tickPaint.measureText("00/00") < (dayStep * 7.0f) - 5.0f;
        Calendar cal = Calendar.getInstance();
        int days = chartData.dayCount;
        int dayCount = days;
        int weekCounter = 0;
        float x = (float) plotLeft;
        while (x < ((float) plotRight) - dayStep + 2.0f) {
            cal.setTimeInMillis(startMillis);
            cal.add(Calendar.DATE, -(dayCount - 1));
            Paint p = minorLinePaint;
            // Only exactly 7 takes this branch; shorter ranges fall through to the next branch and
            // get Monday labels.
            if (days == 7) {
                canvas.drawText(weekDayFormat.format(new Date(cal.getTimeInMillis())), (float) labelOffset + x, (float) (viewHeight - labelGap), this.tickPaint);
                canvas.drawLine(x, (float) (plotBottom - tickHeight), x, (float) (plotBottom + tickHeight), p);
            } else if (days <= 90) {
                if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    // When a label is too wide for a week, only every other Monday gets one,
                    // starting with the first Monday drawn, since weekCounter counts Mondays from
                    // zero.
                    if (showShortLabels || weekCounter % 2 == 0) {
                        canvas.drawText(datePattern.format(new Date(cal.getTimeInMillis())), x + labelOffset,
                                viewHeight - labelGap, this.tickPaint);
                    }
                    // Monday ticks use full tickHeight and weekendPaint; other days keep
                    // minorLinePaint and smallTickHeight.
                    p = weekendPaint;
                    canvas.drawLine(x, (float) (plotBottom - tickHeight), x, (float) (plotBottom + tickHeight), p);
                    weekCounter++;
                } else {
                    canvas.drawLine(x, (float) (plotBottom - smallTickHeight), x, (float) (plotBottom + smallTickHeight), p);
                }
            } else if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                canvas.drawText(monthFormat.format(new Date(cal.getTimeInMillis())), x + labelOffset,
                        (viewHeight - labelGap), this.tickPaint);
                p = weekendPaint;
                canvas.drawLine(x, (float) (plotBottom - tickHeight), x, (float) (plotBottom + tickHeight), p);
                // January also gets the year, its text bottom about 4 pixels above the axis line,
                // and a second tick in gridLinePaint over the first.
                if (cal.get(Calendar.MONTH) == 0) {
                    canvas.drawText("" + cal.get(Calendar.YEAR), x + labelOffset,
                            plotBottom - tickPaint.descent() - 4.0f, this.tickPaint);
                    canvas.drawLine(x, (float) (plotBottom - tickHeight), x, (float) (plotBottom + tickHeight), gridLinePaint);
                }
            }
            x += dayStep;
            dayCount--;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    public abstract void drawContent(Canvas canvas);

    /**
     * Draws the title with a trailing arrow, centered between margins of plotLeft on each side,
     * using titleTextPaint switched to left alignment and dashTextPaint's color at alpha 200.
     * Centering measures the title without the arrow. Example: viewWidth 400, plotLeft 20 and a
     * 100-pixel title give (360 - 100) / 2 + 20 = 150 as the start x. The saved color, alignment
     * and typeface are restored so other users of the paint see no change.
     */
    public final void drawTitle(Canvas canvas, String title) {
        String arrow = title + "\u2192";
        Paint p = titleTextPaint;
        int oldColor = p.getColor();
        Paint.Align oldAlign = p.getTextAlign();
        Typeface oldFont = p.getTypeface();
        p.setTextAlign(Paint.Align.LEFT);
        p.setColor(dashTextPaint.getColor());
        float width = p.measureText(title);
        p.setAlpha(200);
        float startX = ((viewWidth - (plotLeft * 2)) - width) / 2.0f;
        // Ascent is negative, so subtracting it moves the baseline down until the glyph tops sit
        // about 2 pixels below plotTop.
        canvas.drawText(arrow, startX + plotLeft, ((float) plotTop) - p.ascent() + 2.0f, p);
        p.setAlpha(255);
        p.setColor(oldColor);
        p.setTextAlign(oldAlign);
        p.setTypeface(oldFont);
    }

    /**
     * Sets every shared size and paint. A null uiData selects resource mode: sizes from dimension
     * resources, resource colors and chartWidthOverride -1. A non-null map selects fixed pixel
     * sizes, fixed color constants and chartWidthOverride 45, and its contents are not read here.
     * This runs inside the constructor, so subclass fields that create assigns afterward are not
     * yet set.
     */
    public final void initStyle(Context context, HashMap uiData) {
        Paint overlay = overlayPaint;
        Paint highlight = highlightPaint;
        Paint selectionFill = selectionFillPaint;
        Paint selection = selectionPaint;
        Paint minorLine = minorLinePaint;
        Paint background = backgroundPaint;
        Paint light = lightPaint;
        Paint weekend = weekendPaint;
        Paint title = titlePaint;
        Paint text = textPaint;
        Paint rightAlign = rightAlignPaint;
        Paint rightText = rightTextPaint;
        Paint titleText = titleTextPaint;
        Paint valueText = dashLinePaint;
        boolean smallGraph;
        // Strips a year part in any of four forms from the preferred pattern; for example
        // MM/dd/yyyy becomes MM/dd and yyyy-MM-dd becomes MM-dd.
        datePattern = new SimpleDateFormat(
                PreferenceHelper.getDateFormat().replaceAll("(-yyyy)|(/yyyy)|(yyyy-)|(\\.yyyy)", ""));
        if (uiData == null) {
            // Only labelTextSize is multiplied by the font-scale preference; titleTextSize and
            // smallTextSize use the raw dimensions.
            float size = PreferenceHelper.getFontScale();
            labelTextSize = UiHelper.dimenToPx(R.dimen.size_12, getResources()) * size;
            titleTextSize = UiHelper.dimenToPx(R.dimen.size_14, getResources());
            smallTextSize = UiHelper.dimenToPx(R.dimen.size_12, getResources());
            titleSize = context.getResources().getDimensionPixelSize(R.dimen.title_size);
            context.getResources().getDimensionPixelSize(R.dimen.title_size_small);
            paddingEnd = context.getResources().getDimensionPixelSize(R.dimen.chart_padding_start);

            paddingTop = (int) UiHelper.dpToPx(5.0f, context.getResources());
            paddingStart = context.getResources().getDimensionPixelSize(R.dimen.default_space);
            paddingBottom = context.getResources().getDimensionPixelSize(R.dimen.chart_padding_bottom);
            context.getResources().getDimensionPixelSize(R.dimen.chart_padding_bottom_show_day);

            labelGap = context.getResources().getDimensionPixelSize(R.dimen.title_margin_bottom);
            labelOffset = context.getResources().getDimensionPixelSize(R.dimen.default_small_corner);
            smallTickHeight = context.getResources().getDimensionPixelSize(R.dimen.primitive_divider);
            tickHeight = context.getResources().getDimensionPixelSize(R.dimen.half_default_padding);
            labelStep = context.getResources().getDimensionPixelSize(R.dimen.title_margin_start);
            // -1 tells onDraw to choose the right inset on its first pass.
            chartWidthOverride = -1;
            smallGraph = false;
        } else {
            labelTextSize = 14;
            titleTextSize = 18;
            smallTextSize = 14;
            titleSize = 12;
            paddingEnd = 45;
            paddingTop = 5;
            paddingStart = 5;
            paddingBottom = 40;
            labelGap = 25;
            labelOffset = 2;
            smallTickHeight = 2;
            tickHeight = 4;
            labelStep = 20;
            // Fixed 45-pixel right inset; onDraw keeps it only for compact charts.
            chartWidthOverride = 45;
            smallGraph = true;
        }
        animDuration = getResources().getInteger(R.integer.anim_duration);
        // titleTextSize goes to textPaint, which onDraw uses for the date caption, and
        // labelTextSize goes to titlePaint.
        text.setTextSize(titleTextSize);
        // Each smallGraph ternary picks a fixed ARGB constant in uiData mode and a color resource
        // otherwise.
        text.setColor(smallGraph ? -16777216 : ContextCompat.getColor(context, R.color.black_87));
        title.setTextSize(labelTextSize);
        title.setColor(smallGraph ? -16777216 : ContextCompat.getColor(context, R.color.black_87));
        // gridPaint, selectionFillPaint, highlightPaint and overlayPaint get the same fixed colors
        // in both modes.
        gridPaint.setColor(-1118482);
        float borderWidth = UiHelper.dpToPx(1.0f, getResources());
        borderPaint.setColor(smallGraph ? -4473925 : ContextCompat.getColor(context, R.color.md_white_1000));
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        // 2 dp in pixels; onDraw uses it as the gap between the date caption and the view's bottom
        // edge.
        strokeScale = UiHelper.dpToPx(2.0f, getResources());
        Paint axis = axisPaint;
        axis.setColor(smallGraph ? -16777216 : ContextCompat.getColor(context, R.color.black_87));
        weekend.setColor(smallGraph ? -65536 : ContextCompat.getColor(context, R.color.md_red_50));
        weekend.setStrokeWidth(2.0f);
        pointPaint.setColor(smallGraph ? -16776961 : ContextCompat.getColor(context, R.color.blue_500));
        light.setColor(smallGraph ? -16736256 : ContextCompat.getColor(context, R.color.green_50));
        background.setColor(smallGraph ? -1 : ContextCompat.getColor(context, R.color.md_red_300));
        // setColor also replaces alpha, so the alpha of 100 must be applied after copying the axis
        // color, as it is here and for shadowPaint, markerPaint and dimPaint.
        this.gridLinePaint.setColor(axis.getColor());
        this.gridLinePaint.setAlpha(100);
        this.gridLinePaint.setStrokeWidth(1);
        minorLine.setColor(axis.getColor());
        minorLine.setStrokeWidth(1);
        this.backgroundColorPaint = background;
        selection.setColor(smallGraph ? 815857648 : ContextCompat.getColor(context, R.color.transp_green_50));
        selection.setStyle(Paint.Style.FILL_AND_STROKE);
        selectionFill.setColor(821724219);
        selectionFill.setStyle(Paint.Style.FILL_AND_STROKE);
        highlight.setColor(817902080);
        highlight.setStyle(Paint.Style.FILL_AND_STROKE);
        overlay.setColor(813674702);
        overlay.setStyle(Paint.Style.FILL_AND_STROKE);
        this.valuePaint.setColor(ContextCompat.getColor(context, R.color.blue_grey_700));
        this.valuePaint.setTypeface(this.typeface);
        this.valuePaint.setAntiAlias(true);
        this.valuePaint.setTextSize(smallTextSize);
        this.dashPaint.setColor(ContextCompat.getColor(context, R.color.blue_grey_200));
        this.dashPaint.setStrokeWidth(getResources().getInteger(R.integer.line_width_big));
        // The dash on and off lengths both equal the anim_duration integer, so changing that
        // resource also changes dash spacing here and on dashLinePaint and dimPaint.
        this.dashPaint.setPathEffect(new DashPathEffect(new float[]{(float) animDuration, (float) animDuration}, 0));
        this.dashTextPaint.setColor(ContextCompat.getColor(context, R.color.blue_grey_200));
        this.dashTextPaint.setTypeface(this.typeface);
        this.dashTextPaint.setAntiAlias(true);
        this.dashTextPaint.setTextSize(smallTextSize);
        // The local valueText refers to dashLinePaint, which gets the same width and dash setup as
        // dashPaint in a different color.
        valueText.setColor(ContextCompat.getColor(context, R.color.green_100));
        valueText.setStrokeWidth(getResources().getInteger(R.integer.line_width_big));
        valueText.setPathEffect(new DashPathEffect(new float[]{(float) animDuration, (float) animDuration}, 0));
        this.valueTextPaint.setColor(ContextCompat.getColor(context, R.color.blue_grey_400));
        this.valueTextPaint.setTypeface(this.typeface);
        this.valueTextPaint.setAntiAlias(true);
        this.valueTextPaint.setTextSize(smallTextSize);
        this.secondaryTextPaint.setColor(ContextCompat.getColor(context, R.color.green_100));
        this.secondaryTextPaint.setTypeface(this.typeface);
        this.secondaryTextPaint.setAntiAlias(true);
        this.secondaryTextPaint.setTextSize(smallTextSize);
        this.accentTextPaint.setColor(light.getColor());
        this.accentTextPaint.setTypeface(this.typeface);
        this.accentTextPaint.setAntiAlias(true);
        this.accentTextPaint.setTextSize(smallTextSize);
        this.tickPaint.setColor(axis.getColor());
        this.tickPaint.setTextSize(smallTextSize);
        this.tickPaint.setTypeface(this.typeface);
        this.tickPaint.setAntiAlias(true);
        // Reads dashPaint's color, so it must stay after dashPaint is colored above;
        // accentTextPaint likewise depends on lightPaint being colored first.
        titleText.setColor(this.dashPaint.getColor());
        titleText.setTextSize(smallTextSize);
        titleText.setAntiAlias(true);
        this.labelPaint.setColor(axis.getColor());
        this.labelPaint.setTypeface(this.typeface);
        this.labelPaint.setTextSize(smallTextSize);
        this.labelPaint.setAntiAlias(true);
        this.shadowPaint.setColor(axis.getColor());
        this.shadowPaint.setAlpha(100);
        this.shadowPaint.setAntiAlias(true);
        this.shadowPaint.setStrokeWidth(2);
        this.markerPaint.setStrokeWidth(4);
        this.markerPaint.setStyle(Paint.Style.STROKE);
        this.markerPaint.setColor(ContextCompat.getColor(getContext(), R.color.yellow_500));
        this.markerPaint.setAlpha(80);
        this.dotPaint.setColor(ContextCompat.getColor(getContext(), R.color.green_400));
        rightText.setColor(ContextCompat.getColor(getContext(), R.color.green_400));
        rightText.setTextSize(smallTextSize);
        // rightTextPaint aligns text to the left and rightAlignPaint to the right, so the latter
        // draws text ending at its x.
        rightText.setTextAlign(Paint.Align.LEFT);
        this.dotFillPaint.setColor(ContextCompat.getColor(getContext(), R.color.green_500));
        rightAlign.setColor(ContextCompat.getColor(getContext(), R.color.green_500));
        rightAlign.setTextSize(smallTextSize);
        rightAlign.setTextAlign(Paint.Align.RIGHT);
        this.rightLabelPaint.setColor(axis.getColor());
        this.rightLabelPaint.setTypeface(this.typeface);
        this.rightLabelPaint.setTextSize(smallTextSize);
        this.rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
        this.dimPaint.setColor(axis.getColor());
        this.dimPaint.setAlpha(100);
        this.dimPaint.setStrokeWidth(1);
        this.dimPaint
                .setPathEffect(new DashPathEffect(new float[]{(float) animDuration, (float) animDuration}, 0));
    }

    /**
     * True only for GraphView, the type 6 chart; onDraw uses it to choose the right inset.
     */
    public boolean isCompactMode() {
        return this instanceof GraphView;
    }

    /**
     * Joins the points in list order into one open path and strokes it with line; an empty list
     * draws nothing visible. When showPoints is set, drawPoints runs after the stroke so dots and
     * labels sit on top of the line.
     */
    public final void drawLinePath(Canvas canvas, ArrayList<PointF> points, ArrayList<Float> values, boolean showPoints, boolean compact, Paint line, Paint pointPaint) {
        Path path = new Path();
        boolean first = true;
        for (PointF point : points) {
            if (first) {
                path.moveTo(point.x, point.y);
                first = false;
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        canvas.drawPath(path, line);
        if (showPoints) {
            drawPoints(canvas, points, values, compact, pointPaint);
        }
    }

    public abstract void setDateRange(Date start, Date end);

    /**
     * Final, so subclasses draw through drawContent. Each pass recomputes the layout from the
     * current size, fills the background, draws the caption and optional border, and derives
     * dayStep, pixelsPerMinute and labelStep before calling drawContent, so the helpers it calls
     * see fresh values.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect();
        this.textPaint.getTextBounds(this.dateText, 0, this.dateText.length(), rect);
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();
        // On the first pass in resource mode, -1 becomes paddingTop, or a dimension for compact
        // charts. Later passes, and every pass in uiData mode, reset non-compact charts to
        // paddingTop and leave a compact chart's inset unchanged.
        if (this.chartWidthOverride == -1) {
            this.chartWidthOverride =
                    !isCompactMode() ? this.paddingTop : getContext()
                            .getResources()
                            .getDimensionPixelSize(R.dimen.default_space_720p_x6);
        } else {
            if (!isCompactMode())
                this.chartWidthOverride = this.paddingTop;
        }
        // paddingStart feeds the top edge and paddingEnd the left edge, as these assignments show.
        this.plotTop = paddingStart;
        this.plotLeft = paddingEnd;
        this.plotRight = viewWidth - chartWidthOverride;
        plotBottom = viewHeight - paddingBottom;
        // The full-canvas fill comes first, so everything after it draws over the background.
        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), backgroundColorPaint);
        // dayCount must be positive for a finite column width. Example: a 700-pixel plot over 7
        // days gives dayStep 100 and pixelsPerMinute about 0.069.
        this.dayStep = (float) (this.plotRight - this.plotLeft) / chartData.dayCount;
        // 1440 minutes per day
        this.pixelsPerMinute = this.dayStep / 1440.0f;
        String str = this.dateText;
        float width = this.textPaint.measureText(str);
        // Centered horizontally; the baseline sits the font's bottom extent plus strokeScale above
        // the view's bottom edge.
        canvas.drawText(str, (this.viewWidth - width) / 2.0f,
                this.viewHeight - this.textPaint.getFontMetrics().bottom - this.strokeScale, this.textPaint);
        if (this.drawEnabled) {
            canvas.drawRect(0, 0, viewWidth, viewHeight, this.borderPaint);
        }
        // The number of vertical units is the larger of 16 and minValue + 2 rounded; in mg/dL both
        // are converted through StatsEngine.toMgDl and divided by 10.
        float upper = this.minValue + 2;
        float lower = 16.0f;
        if (PreferenceHelper.isGlucoseUnitMgDl()) {
            lower = StatsEngine.toMgDl(16.0f) / 10;
            upper = StatsEngine.toMgDl(this.minValue + 2) / 10;
            labelStep = labelStep / 2;
        }
        // Integer pixels per unit. Example: when the unit is not mg/dL, a 320-pixel plot height
        // with minValue near 0 gives max(16, 2) = 16 units and labelStep 20.
        labelStep = (plotBottom - plotTop) / ((int) Math.max(lower, Math.round(upper)));
        float units = this.tickPaint.descent() - this.tickPaint.ascent();
        // The cast applies before the division, so a 29.5-pixel text height gives 29 / 6 = 4.
        int min = (int) units / 6;
        // labelStep is raised to one sixth of the tick text height when it falls below that, and
        // never to less than 2; labelStep 0 with min 1 becomes 2.
        if (labelStep < min) {
            labelStep = Math.max(2, min);
        }
        // Subclass drawing runs last, inside the layout just computed.
        drawContent(canvas);
    }

    /**
     * Extra drawing a chart adds over its content while the plot clip is still set; none by
     * default.
     */
    public void drawContentExt(Canvas canvas) {
    }

    /**
     * Saves the canvas and clips drawing horizontally to the plot, inset by smallTickHeight on
     * each side. The clip height runs 10 pixels past the canvas bottom, so there is in effect no
     * vertical clip. It pushes a save without restoring it, so each call needs a matching
     * canvas.restore from the caller.
     */
    public void setClip(Canvas canvas) {
        canvas.save();
        canvas.clipRect(plotLeft + smallTickHeight, 0, plotRight - smallTickHeight, canvas.getHeight() + 10);
    }

    /**
     * Stores the period and schedules a redraw through invalidate.
     */
    @Override
    public void setTimePeriod(int period) {
        timePeriod = period;
        invalidate();
    }

    /**
     * Does nothing here; create calls it with the chart's type number on every branch, before any
     * init method.
     */
    public void setViewType(int type) {
    }

    static {
        LOCK = new Object();
    }
}
