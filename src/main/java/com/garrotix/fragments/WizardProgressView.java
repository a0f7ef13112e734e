/*
 * Draws a step progress bar: a horizontal line with one dot per step across the inset width, then
 * the same line and dots again in progressPaint up to the current page. setPage stores the page
 * and invalidates, so the next onDraw shows it.
 */
package com.garrotix.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WizardProgressView extends View {
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float strokeWidth = 5;

    public int segmentCount = 2;
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int currentPage = 0;
    public float horizontalInset = 0;
    public float dotRadius = 0;


    public WizardProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // allocated but never used
        new Paint();
        new Paint();
        new Paint();
        new Paint();
        new Paint();
        new Paint();
        new Paint(Paint.ANTI_ALIAS_FLAG);
    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        float centerY = height / 2;
        // Spacing between dots. For example, a 400 px width, inset 20 and 5 segments give 360 / 4
        // = 90, so dots fall at 20, 110, 200, 290 and 380.
        float segmentWidth = (width - 2 * horizontalInset) / (segmentCount - 1);

        canvas.drawLine(horizontalInset, centerY, width - horizontalInset, centerY, circlePaint);
        for (float x=0f; x <= width; x += segmentWidth) {
            canvas.drawCircle(horizontalInset + x, centerY, dotRadius, circlePaint);
        }


        // With that spacing, page 2 gives progressX 180, so the progress line ends at 200 and
        // covers the first three dots.
        float progressX = currentPage * segmentWidth;
        canvas.drawLine(horizontalInset, centerY, horizontalInset + progressX, centerY, progressPaint);
        for (float x=0f; x <= progressX; x += segmentWidth) {
            canvas.drawCircle(horizontalInset + x, centerY, dotRadius, progressPaint);
        }
    }

    public void setPage(int page) {
        currentPage = page;
        invalidate();
    }
}
