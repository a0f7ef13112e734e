/*
 * A selectable row view: getLayoutID names its layout, and inflateLayout inflates it through the
 * base class, binds the clickable area, text and value views, tints the label's left icon and
 * gives the label its own click handler.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import app.ui.ClickHandler;
import app.ui.SelectableRowLayout;

import app.billing.tasks.ActionRunner;

import app.ui2.UiHelper;

import com.garrotix.R;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class FoodUSDAView extends SelectableRowLayout {

    public FoodUSDAView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView label;
    public ActionRunner source;

    @Override
    public int getLayoutID() {
        return R.layout.food_usda_view;
    }

    @Override
    public final View inflateLayout(Context context) {
        // The base class inflates first; every lookup below searches inside the view it returns.
        View view = super.inflateLayout(context);

        bindViews(R.id.clickableView, R.id.text, R.id.values, view);

        label = view.findViewById(R.id.label);
        int color = ContextCompat.getColor(context, R.color.GoDarkGreen);
        TextView labelView = label;
        // Tint the label's left compound drawable
        Drawable drawable = labelView.getCompoundDrawables()[0];
        BitmapDrawable placeholder = UiHelper.scaledIcon;
        // Index 0 of getCompoundDrawables is the left slot, so the label must have a left drawable
        // or setTint receives null.
        DrawableCompat.setTint(drawable, color);
        // Passing null for the other slots clears any top, right or bottom drawables.
        labelView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        label.setOnClickListener(new ClickHandler(this, 3));

        return view;
    }
}
