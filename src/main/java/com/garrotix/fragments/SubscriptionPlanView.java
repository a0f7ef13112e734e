/*
 * Shows one subscription plan as a clickable, highlighted row with a price, an optional
 * struck-through original price and a description, inflated from a layout and filled from XML
 * attributes. bindPrices switches the price between a plain style and a green discount tag, and
 * resetPriceStyle returns it to the plain style. setSelected swaps the row background and text
 * colours and, when selecting, also drops the discount tag.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import app.ui2.UiHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotix.R;


public class SubscriptionPlanView extends RelativeLayout {
    public final TextView priceView;
    public final TextView originalPriceView;
    public final TextView descriptionView;
    /**
     * Padding for the price label in pixels, converted from 8 dp and 2 dp in the constructor so it
     * scales with screen density; bindPrices and resetPriceStyle both reuse these values.
     */
    public int horizontalPadding = 0, verticalPadding = 0;

    public SubscriptionPlanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        horizontalPadding = (int)UiHelper.dpToPx(8, getContext().getResources());
        verticalPadding = (int)UiHelper.dpToPx(2, getContext().getResources());

        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_highlight));
        setClickable(true);
        LayoutInflater inflater = LayoutInflater.from(context);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SubscriptionPlanView, 0, 0);
        String priceText = a.getString(1);
        String descriptionText = a.getString(0);

        View group = inflater.inflate(R.layout.subscription_plan_view, this, true);

        originalPriceView = group.findViewById(R.id.originalPrice);
        priceView = group.findViewById(R.id.price);
        descriptionView = group.findViewById(R.id.description);

        priceView.setText(priceText);
        descriptionView.setText(descriptionText);

        a.recycle();
    }

    /**
     * Undoes every change the discount branch of bindPrices makes: the original price is hidden,
     * and the price goes back to primary text colour with no background, no icon and equal padding
     * on both sides.
     */
    public final void resetPriceStyle() {
        originalPriceView.setVisibility(GONE);

        priceView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
        priceView.setBackground(null);
        priceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        priceView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    /**
     * A null planTitle keeps the current description. A non-null originalPrice means a discount:
     * it is shown struck through, and the actual price becomes white on a green tag with a heart
     * icon at its start, with left padding 0 and right padding kept at horizontalPadding.
     */
    public final void bindPrices(CharSequence actualPrice, String originalPrice, String planTitle) {
        priceView.setText(actualPrice);
        if(planTitle != null) {
            descriptionView.setText(planTitle);
        }

        if(originalPrice != null) {
            originalPriceView.setVisibility(View.VISIBLE);
            originalPriceView.setText(originalPrice);
            originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            originalPriceView.setText(originalPrice);

            priceView.setTextColor(Color.WHITE);
            priceView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag_green));
            priceView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_heart, 0, 0, 0);
            priceView.setPadding(0, verticalPadding, horizontalPadding, verticalPadding);
        }
        else {
            resetPriceStyle();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Selecting calls resetPriceStyle first, so any discount tag is removed before the price
        // takes the inverted colour set below.
        if(selected) {
            resetPriceStyle();
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_highlight_selected));
            priceView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_inverted));
            descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_inverted));
        }
        else {
            setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_highlight));
            priceView.setTextColor(ContextCompat.getColor(getContext(), R.color.hint_text));
            descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.hint_text));
        }
    }
}
