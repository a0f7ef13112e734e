/*
 * Dialog with two modes fixed by the constructor. Mode 0 lets the user pick a start and an end
 * date-time and passes both to a DateRangeListener on confirm. Mode 1 shows a food's name above a
 * list of foods and has no confirm action. The untyped fields startPicker, endPicker, range and
 * callback hold different objects in each mode and are cast at each use, so each must be read with
 * the cast for the mode that filled it. showDateRangeDialog builds, fills and shows a mode 0
 * dialog in one call.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.DateTimeInputFragment;

import java.util.ArrayList;
import java.util.List;

import app.prefs.TaggedHolder;
import app.insulin.PreferenceHelper;
import app.insulin.TimeRange;
import app.ui2.UiHelper;

public final class DateRangeDialog extends BaseDialog {
    // 0 = date range selection, 1 = food list
    public final int mode;
    /**
     * Holds a DateRangeListener in mode 0 and the TaggedHolder in mode 1.
     */
    public Object callback;
    public View startPicker;
    public Object endPicker;
    public Object range;

    public DateRangeDialog(Context context, int res, String title) {
        super(context, res, title);
        mode = 0;
    }

    /**
     * Food-list mode. The given list is copied into a new ArrayList before it reaches the adapter.
     * startPicker, endPicker and range here hold the themed root view, the FoodAdapter and the
     * title TextView, not pickers or a time range.
     */
    public DateRangeDialog(Context context, Food food, List list, TaggedHolder holder) {
        super(context, 2131492917, context.getString(2131886968));
        mode = 1;
        new ArrayList<>();
        callback = holder;
        ArrayList foods = new ArrayList<>(list);
        View view = this.view;
        startPicker = view.findViewById(2131296561);
        endPicker = new FoodAdapter(this, context, foods);
        range = (TextView) view.findViewById(2131296528);
        ((ListView) view.findViewById(2131296527)).setAdapter((FoodAdapter) endPicker);
        ((TextView) range).setText(food.name);
        UiHelper.applyTheme(startPicker, PreferenceHelper.isDarkModeEnabled());
    }

    /**
     * Mode 0 setup. A from or to of 0 means "no value" and leaves that picker cleared. The
     * TimeRange must be stored before the checks further down, because those checks read it back
     * from dialog.range.
     */
    public static void showDateRangeDialog(Context context, long from, long to, DateRangeListener listener) {
        DateRangeDialog dialog = new DateRangeDialog(context, R.layout.dialog_date_range, context.getString(R.string.dialog_time_range));
        dialog.range = null;
        dialog.callback = listener;
        dialog.range = new TimeRange(from, to);

        View view = dialog.view;
        ChoiceButton startBtn = view.findViewById(R.id.start);
        ChoiceButton endBtn = view.findViewById(R.id.end);
        Drawable imgUnlocked = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_look_forward_24dp);
        int color = androidx.core.content.ContextCompat.getColor(context, R.color.icon);
        // The same tinted drawable instance is set on both buttons, so the one tint covers both
        // icons.
        androidx.core.graphics.drawable.DrawableCompat.setTint(imgUnlocked, color);
        startBtn.setLeftImage(imgUnlocked);
        endBtn.setLeftImage(imgUnlocked);

        // Both pickers start at the current time
        long startTime = System.currentTimeMillis();

        // Initialize start picker
        dialog.startPicker = view.findViewById(R.id.selectStart);
        ((DateTimeInputFragment) dialog.startPicker).setFormat(PreferenceHelper.getDateFormat());
        ((DateTimeInputFragment) dialog.startPicker).setTime(startTime);
        ((DateTimeInputFragment) dialog.startPicker).setType(1);
        // Codes 0 and 1 go to the start and end buttons; codes 2 and 3 go to the two unselect
        // views.
        startBtn.setOnClickListener(new ViewClickListener(dialog, 0));

        // Initialize end picker
        dialog.endPicker = view.findViewById(R.id.selectEnd);
        ((DateTimeInputFragment) dialog.endPicker).setFormat(PreferenceHelper.getDateFormat());
        ((DateTimeInputFragment) dialog.endPicker).setTime(startTime);
        ((DateTimeInputFragment) dialog.endPicker).setType(1);
        endBtn.setOnClickListener(new ViewClickListener(dialog, 1));

        view.findViewById(R.id.unselect_start).setOnClickListener(new ViewClickListener(dialog, 2));
        view.findViewById(R.id.unselect_end).setOnClickListener(new ViewClickListener(dialog, 3));

        // Apply the given range, clearing pickers without a value
        if (((TimeRange) dialog.range).startMillis != 0) {
            ((DateTimeInputFragment) dialog.startPicker).setTime(((TimeRange) dialog.range).startMillis);
        } else {
            ((DateTimeInputFragment) dialog.startPicker).clearInputs();
        }

        if (((TimeRange) dialog.range).endMillis != 0) {
            ((DateTimeInputFragment) dialog.endPicker).setTime(((TimeRange) dialog.range).endMillis);
        } else {
            ((DateTimeInputFragment) dialog.endPicker).clearInputs();
        }

        dialog.show(false, false);
    }

    @Override
    public String getPositiveText() {
        // In food-list mode the positive-button text is null; every other mode keeps the base
        // text.
        switch (mode) {
            case 1:
                return null;
            default:
                return super.getPositiveText();
        }
    }

    @Override
    public void onPrepare() {
    }

    /**
     * Only mode 0 confirms: it reads both pickers' times, hands them to the listener and returns
     * true. The times are not ordered or checked here. Any other mode returns false without
     * calling back.
     */
    @Override
    public final boolean onConfirm() {
        long startFrom = 0;
        long endAt = 0;

        switch (mode) {
            case 0:
                startFrom = ((DateTimeInputFragment) startPicker).getTime();
                endAt = ((DateTimeInputFragment) endPicker).getTime();

                ((DateRangeListener) callback).onRangeSelected(startFrom, endAt);
                return true;
        }

        return false;
    }
}
