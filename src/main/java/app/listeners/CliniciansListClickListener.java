/*
 * Handles a click on the clinicians list screen: mode 0 closes the screen, and any other mode
 * opens the add-clinician screen.
 */
package app.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garrotix.activities.ClinicianAddActivity;
import com.garrotix.activities.CliniciansListActivity;

public final class CliniciansListClickListener implements View.OnClickListener {
    public final int mode;

    public final CliniciansListActivity activity;

    public CliniciansListClickListener(final CliniciansListActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                activity.finish();
                break;
            default:
                final Context context = activity;
                final Intent i = new Intent(context, ClinicianAddActivity.class);
                // Started as a plain activity with no result requested, so this screen stays
                // beneath it.
                context.startActivity(i);
                break;
        }
    }
}
