/*
 * Selectable row for a food item that binds title, quantity and free-fill views through bindViews
 * and adds a link view. The link's left drawable is tinted red, the view is aligned to start and
 * vertically centred, and a ClickDispatcher handles its clicks. Two containers, found at
 * inflation, can be hidden together with setCompactView for a compact display. nutritionData holds
 * the row's data object.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import app.ui.ClickDispatcher;
import app.ui.SelectableRowLayout;

import app.billing.tasks.ProfileTaskRunner;

import app.ui2.UiHelper;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garrotix.R;

public class FoodEdamamView extends SelectableRowLayout {
    public TextView linkView;
    public ProfileTaskRunner nutritionData;
    public View compactTopView;
    public View compactBottomView;

    public FoodEdamamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutID() {
        return R.layout.ui_widget_food_edamam;
    }

    @Override
    public final View inflateLayout(Context context) {
        View rootView = super.inflateLayout(context);

        bindViews(
                R.id.food_edamam_title,
                R.id.food_edamam_quantity,
                R.id.food_edamam_freefills,
                rootView
        );

        compactTopView = rootView.findViewById(R.id.top_container);
        compactBottomView = rootView.findViewById(R.id.bottom_container);
        linkView = rootView.findViewById(R.id.food_edamam_link);

        // Tints drawable.
        int tintColor = ContextCompat.getColor(context, R.color.search_category_red);
        Drawable[] drawables = linkView.getCompoundDrawables();
        // Index 0 is the left compound drawable; the layout must provide one on food_edamam_link
        // for the tint to apply.
        Drawable d = drawables[0];
        BitmapDrawable bitmapDrawable = UiHelper.scaledIcon;
        DrawableCompat.setTint(d, tintColor);
        // Sets the tinted drawable back as the left drawable, at its intrinsic size.
        linkView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

        linkView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        linkView.setOnClickListener(new ClickDispatcher(1, this, context));

        return rootView;
    }

    public void setCompactView(boolean enabled) {
        // Compact mode hides both the top and bottom containers. It needs inflateLayout to have
        // run, since both fields are null until then.
        compactTopView.setVisibility(enabled ? GONE : VISIBLE);
        compactBottomView.setVisibility(enabled ? GONE : VISIBLE);
    }
}
