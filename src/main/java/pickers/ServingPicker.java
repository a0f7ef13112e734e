package pickers;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import app.ui2.AppUtils;
import app.ui2.BackKeyListener;
import app.ui2.DialogClickHandler;
import app.ui2.InputDialogClickListener;
import app.ui2.UiHelper;
import app.ui2.ValueInputCallback;

import com.garrotix.R;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.Serving;

/**
 * Asks how many of a food's serving to add. The entered amount goes to the callback's
 * onValueEntered; cancelling, by button or Back, calls its onCancel2.
 */
public final class ServingPicker {

    private ServingPicker() {
    }

    /**
     * A quantity of 0 or less leaves the field empty. suggestBolus does not change the dialog.
     */
    public static AlertDialog show(Activity activity, float quantity, Food food, Serving serving,
                                   boolean suggestBolus, ValueInputCallback callback) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (quantity > 0.0F) {
            input.setText(AppUtils.formatTrimmed(quantity, 1));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppAlertDialog);
        builder.setTitle(food.name);
        if (serving != null) {
            builder.setMessage(serving.serving);
        }
        builder.setView(input);
        builder.setPositiveButton(activity.getString(R.string.label_ok),
                new InputDialogClickListener(activity, callback, input, false));
        builder.setNegativeButton(activity.getString(R.string.button_cancel),
                new DialogClickHandler(0, activity, callback));
        builder.setOnKeyListener(new BackKeyListener(callback));
        AlertDialog dialog = builder.show();
        UiHelper.tintDialog(dialog);
        return dialog;
    }
}
