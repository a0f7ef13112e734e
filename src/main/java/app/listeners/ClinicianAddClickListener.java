/*
 * Handles clicks on a ClinicianAddActivity, with one action per instance: 0 closes the screen, 1
 * runs a DeferredAction under a progress dialog, and any other value opens the clinician search
 * screen.
 */
package app.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garrotix.activities.ClinicianAddActivity;
import com.garrotix.activities.CliniciansSearchActivity;

import app.actions.DeferredAction;
import app.ui2.UiHelper;

public final class ClinicianAddClickListener implements View.OnClickListener {
    public final int action;
    public final ClinicianAddActivity activity;

    public ClinicianAddClickListener(ClinicianAddActivity clinicianAddActivity, int action) {
        this.action = action;
        this.activity = clinicianAddActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.finish();
                return;
            case 1:
                ClinicianAddActivity clinicianAddActivity = this.activity;
                // DeferredAction code 4 gets the activity and false; the two string resources are
                // passed to the progress task as its texts.
                UiHelper.showProgressTask(clinicianAddActivity, new DeferredAction(4, clinicianAddActivity, false), clinicianAddActivity.getString(2131887825), clinicianAddActivity.getString(2131887831));
                return;
            default:
                Context context = this.activity;
                context.startActivity(new Intent(context, CliniciansSearchActivity.class));
                return;
        }
    }
}
