/*
 * LinearLayout that caps its measured width and height at maximums read from XML attributes.
 * onMeasure lowers the size in each incoming spec to its cap, keeping the spec's mode, then lets
 * LinearLayout measure as usual. A cap of 0 means no limit.
 */
package com.garrotix.fragments;

import com.garrotix.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;


public class BoundedLinearLayout extends LinearLayout {

    public final int maxWidth;
    public final int maxHeight;

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedLinearLayout);
        // Indices are positions in R.styleable.BoundedLinearLayout: 1 gives the width cap, 0 the
        // height cap, each 0 when absent.
        maxWidth = a.getDimensionPixelSize(1, 0);
        maxHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: an offer of 800 px AT_MOST with a cap of 600 becomes 600 AT_MOST; an offer of
        // 400 stays as it is.
        if (maxWidth > 0 && maxWidth < width) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && maxHeight < height) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
