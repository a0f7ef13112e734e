/*
 * Plots entries' ketones values over time on a vertical scale whose step size and labels follow
 * the stored mg/dL preference. setDateRange publishes loaded entries as items under
 * ChartView.LOCK. drawContent draws axes, tick labels and three shaded range bands, then, under
 * the same lock, maps each nonzero value to a point and passes points and display values to
 * drawLinePath. drawPoints colours each point against two thresholds and labels it when there is
 * room. The callback range and the time period are fixed whatever the argument.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import androidx.core.content.ContextCompat;

import com.garrotix.R;

import app.database.CountryFormats;
import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.TimeRange;
import com.garrotix.activities.BaseActivity;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import app.util.StringUtils;

public final class GlucoseGraphView2 extends ChartView {

    public Paint lowRangePaint;
    public Paint targetRangePaint;
    public Paint highRangePaint;
    public Paint averagePaint;

    public GlucoseGraphView2 ( Context context, HashMap style ) {
        super(context, style);
    }

    public GlucoseGraphView2 ( BaseActivity activity ) { super(activity); }

    @Override
    public final void drawPoints ( Canvas canvas, ArrayList points, ArrayList values,
                             boolean isInsulin, Paint paint ) {

        // A point gets a label only when it lies more than the width of a sample value string from
        // the last labelled x; with a 30 px width and points at x = 100, 120, 140, labels go on
        // 100 and 140.
        float labelWidth = labelPaint.measureText( "00.0" );
        float lastLabelX = Float.MIN_VALUE;
        int   idx        = 0;

        for ( PointF point : (ArrayList<PointF>) points ) {
            float glucose = (Float) values.get( idx++ );
            Paint dotPaint;
            // Under the mg/dL preference the thresholds 5.2 and 7.4 are converted with
            // StatsEngine.toCarbUnits, the same way drawContent converts each reading under that
            // preference.
            float lowLimit  = PreferenceHelper.isCholesterolMgDl() ? (float) StatsEngine.toCarbUnits( 5.2f ) : 5.2f;
            float highLimit = PreferenceHelper.isCholesterolMgDl() ? (float) StatsEngine.toCarbUnits( 7.4f ) : 7.4f;
            if ( glucose < lowLimit ) {
                dotPaint = accentTextPaint;
            } else {
                if ( glucose >= lowLimit
                        && glucose < highLimit ) {
                    dotPaint = valuePaint;
                } else {
                    dotPaint = dashTextPaint;
                }
            }
            // These paints also draw the range-band labels, so the alpha goes back to 255 after
            // the translucent outer ring.
            dotPaint.setAlpha( 180 );
            canvas.drawCircle( point.x, point.y, 5.0f, dotPaint );
            dotPaint.setAlpha( 255 );
            canvas.drawCircle( point.x, point.y, 3.0f, dotPaint );

            // skip labels that would overlap the previous one
            if ( Math.abs( point.x - lastLabelX ) > labelWidth ) {
                String label = AppUtils.formatFloat( glucose, true, 2 );
                UiHelper.drawCenteredText(canvas, label, point.x, point.y,
                        plotLeft, plotRight, -4.0f, false, labelPaint);
                lastLabelX = point.x;
            }
        }
    }

    @Override
    public final void drawContent ( Canvas canvas ) {
        canvas.drawLine( plotLeft, plotBottom, plotLeft, plotTop, minorLinePaint );
        canvas.drawLine( plotLeft, plotBottom, plotRight, plotBottom, minorLinePaint );

        // labelStep is the pixel height of one axis step, at least 1: the plot height is split
        // into 40 steps for mg/dL or 20 otherwise. A 400 px plot gives 10 px per 10 mg/dL or 20 px
        // per unit.
        float scaleDivisions = PreferenceHelper.isCholesterolMgDl() ? 40.0f : 20.0f;
        labelStep = Math.max( 1, ( plotBottom - plotTop ) / (int) scaleDivisions );

        drawDateLabels( canvas );

        tickPaint.setTextAlign( Paint.Align.RIGHT );
        // walk the value axis upwards from the bottom, one step at a time
        float offset = 0.0f;

        // The walk stops once the next line would come within one step of the top; the offset
        // bound only caps the number of iterations.
        while ( offset < plotBottom + 2000 ) {

            float y = plotBottom - offset;
            if ( y < plotTop + labelStep ) {
                break;
            }

            float labelY = y - 2.0f;

            if ( !PreferenceHelper.isCholesterolMgDl() ) {
                // One step is one unit here, and only even units get a tick and label.
                float tick = offset / labelStep;
                if ( (int) tick % 2 == 0 ) {
                    canvas.drawLine( plotLeft - smallTickHeight, y,
                            plotLeft + smallTickHeight, y, minorLinePaint );
                    String tickLabel = AppUtils.formatFloat( tick, true, 1 );
                    canvas.drawText( tickLabel, plotLeft - smallTickHeight, labelY + 2.0f, tickPaint );
                }
            } else {
                // One step is ten units here, so the tick value is ten times the step index and
                // only multiples of 20 are labelled.
                float tick = 10.0f * Math.round( offset / labelStep );
                if ( tick % 20.0f == 0.0f ) {
                    canvas.drawLine( plotLeft - smallTickHeight, y,
                            plotLeft + smallTickHeight, y, minorLinePaint );
                    canvas.drawText( AppUtils.formatTrimmed(tick, 1),
                            plotLeft - smallTickHeight, labelY + 2.0f, tickPaint );
                }
            }

            offset += (float) labelStep;
        }

        UiHelper.drawRotatedText(canvas, titleSize, ( plotBottom - plotTop ) / 2,
                getResources().getString(R.string.category_ketones)
                + " (" + PreferenceHelper.getCholesterolUnit() + ")",
                true, titleTextPaint);

        drawTitle( canvas,
                getResources().getString( R.string.title_activity_physical_exercise ) );

        float highY, lowY;
        String highLabel, lowLabel;
        // Band lines are counted in steps from the bottom, so 24 and 20 steps mean 240 and 200 on
        // the ten-unit scale.
        if ( PreferenceHelper.isCholesterolMgDl() ) {
            highY     = plotBottom - 24.0f * labelStep;
            lowY      = plotBottom - 20.0f * labelStep;
            highLabel = "240";
            lowLabel  = "200";
        } else {
            highY     = plotBottom - 6.5f * labelStep;
            lowY      = plotBottom - 5.0f * labelStep;
            highLabel = "6.5";
            lowLabel  = "5.0";
        }

        // The three bands cover the area above the high line, between the lines, and below the low
        // line, each inset a small tick height from the plot edges.
        canvas.drawRect( plotLeft, plotTop + smallTickHeight, plotRight, highY, highlightPaint );
        canvas.drawRect( plotLeft, highY, plotRight, lowY, selectionFillPaint );
        canvas.drawRect( plotLeft, lowY, plotRight, plotBottom - smallTickHeight, selectionPaint );

        String highRangeName = getContext().getResources().getString( R.string.carbchart_high ) + ": " + highLabel
                + " " + PreferenceHelper.getCholesterolUnit();
        float  leftPad = plotLeft + 10;
        canvas.drawText( highRangeName, leftPad,
                StringUtils.textBaseline( valuePaint, highY, 4.0f ), dashTextPaint );

        String lowRangeName = getContext().getResources().getString( R.string.carbchart_normal ) + ": " + lowLabel
                + " " + PreferenceHelper.getCholesterolUnit();
        canvas.drawText( lowRangeName, plotLeft + 10,
                StringUtils.textBaseline( valuePaint, lowY, 4.0f ), valuePaint );

        String lowerRangeName = getContext().getResources().getString( R.string.carbchart_low );
        // Subtracting the ascent, which is negative, moves this baseline below the low line so the
        // label sits inside the lowest band.
        canvas.drawText( lowerRangeName, plotLeft + 10,
                lowY - accentTextPaint.ascent() + 4.0f, accentTextPaint );

        drawVerticalGrid( canvas );
        setClip( canvas );

        shadowPaint.setAlpha( 60 );
        Calendar cal1       = Calendar.getInstance();
        Calendar cal2       = Calendar.getInstance();
        ArrayList dataArray = new ArrayList();
        ArrayList points    = new ArrayList();

        // setDateRange takes the same lock when it publishes a new items list.
        synchronized ( ChartView.LOCK ) {
            for ( LogEntry entry : (ArrayList<LogEntry>) items ) {
                // Skipping zero values before either list grows keeps points and dataArray
                // index-aligned, which drawPoints relies on when it reads values in step with
                // points.
                if (entry.ketones == 0.0f) {
                    continue;
                }
                cal1.setTimeInMillis( AppUtils.adjustForDstNow( entry.timestamp ) );
                cal2.setTimeInMillis( AppUtils.adjustForDst( entry.timestamp, startDate.getTime() ) );
                // Milliseconds since startDate become minutes scaled by pixelsPerMinute: an entry
                // two hours after the start at 0.5 px per minute lands about 60 px right of
                // plotLeft.
                long diff     = cal2.getTimeInMillis() - startDate.getTime() - 1L;
                float offsetX = (float) diff * pixelsPerMinute / 60000.0f;
                dataArray.add( PreferenceHelper.isCholesterolMgDl()
                        ? StatsEngine.toCarbUnits( entry.ketones ) : entry.ketones );
                float yVal;
                // The division by 10 matches the ten-unit mg/dL step; otherwise a value of 6.0
                // with a 20 px step sits 120 px above plotBottom.
                if (PreferenceHelper.isCholesterolMgDl()) {
                    yVal = plotBottom - StatsEngine.toCarbUnits(entry.ketones) * (float) labelStep / 10.0f;
                } else {
                    yVal = plotBottom - entry.ketones * (float) labelStep;
                }
                float xVal    = plotLeft + offsetX;
                points.add( new PointF( xVal, yVal ) );
            }
        }

        drawLinePath( canvas, points, dataArray, true, false, shadowPaint, null );
        canvas.restore();
    }

    @Override
    public final void setCallback ( TimeRange timeRange ) {
        // Whatever range is passed in, the parent always receives a fresh TimeRange(730).
        super.setCallback( new TimeRange( 730 ) );
    }

    @Override
    public final void setDateRange ( Date start, Date end ) {

        synchronized ( CountryFormats.lock ) {
            EntryStore engine = EntryStore.getInstance( getContext() );
            Cursor cursor = engine.queryCholesterolEntries( start, end );

            this.endMillis  = start.getTime();
            ArrayList buffer = new ArrayList();

            try {
                cursor.moveToFirst();
                for ( LogEntry entry = EntryStore.nextEntry(cursor);
                        entry != null; entry = EntryStore.nextEntry(cursor) ) {
                    buffer.add( entry );
                    float ketones = entry.ketones;
                    // minValue only ever grows here and is never reset, so it ends as the largest
                    // value seen across this and earlier loads.
                    if ( ketones > this.minValue ) {
                        this.minValue = ketones;
                    }
                }
            } finally {
                // The cursor is closed and the buffer published even if reading throws, leaving
                // items with whatever was read; the swap is made under ChartView.LOCK.
                EntryStore.closeCursor(cursor);
                synchronized ( ChartView.LOCK ) {
                    this.items    = buffer;
                }
            }
        }

        StatsEngine.getInstance(getContext());
    }

    /**
     * Styles the four range paints alike: colour resources, a shared stroke width, and a dash
     * pattern whose dash and gap both equal animDuration. The paints must already exist when this
     * runs.
     */
    public final void initPaints () {
        int baseColor;

        baseColor = ContextCompat.getColor(getContext(), R.color.graph_lines_low);
        lowRangePaint.setColor(baseColor);
        lowRangePaint.setStrokeWidth(getResources().getInteger(R.integer.lines_width));
        float[] lowDash = new float[]{this.animDuration, this.animDuration};
        lowRangePaint.setPathEffect(new DashPathEffect(lowDash, 0.0f));

        baseColor = ContextCompat.getColor(getContext(), R.color.graph_lines_target);
        targetRangePaint.setColor(baseColor);
        targetRangePaint.setStrokeWidth(getResources().getInteger(R.integer.lines_width));
        float[] targetDash = new float[]{this.animDuration, this.animDuration};
        targetRangePaint.setPathEffect(new DashPathEffect(targetDash, 0.0f));

        baseColor = ContextCompat.getColor(getContext(), R.color.graph_lines_high);
        highRangePaint.setColor(baseColor);
        highRangePaint.setStrokeWidth(getResources().getInteger(R.integer.lines_width));
        float[] highDash = new float[]{this.animDuration, this.animDuration};
        highRangePaint.setPathEffect(new DashPathEffect(highDash, 0.0f));

        baseColor = ContextCompat.getColor(getContext(), R.color.graph_lines_average);
        averagePaint.setColor(baseColor);
        averagePaint.setStrokeWidth(getResources().getInteger(R.integer.lines_width));
        float[] averageDash = new float[]{this.animDuration, this.animDuration};
        averagePaint.setPathEffect(new DashPathEffect(averageDash, 0.0f));

        shadowPaint.setStyle( Paint.Style.STROKE );
        shadowPaint.setAlpha( 30 );
        shadowPaint.setStrokeWidth( 4.0f );
    }

    @Override
    public void setTimePeriod ( int period ) {
        // The requested period is ignored and 5 is always passed up.
        super.setTimePeriod( 5 );
    }
}
