/*
 * Binds Reminder objects to list rows, showing a section header, an on/off icon, an enable switch,
 * the label, the time and either the selected weekdays or the date. The four icons are built once
 * in the constructor and picked by updateIcon from the repeating and enabled flags. getView reuses
 * recycled row views, inflating and styling only new ones. notifyDataSetChanged also runs
 * changeListener after the base refresh, so an outside listener hears of every data change.
 */
package app.diary.list;

import com.garrotix.R;

import app.ui.ClickDispatcher;

import app.ui2.UiHelper;

import app.listeners.ActionRunnable;

import app.insulin.PreferenceHelper;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ReminderAdapter extends ArrayAdapter<Reminder> {

    public ActionRunnable changeListener;
    public int selectedPosition = -1;

    public static ReminderAdapter instance;

    public final Drawable onIcon;
    public final Drawable onIconTinted;
    public final Drawable offIcon;
    public final Drawable offIconTinted;

    /**
     * Each tinted icon is a separate drawable that is mutated before its color filter is set, so
     * the tint does not spread to other drawables loaded from the same resource.
     */
    public ReminderAdapter(Context context) {
        super(context, R.layout.reminder_view_item);

        UiHelper.initScaledDrawables(context);

        onIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_notifications_49dp);

        onIconTinted = ContextCompat.getDrawable(getContext(), R.drawable.ic_notifications_49dp);
        onIconTinted.mutate();
        onIconTinted.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_primaryText),
                PorterDuff.Mode.SRC_ATOP);

        offIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_notifications_off_49dp);

        offIconTinted = ContextCompat.getDrawable(getContext(), R.drawable.ic_notifications_off_49dp);
        offIconTinted.mutate();
        offIconTinted.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_primaryText),
                PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Repeating reminders use the notification icon and one-shot ones the notifications-off icon;
     * the tinted variant marks an enabled reminder.
     */
    public final void updateIcon(ImageView icon, Reminder item) {
        if (item.repeating) {
            icon.setImageDrawable(item.enabled ? onIconTinted : onIcon);
        } else {
            icon.setImageDrawable(item.enabled ? offIconTinted : offIcon);
        }
        icon.postInvalidate();
    }

    @Override
    public final View getView(int position, View itemView, ViewGroup parent) {

        // Formats are rebuilt on each call, so a change to the time or date preference shows on
        // the next bind.
        DateFormat timeFormat = new SimpleDateFormat(PreferenceHelper.getTimeFormatPattern(getContext()));
        DateFormat dateFormat = new SimpleDateFormat(PreferenceHelper.getDateFormat());
        Reminder row = getItem(position);

        if (itemView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            itemView = vi.inflate(R.layout.reminder_view_item, null);

            // The adapter's context must be an Activity for this cast to succeed.
            UiHelper.setHorizontalPadding((Activity) getContext(), itemView);
            UiHelper.applyTextScale(itemView, PreferenceHelper.getFontScale());
        }

        if (row != null) {
            TextView txtHeader = itemView.findViewById(R.id.headerText);
            // A header appears on the first row and wherever the repeating flag differs from the
            // row above, so rows must be grouped by that flag to get one header per group.
            if (position == 0 || row.repeating != getItem(position - 1).repeating) {
                txtHeader.setVisibility(View.VISIBLE);
                txtHeader.setText(row.repeating ? R.string.scheduled : R.string.disabled);
            } else {
                txtHeader.setVisibility(View.GONE);
            }

            ImageView icon = itemView.findViewById(R.id.icon);
            TextView name = itemView.findViewById(R.id.name);

            updateIcon(icon, row);

            Switch toggle = itemView.findViewById(R.id.enabledSwitch);
            // The row is stored as the switch tag, and a new ClickDispatcher is attached on every
            // bind, because a recycled view may now show another reminder.
            toggle.setTag(row);
            toggle.setChecked(row.enabled);
            toggle.setOnClickListener(new ClickDispatcher(22, this, icon));

            name.setText(row.label);

            TextView time = itemView.findViewById(R.id.time);
            TextView date = itemView.findViewById(R.id.date);
            if (row.alertLate) {
                // With a late alert both times are shown, for example "08:00; 10:00".
                long endTime = row.time.getTime() + 7200000; // Two hours
                time.setText(timeFormat.format(row.time) + "; " + timeFormat.format(new Date(endTime)));
            } else {
                time.setText(timeFormat.format(row.time));
            }

            if (row.repeating) {
                StringBuilder weekdays = new StringBuilder();
                for (int i = 0; i < 7; i++) {
                    if (row.weekdays[i]) {
                        weekdays.append((weekdays.length() > 0) ? ", " : "");
                        // Calendar constants index shortWeekdays directly, so Monday-first index 0
                        // reads the Calendar.MONDAY entry.
                        weekdays.append(Reminder.shortWeekdays[Reminder.dayCalendarIds[i]]);
                    }
                }
                date.setText(weekdays.toString());
            } else {
                // One-shot reminders show their calendar date instead of weekdays.
                date.setText(dateFormat.format(row.time));
            }
        }

        return itemView;
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (changeListener != null) {
            changeListener.run();
        }
    }
}
