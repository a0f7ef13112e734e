/*
 * Holds the child views of one options-list row so a recycled row is rebound without looking them
 * up again.
 */
package app.ui2;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

public final class ItemViewHolder {
    public View container;
    public TextView titleView;
    public CheckBox checkBox;
    public RadioButton radioButton;
}
