/*
 * Handles clicks in the basal dialog in one of two modes fixed at construction. Mode 0 is attached
 * to the duration button and opens a list of durations, whose pick is handled by an
 * ItemSelectionListener. Any other mode is attached to the suspend, profile and temp buttons. It
 * turns the clicked button into a profile index and temp/suspend flags and hands them to
 * BasalDialog.restoreChoices, which redraws the selection.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;

public final class BasalClickListener implements View.OnClickListener {
    public final int mode;
    public final BasalDialog dialog;

    public BasalClickListener(BasalDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        if (this.mode != 0) {
            int percentChecked = 0;
            if (dialog.percentRadio.isChecked()) {
                percentChecked = 1;
            }

            // Converts the radio state to restoreChoices' type code. With percent checked, 1 ^ 1 =
            // 0 selects the percent radio. Otherwise 0 ^ 1 = 1 selects the rate radio. So the
            // current temp type is kept through the redraw.
            int tempType = percentChecked ^ 1;

            int profile = 1;
            boolean isSuspended = false;
            boolean hasTemp = false;
            if (view == dialog.suspendChoice) {
                isSuspended = true;
                // The profile value does not matter here, because restoreChoices ignores it when
                // isSuspended is true.
                profile = 0;
            } else if (view == dialog.profileOneChoice) {
                profile = 0;
            } else if (view == dialog.profileTwoChoice) {
                profile = 1;
            } else if (view == dialog.profileThreeChoice) {
                profile = 2;
            } else {
                if (view == dialog.tempChoice) {
                    profile = 0;
                    hasTemp = true;
                } else {
                    // A view that matches no button falls back to profile 0 with no temp, which
                    // restoreChoices shows as the first profile checked.
                    profile = 0;
                }
            }

            dialog.restoreChoices(profile, tempType, hasTemp, isSuspended);
            return;
        }

        BasalDialog owner = dialog;
        Context context = owner.context;
        UiHelper.showChoiceDialog(context, context.getString(R.string.label_duration), owner.durationChoice, owner.context.getResources().getStringArray(R.array.duration), new ItemSelectionListener(this, 1/* mode */));
    }
}
