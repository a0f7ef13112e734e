/*
 * Selectable row for a food item that binds title, quantity and free-fill views through bindViews
 * and keeps four action views. bindHandlers must run after inflateLayout: it applies the shared
 * click listener, then gives each action view an IndexClickHandler on the same item holder with
 * indices 0 to 3.
 */
package com.garrotix.fragments;

import ui.IndexClickHandler;
import app.ui.SelectableRowLayout;

import app.billing.tasks.MultiPurposeHolder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.listeners.CalculatorClickListener;

import com.garrotix.R;

public class FoodFatsecretView extends SelectableRowLayout {
    public View firstButton;
    public View secondButton;
    public View thirdButton;
    public View fourthButton;

    public FoodFatsecretView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutID() {
        return R.layout.ui_widget_food_fatsecret;
    }

    @Override
    public final View inflateLayout(Context context) {
        View rootView = super.inflateLayout(context);

        bindViews(
                R.id.food_fatsecret_title,
                R.id.food_fatsecret_quantity,
                R.id.food_fatsecret_freefills,
                rootView
        );

        firstButton = rootView.findViewById(R.id.text_unit_weight);
        // The field names don't follow the ids' order: thirdButton is text_set_all and
        // secondButton is food_link.
        thirdButton = rootView.findViewById(R.id.text_set_all);
        secondButton = rootView.findViewById(R.id.food_link);
        fourthButton = rootView.findViewById(R.id.serving_size);

        return rootView;
    }

    public final void bindHandlers(MultiPurposeHolder itemHolder, CalculatorClickListener clickListener) {
        // The calculator listener is applied before the four per-view handlers are set.
        applyListener(clickListener);
        // The indices map as 0 = unit weight, 1 = food link, 2 = set all, 3 = serving size.
        firstButton.setOnClickListener(new IndexClickHandler(itemHolder, 0));
        secondButton.setOnClickListener(new IndexClickHandler(itemHolder, 1));
        thirdButton.setOnClickListener(new IndexClickHandler(itemHolder, 2));
        fourthButton.setOnClickListener(new IndexClickHandler(itemHolder, 3));
    }
}
