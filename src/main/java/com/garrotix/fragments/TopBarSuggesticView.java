/*
 * Draws a one-row top bar for the glucose predictor: a colored bar on a 240-minute time axis whose
 * left edge is the current moment, or a status message when no bar can be shown. The bar's
 * horizontal span comes from the prediction range's start and end times. Its color comes from the
 * average of the predicted min and max glucose, compared with preference thresholds. Labels and a
 * percentage are drawn beside and inside the bar by two helpers that center text vertically on its
 * measured bounds.
 */
package com.garrotix.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.insulin.PreferenceHelper;
import com.garrotix.db.suggestic.SuggesticPredictor;

public class TopBarSuggesticView extends View
{
    /**
     * Drawn centered when a bar outside the target range covers the present moment.
     */
    String title = "Suggestic";
    private SuggesticPredictor predictor;
    private SuggesticPredictor.PredictionRange range;

    private Paint dangerHighPaint   = new Paint();
    private Paint warningHighPaint  = new Paint();
    private Paint inRangePaint      = new Paint();
    private Paint warningLowPaint   = new Paint();
    private Paint dangerLowPaint    = new Paint();
    private Paint backgroundPaint   = new Paint();
    private Paint reservePaint      = new Paint();
    private Paint reservePaintB     = new Paint();
    private Paint textPaint         = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint leftLabelPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint rightLabelPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint percentPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint titlePaint        = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The margins are computed once at construction from baseScale's initial value of 1, so
     * changing baseScale later does not move them.
     */
    float baseScale = 1.0f;
    float labelGap = 2 * baseScale;
    float textMargin = 3 * baseScale;
    float edgeMargin = 5 * baseScale;

    private String completeText;
    private String inProgressText;
    private String readyText;
    private String notAvailableText;

    private String rightLabel, percentText = "0%", rangeLabel, percentSuffix;
    private int percent;

    /**
     * Shared by both text helpers so onDraw allocates nothing; each call overwrites it.
     */
    private final Rect textBounds = new Rect();

