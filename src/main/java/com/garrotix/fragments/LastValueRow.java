/*
 * A LinearLayout row that inflates a label and two value texts into itself, fills them from XML
 * attributes, and lets callers replace the label or both values later.
 */
package com.garrotix.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotix.R;


public class LastValueRow extends LinearLayout {
    public final TextView labelView;
    public final TextView firstValueView;
    public final TextView secondValueView;

    public LastValueRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LastValueRow, 0, 0);
        // With attachToRoot true the layout's views are added to this row and the row itself is
        // returned, so the lookups below search this row.
        View inflatedView = inflater.inflate(R.layout.last_value_row, this, true);

        String label = a.getString(0);
        // Attribute index 2 feeds the first value and index 1 the second; a missing attribute
        // gives null, which shows as empty text.
        String val1 = a.getString(2);
        String val2 = a.getString(1);

        labelView = inflatedView.findViewById(R.id.label);
        labelView.setText(label);

        firstValueView = inflatedView.findViewById(R.id.value1);
        firstValueView.setText(val1);

        secondValueView = inflatedView.findViewById(R.id.value2);
        secondValueView.setText(val2);

        a.recycle();
    }

    public void setLabel(CharSequence label) {
        labelView.setText(label);
    }

    public final void setValues(String val1, String val2) {
        firstValueView.setText(val1);
        secondValueView.setText(val2);
    }
}
