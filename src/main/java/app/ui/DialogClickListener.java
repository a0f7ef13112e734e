/*
 * Handles clicks in a MedicationEditor, with kind choosing the action. Kind 0 shows a
 * single-choice action dialog, and its picks go to an ActionClickListener bound to the same
 * editor. Any other kind clears the medication and refills the name, dose and quantity inputs from
 * it. It then saves the editor's serialized medication through the handler held in the editor's
 * listener, dismisses that handler's dialog and reports OK to the callback.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import app.billing.tasks.ActionDialogHandler;
import app.core.support.ActionHandler;
import app.fendaria.ActionClickListener;
import app.ui2.DialogCallback;

import com.garrotix.R;

public final class DialogClickListener implements View.OnClickListener {

    public final int kind;
    public final MedicationEditor owner;

    public DialogClickListener(MedicationEditor fragment, int kind) {
        this.kind = kind;
        this.owner = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.fragment);
                builder.setTitle(this.owner.fragment.getString(R.string.action_text));
                builder.setNegativeButton(this.owner.fragment.getString(R.string.answer_cancel), new DialogButtonListener2(1));
                // Item 0 is preselected, and a tap on an item is handled by ActionClickListener
                // kind 1; the negative button only cancels.
                builder.setSingleChoiceItems(R.array.dialog_action_options, 0, new ActionClickListener(this.owner, 1));
                builder.show();
                break;
            default:
                this.owner.medication.clear();
                this.owner.nameInput.setText(this.owner.medication.name);
                this.owner.doseInput.setText("" + this.owner.medication.dose);
                this.owner.quantityInput.setText(this.owner.medication.formatQuantity());
                ActionHandler listener = this.owner.listener;
                // The listener's first slot holds the preference key and its second the callback.
                // Its third slot holds the dialog handler, whose extra is the preferences, host
                // the editor to serialize and holder the dialog.
                ActionDialogHandler actionDialogHandler = (ActionDialogHandler)listener.third;
                SharedPreferences.Editor storedData = ((SharedPreferences)actionDialogHandler.extra).edit();
                String serializedData = ((MedicationEditor)actionDialogHandler.host).toMedicationString();
                storedData.putString((String)listener.first, serializedData);
                // apply() updates the preferences in memory at once and writes them to disk in the
                // background, so onOK below can run before the data is on disk.
                storedData.apply();
                ((AlertDialog)actionDialogHandler.holder).dismiss();
                ((DialogCallback)listener.second).onOK();
        }
    }
}
