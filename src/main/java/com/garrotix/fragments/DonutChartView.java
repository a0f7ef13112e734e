/*
 * Custom view that draws ValueItem slices as a ring of wedges, each one's angle proportional to
 * its initialValue and its colour taken from index. A background-coloured disc covers the middle
 * to make a donut. setData resets the total, computeAngles turns values into degrees, and
 * invalidate leads to onDraw. onDraw grows the visible sweep from 0 to 360 degrees over
 * animDuration by posting animRunnable on the handler. When the sweep is complete and
 * strokePadding is positive, it then draws leader lines and labels.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import app.fendaria.ActionRunnable;

import app.ui.ValueItem;

import app.ui2.UiHelper;


import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.garrotix.R;

public class DonutChartView extends View {

    public int drawnWidth;
    public int drawnHeight;
    public final Paint sliceArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sliceStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelRightStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelLeftStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Raw list of ValueItem; setData stores the caller's list itself, not a copy.
     */
    public List slices = new ArrayList();
    /**
     * Running sum of initialValue. computeAngles only adds to it, so it must be zeroed first, as
     * setData does.
     */
    public float totalValue = 0;
    public final RectF outerRect = new RectF(0,0,0,0); // Outer ring
    public final RectF ringRect = new RectF(0,0,0,0); // Middle ring to show coloured slide
    public final RectF innerRect = new RectF(0,0,0,0); // Inner ring
    /**
     * Zero means the sweep has not started yet; the first draw after animating becomes true stamps
     * it.
     */
    public long animStartTime = 0;
    public long animNowTime = 0;
    /**
     * Milliseconds for the sweep to cover a full 360 degrees.
     */
    public final int animDuration = 500;
    public float sweepAngle = 360f;
    /**
     * Read from the view's styled attribute; it insets the drawing area, picks the ring thickness
     * through numSlots and decides whether labels are drawn.
     */
    public int strokePadding = 0;
    public boolean animating = false;
    public final Handler handler = new Handler();
    public final ActionRunnable animRunnable = new ActionRunnable(this, 5);

    public final float labelStrokeWidth;
    public final float ringStrokeWidth;

    public DonutChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        slices = new ArrayList();

        labelStrokeWidth = UiHelper.dpToPx(1.0f, getResources());
        ringStrokeWidth = UiHelper.dpToPx(2.0f, getResources());


        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DonutChartView, 0, 0);
        // Index 0 of the DonutChartView styleable; the default is 0.
        this.strokePadding = a.getDimensionPixelSize(0, 0);

        sliceStrokePaint.setStyle(Paint.Style.STROKE);
        sliceStrokePaint.setColor(ContextCompat.getColor(getContext(), R.color.chart_background));
        sliceStrokePaint.setStrokeWidth(ringStrokeWidth);

        centerPaint.setColor(ContextCompat.getColor(getContext(), R.color.chart_background));
        trackPaint.setColor(ContextCompat.getColor(getContext(), R.color.chart_background_light));
        emptyPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary_pressed));

        labelLeftPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.donut_label_text_size));
        labelLeftStrokePaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.donut_label_text_size));
        labelLeftStrokePaint.setStyle(Paint.Style.STROKE);
        labelLeftStrokePaint.setStrokeWidth(labelStrokeWidth);
        labelLeftStrokePaint.setColor(Color.WHITE);

        labelRightPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.donut_label_text_size));
        labelRightPaint.setTextAlign(Paint.Align.RIGHT);
        labelRightStrokePaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.donut_label_text_size));
        labelRightStrokePaint.setTextAlign(Paint.Align.RIGHT);
        labelRightStrokePaint.setStyle(Paint.Style.STROKE);
        labelRightStrokePaint.setStrokeWidth(labelStrokeWidth);
        labelRightStrokePaint.setColor(Color.WHITE);

        computeAngles();

        // The TypedArray is recycled only after its value has been read.
        a.recycle();
    }

    public final void computeAngles() {
        // E.g. values 1 and 3 give a total of 4 and angles of 90 and 270 degrees. With a total of
        // 0, onDraw never uses these angles.
        for (ValueItem x :
                (List<ValueItem>) slices) {
            totalValue += x.initialValue;
        }
        for (ValueItem x :
                (List<ValueItem>) slices) {
            x.currentValue = (x.initialValue / totalValue) * 360.0f;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // strokePadding is removed from each side, leaving space around the chart for labels.
        int drawnWidth = viewWidth - strokePadding * 2;
        this.drawnWidth = drawnWidth;
        int drawnHeight = viewHeight - strokePadding * 2;
        this.drawnHeight = drawnHeight;
        // The hole is inset by 1/numSlots of the outer width on each side. For an outer width of
        // 280, 4 slots leave a 140 px hole and 7 slots a 200 px hole.
        int numSlots = strokePadding > 0 ? 4 : 7;


        int vVerticalOffset = 0;
        int vHorizontalOffset = 0;
        // Centres a square chart in the longer dimension, e.g. 300 x 200 gives a horizontal offset
        // of 50.
        if (drawnHeight > drawnWidth) {
            vVerticalOffset = (drawnHeight - drawnWidth) / 2;
        } else if (drawnWidth > drawnHeight) {
            vHorizontalOffset = (drawnWidth - drawnHeight) / 2;
        }
        outerRect.left = ringStrokeWidth + vHorizontalOffset + strokePadding;
        outerRect.top = vVerticalOffset + strokePadding;
        outerRect.right = (drawnWidth - ringStrokeWidth - vHorizontalOffset) + strokePadding;
        outerRect.bottom = (drawnHeight - ringStrokeWidth * 2 - vVerticalOffset) + strokePadding;

        ringRect.left = ringStrokeWidth + vHorizontalOffset + (outerRect.width() / numSlots) + strokePadding;
        ringRect.top = vVerticalOffset + (outerRect.height() / numSlots) + strokePadding;
        ringRect.right = ringStrokeWidth + vHorizontalOffset + (outerRect.width() * (numSlots - 1) / numSlots) + strokePadding;
        ringRect.bottom = vVerticalOffset + (outerRect.height() * (numSlots - 1) / numSlots) + strokePadding;

        innerRect.left = ringStrokeWidth + vHorizontalOffset + strokePadding;
        // innerRect spans the same width as outerRect but sits twice ringStrokeWidth lower, so the
        // track circle drawn from it shows below the slices.
        innerRect.top = ringStrokeWidth * 2 + vVerticalOffset + strokePadding;
        innerRect.right = (drawnWidth - ringStrokeWidth - vHorizontalOffset) + strokePadding;
        innerRect.bottom = (drawnHeight - vVerticalOffset) + strokePadding;


        // While not animating, both times are 0, so the sweep is 0 and the first draw shows no
        // slices.
        animNowTime = animating ? System.currentTimeMillis() : 0;

        float startAngle = 0f;
        float currentAngle = 0f;
        float ringX = (ringRect.left + ringRect.right) / 2.0f;
        float ringY = (ringRect.top + ringRect.bottom) / 2.0f;
        float ringRadius = ringRect.width() / 2.0f;
        float outerRadius = outerRect.width() / 2.0f;
        float labelRadius = outerRadius + labelRightPaint.descent() - labelRightPaint.ascent();


        if (animating && animStartTime == 0) animStartTime = animNowTime;
        if (animDuration > 0) {
            // Integer milliseconds scaled to degrees, e.g. 250 ms elapsed gives 180. After 500 ms
            // the value passes 360 and every slice is drawn in full.
            sweepAngle = (float) (360 * (animNowTime - animStartTime) / animDuration);
        }

        canvas.drawCircle((innerRect.left + innerRect.right) / 2.0f, (innerRect.top + innerRect.bottom) / 2.0f, innerRect.width() / 2.0f, trackPaint);

        if (totalValue != 0) {
            for (int i = 0; i < slices.size(); i++) {
                ValueItem x = (ValueItem) slices.get(i);

                float sliceAngle = x.currentValue;
                float actualSliceAngle = sliceAngle;

                // Only the slice crossing the sweep edge is clipped, to the part up to the edge.
                if ((currentAngle + sliceAngle) > sweepAngle) {
                    actualSliceAngle = sweepAngle - currentAngle;
                }
                if (sliceAngle > 0) {
                    // A slice's index is used directly as its colour int.
                    sliceArcPaint.setColor(x.index);
                    // Drawn with useCenter true, each arc is a filled wedge; the second pass
                    // strokes its outline in the background colour so the slices appear separated.
                    canvas.drawArc(outerRect, currentAngle, actualSliceAngle, true, sliceArcPaint);
                    canvas.drawArc(outerRect, currentAngle, actualSliceAngle, true, sliceStrokePaint);
                }
                currentAngle += x.currentValue;
                // Stops once the sweep edge is passed; later slices wait for the next frame.
                if (currentAngle > sweepAngle) break;
            }

            // Covers the middle with the background colour, leaving a ring.
            canvas.drawCircle(ringX, ringY, ringRadius, centerPaint);

            if (!animating) {
                // The first draw with data only starts the clock: the runnable comes 500 ms later,
                // and the next draw stamps animStartTime.
                animating = true;
                handler.postDelayed(animRunnable, 500);
            } else {
                if (sweepAngle < 360) {
                    // About 50 frames per second until the sweep reaches 360 degrees.
                    handler.postDelayed(animRunnable, 20);
                } else {
                    // With no padding there is no room outside the ring, so no labels are drawn.
                    if (strokePadding == 0) return;
                    startAngle = 0f;
                    for (int i = 0; i < slices.size(); i++) {
                        ValueItem x = (ValueItem) slices.get(i);

                        float sliceAngle = x.currentValue;
                        if (sliceAngle > 0) {
                            // Angles run clockwise from 3 o'clock because the canvas y axis points
                            // down.
                            float midAngle = startAngle + sliceAngle / 2.0f;
                            sliceArcPaint.setColor(x.index);

                            // The leader line runs from the hole's edge at the slice's middle
                            // angle out to labelRadius, one text line beyond the outer edge.
                            float xStart = (float) (ringX + ringRadius * Math.cos(Math.toRadians(midAngle)));
                            float yStart = (float) (ringY + ringRadius * Math.sin(Math.toRadians(midAngle)));

                            float xEnd = (float) (ringX + labelRadius * Math.cos(Math.toRadians(midAngle)));
                            float yEnd = (float) (ringY + labelRadius * Math.sin(Math.toRadians(midAngle)));

                            // Labels on the right half extend rightwards with left-aligned paint;
                            // those on the left half use right-aligned paint, so the text always
                            // grows away from the chart.
                            float xDirection = ((midAngle < 90 || midAngle > 270) ? 1f : -1f);
                            canvas.drawLine(xStart, yStart, xEnd, yEnd, sliceArcPaint);
                            // A horizontal line under the label, as long as the label's measured
                            // width.
                            canvas.drawLine(xEnd, yEnd, xEnd + xDirection * ((xDirection > 0) ? labelLeftPaint : labelRightPaint).measureText(x.label), yEnd, sliceArcPaint);

                            if (xDirection > 0) labelLeftPaint.setColor(sliceArcPaint.getColor());
                            else labelRightPaint.setColor(sliceArcPaint.getColor());

                            // The white stroked text is drawn first and the slice-coloured text
                            // over it, which gives each label an outline.
                            canvas.drawText(x.label, xEnd + xDirection * ringStrokeWidth, yEnd - ringStrokeWidth, xDirection > 0 ? labelLeftStrokePaint : labelRightStrokePaint);
                            canvas.drawText(x.label, xEnd + xDirection * ringStrokeWidth, yEnd - ringStrokeWidth, xDirection > 0 ? labelLeftPaint : labelRightPaint);
                        }
                        startAngle += x.currentValue;
                        if (startAngle > sweepAngle) break;
                    }
                }
            }
        } else {
            // With no data, a full disc with the centre covered shows an empty ring.
            canvas.drawCircle((outerRect.left + outerRect.right) / 2.0f, (outerRect.top + outerRect.bottom) / 2.0f, outerRect.width() / 2.0f, emptyPaint);
            canvas.drawCircle(ringX, ringY, ringRadius, centerPaint);
        }
    }

    public void setData(List<ValueItem> list) {
        // Zeroed because computeAngles accumulates into totalValue. animating and animStartTime
        // are kept, so data set after the first sweep appears at once with no new animation.
        totalValue = 0;
        slices = list;
        computeAngles();
        invalidate();
    }
}
