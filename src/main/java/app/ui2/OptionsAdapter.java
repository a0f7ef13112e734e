/*
 * List adapter with two modes, chosen by the constructor. Mode 0 binds an activity's ListEntry
 * rows itself, reusing recycled rows through an ItemViewHolder tag. Mode 1 lets ArrayAdapter build
 * multi-choice dialog rows, then marks the list view's checked positions from a boolean array.
 * owner and items hold different types in each mode, so they are cast only after checking mode.
 */
package app.ui2;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import android.widget.ListView;

import java.util.ArrayList;

import com.garrotix.activities.BaseActivity;
import androidx.core.content.ContextCompat;

public final class OptionsAdapter extends ArrayAdapter {

    // 0: list entries of an activity, 1: multi-choice dialog items
    public final int mode;
    public final Object owner;
    public final Object items;

    /**
     * Multi-choice mode: owner is the checked flags, items is the dialog's list view, and each
     * value is shown in android.R.id.text1 of the given layout.
     */
    public OptionsAdapter(boolean[] checkedItems, ContextThemeWrapper context, int layout, CharSequence[] values, ListView listView) {
        super(context, layout, android.R.id.text1, values);
        mode = 1;
        owner = checkedItems;
        items = listView;
    }

    /**
     * Entry mode: owner is the activity, used for inflating and resources, and items is the same
     * list that is passed to ArrayAdapter.
     */
    public OptionsAdapter(BaseActivity activity, ArrayList<ListEntry> data) {
        super(activity, 2131492960, data);
        mode = 0;
        owner = activity;
        items = data;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row;
        switch (mode) {
            case 0: {
                BaseActivity activity = (BaseActivity) owner;
                // A new row has its child views looked up once and stored as its tag; a recycled
                // row reuses that tag, so every row passed back here must come from this inflation
                // path.
                if (convertView == null) {
                    row = activity.getLayoutInflater().inflate(2131492960, null);
                    ItemViewHolder holder = new ItemViewHolder();
                    holder.container = row.findViewById(2131296752);
                    holder.titleView = (TextView) row.findViewById(2131296754);
                    holder.checkBox = (CheckBox) row.findViewById(2131296751);
                    holder.radioButton = (RadioButton) row.findViewById(2131296753);
                    row.setTag(holder);
                } else {
                    row = convertView;
                }
                ListEntry entry = (ListEntry) ((ArrayList) items).get(position);
                ItemViewHolder holder = (ItemViewHolder) row.getTag();
                int state = entry.state;
                int resId = entry.iconRes;
                String title = entry.title;
                // State 1 is a plain title row. Each branch sets the visibility of all three
                // views, because a recycled row may still show the other kind.
                if (state == 1) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(title);
                    holder.radioButton.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.GONE);
                    // An icon id of 0 clears any drawable left over from a recycled row.
                    if (resId != 0) {
                        if (entry.tinted) {
                            // Tints the drawable with a fixed color resource, then places it to
                            // the left of the title.
                            Drawable drawable = ContextCompat.getDrawable(activity, resId);
                            int color = ContextCompat.getColor(activity, 2131100567);
                            BitmapDrawable scaledIcon = UiHelper.scaledIcon;
                            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, color);
                            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        } else {
                            Drawable drawable = ContextCompat.getDrawable(activity, resId);
                            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        }
                    } else {
                        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                } else {
                    // Any other state hides the title and shows a checkbox, or a radio button when
                    // useRadio is set, checked only when state is 2.
                    holder.titleView.setVisibility(View.GONE);
                    if (entry.useRadio) {
                        holder.radioButton.setText(title);
                        holder.radioButton.setChecked(state == 2);
                        holder.radioButton.setVisibility(View.VISIBLE);
                        holder.checkBox.setVisibility(View.GONE);
                    } else {
                        holder.checkBox.setText(title);
                        holder.checkBox.setChecked(state == 2);
                        holder.radioButton.setVisibility(View.GONE);
                        holder.checkBox.setVisibility(View.VISIBLE);
                    }
                }
                return row;
            }
            default: {
                row = super.getView(position, convertView, parent);
                // Positions flagged in the dialog's checked-items array (kept in owner) are marked
                // checked after the row is built. A null array marks none, and the array must cover every position.
                boolean[] checks = (boolean[]) owner;
                if (checks != null && checks[position]) {
                    ((ListView) items).setItemChecked(position, true);
                }
                return row;
            }
        }
    }
}
