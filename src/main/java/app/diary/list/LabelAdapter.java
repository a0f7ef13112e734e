/*
 * Spinner adapter over a fixed label array: getView draws the closed spinner's label and
 * getDropDownView each open list row, each inflating its own layout only when no view is recycled.
 * Both set the text colour, an optional fixed text size and, when applyTypeface is on, the app's
 * font scale.
 */
package app.diary.list;

import com.garrotix.R;

import app.insulin.PreferenceHelper;

import app.ui2.UiHelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class LabelAdapter extends ArrayAdapter {
    /**
     * Always true here, so each view takes viewColor or dropDownColor rather than the fixed
     * fallback colour.
     */
    public final boolean customColor;
    public boolean applyTypeface;
    /**
     * -1 means no override, and any other value is passed to setTextSize.
     */
    public float textSize;
    public final int viewColor;
    public final int dropDownColor;
    public final String[] labels;
    public final View anchorView;

    public LabelAdapter(Context context, View anchorView, int viewColor, int dropDownColor, String[] labels) {
        super(context, android.R.layout.simple_spinner_item, labels);
        customColor = true;
        applyTypeface = true;
        textSize = -1f;
        this.viewColor = viewColor;
        this.dropDownColor = dropDownColor;
        this.labels = labels;
        this.anchorView = anchorView;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(2131493134, parent, false);
        }

        String value = labels[position];
        // A null label is skipped, and the view comes back without colour or text set.
        if (value != null) {
            TextView textView = view.findViewById(R.id.label_text);
            int color = customColor ? dropDownColor : -578254712;
            textView.setTextColor(color);

            float fontScale = textSize;
            if (fontScale != -1f) {
                textView.setTextSize(fontScale);
            }

            textView.setText(value);
            if (applyTypeface) {
                UiHelper.applyTextScale(textView, PreferenceHelper.getFontScale());
            }
        }

        return view;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(2131493135, parent, false);
        }

        String value = labels[position];
        if (value != null) {
            TextView textView = view.findViewById(R.id.label_text);
            int color = customColor ? viewColor : -578254712;
            textView.setTextColor(color);
            // Re-applies the current typeface with style 0, Typeface.NORMAL.
            textView.setTypeface(textView.getTypeface(), 0);
            // A leading space is added only to the closed label, not to drop-down rows.
            textView.setText(" ".concat(value));

            float fontScale = textSize;
            if (fontScale != -1f) {
                textView.setTextSize(fontScale);
            }

            if (applyTypeface) {
                UiHelper.applyTextScale(textView, PreferenceHelper.getFontScale());
            }
        }

        return view;
    }
}
