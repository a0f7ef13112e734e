/*
 * Handles clicks on the wizard's therapy step. Codes 0 to 2 belong to the none, pump and injection
 * buttons, and each refreshes the panels, then checks whether its own button is activated. Any
 * other code opens a choice list anchored to the clicked view and reports through
 * ItemSelectionListener code 29.
 */
package app.setup.listeners;

import android.view.View;

import app.ui.ItemSelectionListener;

import app.ui2.UiHelper;

import com.garrotix.activities.setup.TherapyFragment;

public final class SetupSectionClickListener implements View.OnClickListener {
    public final TherapyFragment section;
    public final int action;

    public SetupSectionClickListener(TherapyFragment section, int which) {
        this.action = which;
        this.section = section;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // refreshPanels runs before isActivated is read, so the check sees the button
                // state after the refresh.
                section.refreshPanels();
                if (section.noTherapyButton.isActivated()) {
                    // only dereferences the hosting activity
                    section.activity.getClass();
                }
                break;

            case 1:
                section.refreshPanels();
                if (section.pumpTherapyButton.isActivated()) {
                    section.activity.getClass();
                }
                break;

            case 2:
                section.refreshPanels();
                if (section.injectionTherapyButton.isActivated()) {
                    section.activity.getClass();
                }
                break;

            default:
                UiHelper.showChoiceDialog(
                        section.getContext(),
                        section.getString(2131887682),
                        view,
                        section.getResources().getStringArray(2130903104),
                        new ItemSelectionListener(this, 29)
                );
        }
    }
}
