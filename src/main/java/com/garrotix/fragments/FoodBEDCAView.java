/*
 * Selectable row for a food item: inflates its layout and hands the title, quantity and free-fill
 * ids to bindViews. It also tints the left drawable of the link_text view with a red category
 * colour and gives that view a click handler. foodData holds the row's data object.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import app.ui.ClickHandler;
import app.ui.SelectableRowLayout;

import app.billing.tasks.MultiTypeHolder;

import app.ui2.UiHelper;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garrotix.R;

public class FoodBEDCAView extends SelectableRowLayout {
    public TextView titleView;

    public FoodBEDCAView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutID() {
        return R.layout.ui_widget_food_bedca;
    }

    @Override
    public final View inflateLayout(Context context) {
        View rootView = super.inflateLayout(context);

        bindViews(
                R.id.food_bedca_title,
                R.id.food_bedca_quantity,
                R.id.food_bedca_freefills,
                rootView
        );

        // The titleView field holds the link_text view, not food_bedca_title, which bindViews
        // receives.
        titleView = rootView.findViewById(R.id.link_text);

        // Tints drawable.
        int tintColor = ContextCompat.getColor(context, R.color.search_category_red);
        Drawable[] drawables = titleView.getCompoundDrawables();
        // Index 0 is the left compound drawable, so the layout must give link_text one or the tint
        // call has nothing to work on.
        Drawable d = drawables[0];
        BitmapDrawable bitmapDrawable = UiHelper.scaledIcon;
        DrawableCompat.setTint(d, tintColor);
        // Sets the tinted drawable back as the left drawable, sized to its intrinsic bounds.
        titleView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

        titleView.setOnClickListener(new ClickHandler(this, 2));

        return rootView;
    }

    public MultiTypeHolder foodData;
}
