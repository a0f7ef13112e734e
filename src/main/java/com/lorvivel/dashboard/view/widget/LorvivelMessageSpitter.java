package com.lorvivel.dashboard.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A message view of the SDK's screens: it inflates its layout, looks up its views and hands a tap
 * on its action to the action listener.
 */
public abstract class LorvivelMessageSpitter extends LinearLayout {

    /** Hears the message's action; none until set. */
    public OnClickListener actionListener;

    public LorvivelMessageSpitter(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
        initViews();
    }

    public LorvivelMessageSpitter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
        initViews();
    }

    /** Inflates the message's layout into this view. */
    public abstract void inflateLayout();

    /** Looks up the views of the inflated layout. */
    public void initViews() {
        setOrientation(VERTICAL);
    }
}
