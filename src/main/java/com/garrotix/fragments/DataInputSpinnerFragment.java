/*
 * Inflates a row holding a label, a ChoiceButton dropdown and a suffix text, and supplies that
 * dropdown to the base class as the row's input view. initViews fills the view fields and fixes
 * the label to one width, so the other members rely on it having run first. setEnabled and
 * setValidEntries pass state straight on to the dropdown.
 */
package com.garrotix.fragments;

import app.ui2.UiHelper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garrotix.R;

public class DataInputSpinnerFragment extends DataInputFragment {

    public ChoiceButton spinner;

    public DataInputSpinnerFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void initViews() {
        this.rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_data_input_spinner, this, true);

        spinner = rootView.findViewById(R.id.data_input_dropdown);
        labelView = rootView.findViewById(R.id.data_input_label);
        suffixView = (TextView) rootView.findViewById(R.id.data_input_suffix);
        // The suffix starts empty so no unit text appears beside the dropdown until a caller sets
        // one.
        suffixView.setText("");

        Resources res = getResources();
        BitmapDrawable bitmapDrawable = UiHelper.scaledIcon;
        float labelSize = res.getDimension(R.dimen.normal_text_size);
        // Label width: base size enlarged by a configured percentage
        int labelWidth = (int) (res.getInteger(R.integer.label_width_percent) * labelSize / 100.0F + labelSize);
        // Min and max are set to the same value, so the label is exactly this wide whatever its
        // text; e.g. a 20 px text size and a percentage of 50 give 50 * 20 / 100 + 20 = 30 px.
        labelView.setMaxWidth(labelWidth);
        labelView.setMinWidth(labelWidth);
    }

    @Override
    public View getInputView() {
        return spinner;
    }

    public ChoiceButton getSpinnerView() {
        // Returns the same object as getInputView, cast back to ChoiceButton; an override of
        // getInputView that returned another view type would make this cast fail.
        return (ChoiceButton) getInputView();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // spinner is only assigned in initViews, so before that only the base class state changes.
        if (this.spinner != null)
            this.spinner.setEnabled(enabled);
    }

    public void setValidEntries(String[] entries) {
        // Replaces the choices the dropdown offers; needs initViews to have run, since spinner is
        // null before then.
        spinner.setSelectionList(entries);
    }
}
