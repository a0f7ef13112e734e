/*
 * Serves two dialogs, chosen by mode. Mode 0 is built from a Serving; it edits the serving's text
 * and size and passes the updated object to a ServingListener. Mode 1 comes from the other
 * constructor, which sets only mode and leaves every view and the listener unassigned. In that
 * mode, onPrepare and onConfirm treat listener as a ManageDataDialogListener. They start a
 * Nightscout import from the two text fields and a duration picked from choice buttons. The Object
 * fields hold different types in each mode.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.prefs.PrefsHelper;
import app.insulin.PreferenceHelper;
import app.listeners.ActionRunnable;
import app.listeners.ManageDataDialogListener;
import app.listeners.NightscoutImportTask;
import app.prefs.TaggedHolder;
import app.ui2.AppUtils;
import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.comm.dto.food.Serving;
import com.garrotix.fragments.ChoiceButton;

public final class ServingEditor extends BaseDialog {
    public final int mode;
    public EditText servingEdit;
    public EditText servingSizeEdit;
    /**
     * Holds the Serving in mode 0. In mode 1 it is cast to a ChoiceButton and read as the
     * zero-duration choice.
     */
    public Object item;
    public View infoLink;
    public View thirtyMinChoice;
    /**
     * Holds the duration string array in mode 0. Mode 1 casts it to a ChoiceButton.
     */
    public Object fifteenMinChoice;
    public Object listener;

    public ServingEditor(Context context, int layoutId, String title) {
        super(context, layoutId, title);
        // Mode 1 enables the Nightscout behaviour in getPositiveText, onPrepare and onConfirm.
        mode = 1;
    }

    public ServingEditor(Context context, Serving serving, ServingListener listener) {
        super(context, R.layout.dialog_serving, context.getString(R.string.action_serving));
        mode = 0;
        this.listener = listener;
        item = serving;

        // Views
        this.thirtyMinChoice = this.view.findViewById(R.id.dialog_profile_choice_thirty_min);
        this.servingEdit = (EditText) this.view.findViewById(R.id.dialog_serving_edit);
        this.servingSizeEdit = (EditText) this.view.findViewById(R.id.dialog_serving_size_edit);
        this.infoLink = (TextView) this.view.findViewById(R.id.dialog_duration_info_link);
        this.fifteenMinChoice = context.getResources().getStringArray(R.array.profile_exercises_duration);

        // Default state
        this.servingEdit.setText(serving.serving);
        // The size is shown through formatTrimmed and parsed back with parseLocalizedFloat in
        // onConfirm.
        this.servingSizeEdit.setText(AppUtils.formatTrimmed(serving.serving_size, 1));

        ((TextView) this.infoLink).setOnClickListener(new ClickHandler(this, 1));

        UiHelper.applyTextScale(this.thirtyMinChoice, PreferenceHelper.getFontScale());
    }

    @Override
    public String getPositiveText() {
        // Mode 1 labels the positive button as a start action; mode 0 keeps the base label.
        if (this.mode != 0) {
            return this.context.getString(R.string.dialog_start);
        }

        return super.getPositiveText();
    }

    @Override
    public final void onPrepare() {
        if (this.mode != 0) {
            ManageDataDialogListener manageListener = (ManageDataDialogListener) this.listener;
            // When Nightscout is not enabled, the user-scoped use flag is committed as false
            // before the UI action runs.
            if (!PreferenceHelper.isNightscoutEnabled()) {
                TaggedHolder prefs = PrefsHelper.edit(manageListener.activity);
                prefs.putBooleanPref(PreferenceHelper.getUserScopedKey("PREF_USE_NIGHTSCOUT"), false);
                prefs.commitEdits();
            }

            // Posts the listener's action to the activity's UI thread.
            manageListener.activity.runOnUiThread(new ActionRunnable(manageListener, 6));
            return;
        }

        ((ServingListener) this.listener).getClass();
    }

    @Override
    public final boolean onConfirm() {
        if (this.mode != 0) {
            int duration;

            // The choices are tested in order 15, 30, then zero minutes. If none is activated, the
            // duration is 60.
            if (((ChoiceButton) this.fifteenMinChoice).isActivated()) {
                duration = 15;
            } else if (((ChoiceButton) this.thirtyMinChoice).isActivated()) {
                duration = 30;
            } else if (((ChoiceButton) this.item).isActivated()) {
                duration = 0;
            } else {
                duration = 60;
            }

            String serving = this.servingEdit.getText().toString();
            String milliseconds = this.servingSizeEdit.getText().toString();
            ManageDataDialogListener manageListener = (ManageDataDialogListener) this.listener;
            NightscoutImportTask task = new NightscoutImportTask(manageListener, serving, milliseconds, duration);
            ManageDataActivity activity = manageListener.activity;
            // The import runs as a progress task on the activity, titled Nightscout with the
            // loading message.
            UiHelper.showProgressTask(activity, task, "Nightscout", activity.getString(R.string.message_loading));
            return true;
        }

        // The Serving passed to the constructor is changed in place, and the same object is handed
        // back to the listener.
        Serving serving = (Serving) this.item;
        serving.serving = this.servingEdit.getText().toString();
        serving.serving_size = AppUtils.parseLocalizedFloat(this.servingSizeEdit.getText().toString());
        ((ServingListener) this.listener).onServingSelected(serving);
        return true;
    }
}