    public TopBarSuggesticView(Context context)
    {
        super(context);
    }
    public TopBarSuggesticView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TopBarSuggesticView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public TopBarSuggesticView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // predictor, rangeLabel and the status strings start out null; until they are assigned
        // only the background is drawn.
        if (predictor == null || rangeLabel == null) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
            return;
        }
        // Width of the range label plus a margin, used to decide which side of the bar gets a
        // label.
        float labelsWidth = textPaint.measureText(rangeLabel) + textMargin;

        int w = getWidth(), h = getHeight();
        textPaint.ascent();
        // With graphL at 0, the time axis spans the full view width.
        float graphL = 0;
        float graphW = (w - graphL);

        // size of the bar in data units/mins
        final int timeWindow = 240;
        // set up scale factor (number of pixels per data unit/min)
        final float timeStep = graphW / timeWindow;

        // Draw the background
        canvas.drawRect(0, 0, w, h, backgroundPaint);

        // if predictor is ready create bar
        if ((predictor.state == SuggesticPredictor.PredictorState.READY
            || predictor.state == SuggesticPredictor.PredictorState.TRAINING)
            && range != null
        )
        {
            // get current time
            long curTime        = System.currentTimeMillis();

            // positions of leading/trailing edges of the bar relative to current time
            float startPt = (range.startTime - curTime) * timeStep / 60000;
            // Millisecond offsets become minutes and then pixels. For example, in a 480-pixel view
            // timeStep is 2, so a range starting 30 minutes ahead gives startPt = 1800000 * 2 /
            // 60000 = 60. Times already past give negative values.
            float endPt   = (range.endTime   - curTime) * timeStep / 60000;

            // The bar is off screen if it starts at or past the right edge, or ends within
            // labelGap of the left edge; the status text is drawn instead.
            if ((startPt >= w)  || (endPt <= labelGap)) {
                // bar is not visible
                drawStatus(canvas);
            } else {
                // Midpoint of the predicted range, e.g. min 90 and max 150 give 120.
                float avg = (range.minGlucose + range.maxGlucose) / 2f;

                // choose color
                float lowLevelBar1 = PreferenceHelper.getTooLowGlucose();
                // The too-low threshold is global, while the other three depend on the meal-time
                // category of the range's time.
                float lowLevelBar2 = PreferenceHelper.getLowGlucoseForMeal(PreferenceHelper.getMealTimeCategory(range.time, false));
                float highLevelBar2 = PreferenceHelper.getHighGlucoseForMeal(PreferenceHelper.getMealTimeCategory(range.time, false));
                float highLevelBar1 = PreferenceHelper.getTooHighGlucoseForMeal(PreferenceHelper.getMealTimeCategory(range.time, false));

                Paint barPaint = inRangePaint;

                // Low checks come first, and danger comes before warning on each side. With high
                // thresholds of 250 (danger) and 180 (warning), an average of 260 picks
                // dangerHighPaint and 200 picks warningHighPaint.
                if (avg < lowLevelBar1)
                    barPaint = dangerLowPaint;
                else if (avg < lowLevelBar2)
                    barPaint = warningLowPaint;
                else if (avg > highLevelBar1)
                    barPaint = dangerHighPaint;
                else if (avg > highLevelBar2)
                    barPaint = warningHighPaint;

                // draw the bar of correct size and location relatively to time axis
                float leftPt  = graphL + startPt;
                float rightPt = graphL + endPt;

                canvas.drawRect(leftPt, 0, rightPt, h, barPaint);

                // try show labels/percentage
                drawCenteredText (canvas, percentPaint, percentText, (leftPt + (rightPt - leftPt) / 2f), h / 2);

                // When startPt is at most labelsWidth, there is no room left of the bar, so the
                // right label goes after its end. Otherwise the range label is drawn left of its
                // start.
                if (0 >= startPt - labelsWidth) {
                    drawTextAt (canvas, rightLabelPaint, rightLabel, rightPt + labelGap, h / 2);
                } else {
                    drawTextAt (canvas, leftLabelPaint, rangeLabel, leftPt - labelGap, h / 2);
                }

                // if not in range and the bar crosses the left view edge, render a centered title
                if (barPaint != inRangePaint && startPt < 0 && endPt > 0) {
                    drawCenteredText(canvas, titlePaint, title, w / 2, h / 2);
                }
            }
        } else {
            // draw placeholder if not ready yet or disabled
            drawStatus(canvas);
        }
    }

    /**
     * Accuracy of at least 0.7 shows the ready text whatever the state. Below that, NOT_AVAILABLE
     * shows its own text, percent under 100 shows in-progress text (with the suffix once accuracy
     * is above 0), and 100 or more shows complete. For example, accuracy 0.5, state TRAINING and
     * percent 40 gives in-progress plus the suffix.
     */
    private void drawStatus(Canvas canvas)
    {
        int w = getWidth();
        int bottomEdge = getHeight();

        float accuracy = predictor.accuracy;
        String text;

        if (accuracy >= 0.7f) {
            text = readyText;
        } else {
            if (predictor.state == SuggesticPredictor.PredictorState.NOT_AVAILABLE) {
                text = notAvailableText;
            } else {
                // Show the loading state
                if (percent < 100) {
                    text = inProgressText;
                    if (accuracy > 0) {
                        text = text + " " + percentSuffix;
                    }
                }
                else {
                    text = completeText;
                }
            }
        }

        drawCenteredText(canvas, textPaint, text, w / 2, bottomEdge / 2);
    }

    /**
     * Subtracting the bounds' exact center puts the text's visual center at (cx, cy), rather than
     * at its baseline and start.
     */
    private void drawCenteredText(Canvas canvas, Paint paint, String text, float cx, float cy) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text,
                cx - textBounds.exactCenterX(),
                cy - textBounds.exactCenterY(),
                paint
        );
    }

    /**
     * Same vertical centering, but cx is passed straight through as the drawing x.
     */
    private void drawTextAt (Canvas canvas, Paint paint, String text, float cx, float cy) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText (text,
                cx,
                cy - textBounds.exactCenterY(),
                paint);
    }
}
