package com.garrotix.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.ClickHandler;

/**
 * The news button: an icon with a small badge counting the unread news items.
 */
public class NewsBadgeButton extends FrameLayout {

    public ImageView iconView;
    public TextView countView;

    public NewsBadgeButton(Context c) {
        super(c);
        initLayout(c);
    }

    public NewsBadgeButton(Context c, AttributeSet a) {
        super(c, a);
        initLayout(c);
    }

    /** Builds the icon and the badge. */
    public void initLayout(Context context) {
        removeAllViews();
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        countView = new TextView(context);
        countView.setTextColor(Color.WHITE);
        countView.setBackgroundColor(Color.RED);
        countView.setTextSize(10);
        countView.setGravity(Gravity.CENTER);
        addView(countView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        countView.setVisibility(View.GONE);
        // A tap opens the news screen.
        setOnClickListener(new ClickHandler(this, 7));
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    /** Shows the number of unread items on the badge; the badge is hidden at 0. */
    public void setCount(int count) {
        countView.setText(String.valueOf(count));
        countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
