/*
 * Opens one of two single-choice lists on the medication step, picked by action code, and reports
 * the picked item through ItemSelectionListener code 26 or 27. Both lists take their entries from
 * string array resources, and the options array is kept on the instance.
 */
package app.setup.listeners;

import app.ui.ItemSelectionListener;

import app.ui2.UiHelper;

import android.view.View;

import com.garrotix.activities.setup.MedicationPage;

public final class SetupDialogClickListener implements View.OnClickListener {
    public final MedicationPage fragment;
    public final int action;
    public final String[] options;

    public SetupDialogClickListener(MedicationPage fragment, String[] options, int whichSet) {
        this.action = whichSet;
        this.fragment = fragment;
        this.options = options;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Code 0 anchors the list to the view that was clicked.
                UiHelper.showChoiceDialog(
                        fragment.getActivity(),
                        fragment.getString(2131887671),
                        view,
                        fragment.getResources().getStringArray(2130903098),
                        new ItemSelectionListener(this, 26)
                );
                break;

            default:
                // Any other code anchors the list to the page's medication2Choice view rather than
                // to the clicked view.
                UiHelper.showChoiceDialog(
                        fragment.getActivity(),
                        fragment.getString(2131887673),
                        fragment.medication2Choice,
                        fragment.getResources().getStringArray(2130903100),
                        new ItemSelectionListener(this, 27)
                );
        }
    }
}
