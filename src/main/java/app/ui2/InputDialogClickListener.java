/*
 * Confirm handler for a numeric input dialog: it schedules an activity refresh, calls the
 * callback's onCancel2, closes the dialog, then reports the parsed number with a display string.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import app.database.FoodUtils;

public final class InputDialogClickListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final ValueInputCallback callback;
    public final EditText input;
    public final boolean unitFormat;

    public InputDialogClickListener(Activity activity, ValueInputCallback callback, EditText input, boolean unitFormat) {
        this.activity = activity;
        this.callback = callback;
        this.input = input;
        this.unitFormat = unitFormat;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiHelper.postDelayedRefresh(activity);
        callback.onCancel2();
        dialog.dismiss();
        String text = input.getText().toString().trim();
        // Blank input counts as 0. With unitFormat, exactly 1 becomes an empty prefix and any
        // other value the number plus a space (2.5 gives "2.5 ") before applyFractions; otherwise
        // formatTrimmed with 1 builds the text.
        float value = text.isEmpty() ? 0.0f : AppUtils.parseLocalizedFloat(text);
        callback.onValueEntered(unitFormat
                        ? (FoodUtils.applyFractions(value == 1.0f ? "" : value + " "))
                        : AppUtils.formatTrimmed(value, 1),
                value);
    }
}
