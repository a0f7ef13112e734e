/*
 * Inflates a fixed layout into this clickable RelativeLayout and fills its title, subtitle and
 * icon from XML attributes. The icon is tinted with the primary text colour before it is shown,
 * and the three child views stay public so callers can change them after construction.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import app.ui2.UiHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotix.R;


public class SubscriptionExtraView extends RelativeLayout {
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageView iconView;

    public SubscriptionExtraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);
        LayoutInflater inflater = LayoutInflater.from(context);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SubscriptionExtraView, 0, 0);
        // The TypedArray is read by position in the SubscriptionExtraView styleable, so these
        // indices must follow that array's attribute order, not the order in which the values are
        // used here.
        String titleText = a.getString(2);
        String subtitleText = a.getString(0);
        Drawable icon = a.getDrawable(1);

        View group = inflater.inflate(R.layout.subscription_extra_view, this, true);

        titleView = group.findViewById(R.id.title);
        subtitleView = group.findViewById(R.id.subtitle);
        iconView = group.findViewById(R.id.icon);

        int tint = ContextCompat.getColor(context, R.color.primary_text);
        BitmapDrawable scaledIcon = UiHelper.scaledIcon;
        DrawableCompat.setTint(icon, tint);
        iconView.setImageDrawable(icon);

        titleView.setText(titleText);
        subtitleView.setText(subtitleText);

        a.recycle();
    }
}
