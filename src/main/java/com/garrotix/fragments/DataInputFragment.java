/*
 * Builds a labelled input row from item_data_input, with a background view, an edit field, a
 * label, a suffix, an icon and a ChoiceButton. initViews runs from the constructor and caches the
 * children, and the other methods adjust them afterwards. The label and the button share one slot
 * on the left. setLabel gives the slot to the label and collapses the button, and setButtonLabel
 * does the reverse. Each sizes the slot to the icon size enlarged by a resource percentage.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import app.ui.BackgroundColorTask;

import app.ui2.UiHelper;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotix.R;

public class DataInputFragment extends FrameLayout {

    public DataInputFragment(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * color is a color resource id. It is resolved for the immediate background, then passed as
     * given, with duration and times, to a BackgroundColorTask posted after 500 ms.
     */
    public final void highlightInput(final int duration, final int color, final int times) {
        setInputBackgroundColor(ContextCompat.getColor(getContext(), color));
        postDelayed(new BackgroundColorTask(this, duration, times, color), 500);
    }

    public void initViews() {
        // Load layout in this View Group
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.item_data_input, this, true);

        inputBackgroundView = rootView.findViewById(R.id.item_background);
        inputView = (EditText) rootView.findViewById(R.id.item_input);
        labelView = (TextView) rootView.findViewById(R.id.item_label);
        suffixView = (TextView) rootView.findViewById(R.id.item_sufix);
        iconView = (ImageView) rootView.findViewById(R.id.item_icon);
        button = (ChoiceButton) rootView.findViewById(R.id.item_button);

        Resources r = getResources();
        TextView textView = labelView;

        float iconWidth = r.getDimension(R.dimen.item_icon_size);
        // The label width is the icon size enlarged by the percentage in
        // item_view_width_multiplier, so a 40 px icon with 50 gives 60 px. Setting both the
        // minimum and maximum width makes the label exactly that wide whatever its text.
        float iconSize = iconWidth + iconWidth * r.getInteger(R.integer.item_view_width_multiplier) / 100.0f;

        textView.setMaxWidth((int) iconSize);
        textView.setMinWidth((int) iconSize);
    }

    public final void hideSuffix() {
        suffixView.setVisibility(GONE);

        // New params replace the input's old ones and drop any earlier rules. The input then fills
        // the width to the right of the label.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, labelView.getId());
        inputView.setLayoutParams(params);
    }

    public ChoiceButton getButton() {
        return button;
    }

    public EditText getEditTextView() {
        return (EditText) getInputView();
    }

    public View getInputView() {
        return inputView;
    }

    public TextView getLabelView() {
        return labelView;
    }

    public void setButtonLabel(CharSequence label) {
        Resources r = getResources();
        float iconWidth = r.getDimension(R.dimen.item_icon_size);
        float iconSize = iconWidth + iconWidth * r.getInteger(R.integer.item_view_width_multiplier) / 100.0f;

        // The button takes the label's slot width plus a 4 dp right margin. The label collapses to
        // zero width and its text is cleared.
        RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) button.getLayoutParams();
        ll.width = (int) iconSize;
        ll.rightMargin = (int) UiHelper.dpToPx(4, getResources());
        button.setLayoutParams(ll);
        button.setText(label);

        ll = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
        ll.width = 0;
        ll.rightMargin = 0;

        iconView.setPadding(0, 0, 0, 0);
        labelView.setText("");
    }

    public void setButtonOnClickListener(OnClickListener la) {
        button.setOnClickListener(la);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The null checks allow calls before initViews has assigned the views. Only the input, the
        // label and the suffix are changed, not the button, the icon or this container's own flag.
        if (inputView != null) inputView.setEnabled(enabled);
        if (labelView != null) labelView.setEnabled(enabled);
        if (suffixView != null) suffixView.setEnabled(enabled);
    }

    public void setHint(String hint) {
        inputView.setHint(UiHelper.toSpanned(hint));
    }

    public void setIcon(int resourceId) {
        // The method does nothing if the layout has no icon view. Otherwise the icon is resized to
        // wrap the new drawable.
        if (iconView == null) return;

        iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), resourceId));

        RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
        ll.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        iconView.setLayoutParams(ll);
    }

    public void setInputBackgroundColor(int color) {
        // The background view is made visible here, so the first color set also reveals it.
        inputBackgroundView.setVisibility(View.VISIBLE);
        inputBackgroundView.setBackgroundColor(color);
    }

    public void setInputType(int type) {
        inputView.setInputType(type);
    }

    /**
     * This is the reverse of setButtonLabel. The button is collapsed and cleared, and the label
     * takes the slot width with a 3 dp right margin.
     */
    public void setLabel(CharSequence text) {
        if (button != null) {
            RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) button.getLayoutParams();
            ll.width = 0;
            button.setText("");
        }

        Resources r = getResources();
        float iconWidth = r.getDimension(R.dimen.item_icon_size);
        float iconSize = iconWidth + iconWidth * r.getInteger(R.integer.item_view_width_multiplier) / 100.0f;

        RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
        ll.width = (int) iconSize;
        ll.rightMargin = (int) UiHelper.dpToPx(3, getResources());
        labelView.setText(text);
    }

    public void setLabelOnClickListener(OnClickListener la) {
        // The label becomes clickable with a selector background, and the listener is also kept in
        // labelClickListener.
        labelClickListener = la;
        labelView.setClickable(true);
        labelView.setBackgroundResource(R.drawable.dialog_list_item_background_selector);
        labelView.setOnClickListener(la);
    }

    public void setMaxLength(int maxLength) {
        // Replaces any filters already on the input with this single length limit.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        inputView.setFilters(FilterArray);
    }

    public void setSuffix(String suffix) {
        suffixView.setText(suffix);
    }

    public void setWidth(int width) {
        // width is given in dp and converted to pixels.
        inputView.setWidth((int) UiHelper.dpToPx(width, getResources()));
    }

    public View rootView, inputBackgroundView;
    public TextView labelView, suffixView;
    public EditText inputView;
    public ChoiceButton button;
    public ImageView iconView;
    public View.OnClickListener labelClickListener;
}
