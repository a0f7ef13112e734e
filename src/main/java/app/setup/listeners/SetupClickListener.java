/*
 * Handles clicks on the wizard's medication step. Code 0 edits hourly basal rates, which
 * SetupCallbackListener code 0 reloads on OK. Any other code opens an edit dialog for adding a
 * pill, and on confirmation SetupResultListener code 0 refreshes the pill list.
 */
package app.setup.listeners;

import app.billing.tasks.ActionDialogHandler;

import android.view.View;

import app.ui.HourlyInputDialog;

import com.garrotix.activities.setup.MedicationPage;

public final class SetupClickListener implements android.view.View.OnClickListener {
    public final MedicationPage fragment;
    public final int action;

    public SetupClickListener(MedicationPage fragment, int whichSet) {
        this.action = whichSet;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                HourlyInputDialog.show(
                        fragment.getActivity(),
                        "pref_basal_rates",
                        new SetupCallbackListener(0, this)
                );
                break;

            default:
                // The dialog's result returns to this listener's page through the target that
                // SetupResultListener casts back.
                ActionDialogHandler.showEditDialog(
                        fragment.getActivity(),
                        -1,
                        "pref_add_med_pill",
                        new SetupResultListener(this, 0)
                );
        }
    }
}
