/*
 * Draws a filled, outlined circle centred in the view, with up to three centred lines of text.
 * onDraw runs a small sequence using shared fields. The first draw only sets animating and posts
 * redrawTask after 500 ms. Later draws post it again every 20 ms while currentRadius is below the
 * largest radius that fits. The text appears only once the circle is full size. setText changes
 * the main text and the colors and asks for a redraw, while secondaryText and tertiaryText are set
 * directly through their public fields.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import app.fendaria.ActionRunnable;

import app.ui2.UiHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.garrotix.R;

public class CircleGaugeView extends View {

    public CircleGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // density is one dp in pixels, so the outline set below is two dp wide.
        density = UiHelper.dpToPx(1, getResources());
        UiHelper.dpToPx(5, getResources());
        currentRadius = 0;

        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.box_background));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.circle_outline));
        strokePaint.setStrokeWidth(density*2);

        primaryTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        primaryTextPaint.setTextAlign(Paint.Align.CENTER);
        secondaryTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * textColor is used for both text paints, and primaryTextSize is in pixels. Calling invalidate
     * makes the next onDraw use the new values.
     */
    public final void setText(float primaryTextSize, int textColor, int circleColor, String text) {
        primaryText = text;
        fillPaint.setColor(circleColor);
        primaryTextPaint.setColor(textColor);
        primaryTextPaint.setTextSize(primaryTextSize);
        secondaryTextPaint.setColor(textColor);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width=getWidth();
        int height = getHeight();
        int xCenter=width/2;
        int yCenter=height/2;

        // This is the largest radius that fits. A 200 x 100 px view gives centre (100, 50) and
        // maxRadius 50.
        maxRadius = Math.min(xCenter, yCenter);

        if(durationMillis>0) {
            currentTime = animating ? System.currentTimeMillis() : 0;
            if(animating && startTime == 0) startTime = currentTime;
            // durationMillis is fixed at 300, so this branch always runs. The clamp keeps the
            // radius within what fits the current view size.
            currentRadius = Math.min(maxRadius, currentRadius);
        }else{
            currentRadius = maxRadius;
        }

        canvas.drawCircle(xCenter, yCenter, currentRadius, fillPaint);
        canvas.drawCircle(xCenter, yCenter, currentRadius, strokePaint);

        // Text is painted only in the last branch. Until a draw finds animating set and the radius
        // at full size, only the circle shows.
        if(!animating){
            animating = true;
            handler.postDelayed(redrawTask, 500);
        }else if(durationMillis>0 && currentRadius<maxRadius){
            handler.postDelayed(redrawTask, 20);
        }else {
            // The main text's baseline sits one descent below the centre. The secondary text goes
            // at a quarter of the height and the tertiary text at three quarters, both drawn with
            // the secondary paint.
            if(primaryText != null)
                canvas.drawText(primaryText, xCenter, yCenter+ primaryTextPaint.descent(), primaryTextPaint);
            if(secondaryText != null)
                canvas.drawText(secondaryText, xCenter, height/4, secondaryTextPaint);
            if(tertiaryText != null) {
                canvas.drawText(tertiaryText, xCenter, height*3/4 + primaryTextPaint.descent(), secondaryTextPaint);
            }
        }
    }

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint primaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint secondaryTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float currentRadius = 0;
    public boolean animating;
    public long startTime = 0;
    public long currentTime = 0;
    public int maxRadius;
    public float density = 1f;
    public String primaryText;
    public String secondaryText;
    public String tertiaryText;
    public final int durationMillis = 300;
    public final Handler handler = new Handler();
    public final ActionRunnable redrawTask = new ActionRunnable(this, 3);
}
