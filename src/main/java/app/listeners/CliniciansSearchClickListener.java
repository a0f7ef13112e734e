/*
 * Handles a click on the clinician search screen: mode 0 reloads the clinician list, and any other
 * mode closes the screen.
 */
package app.listeners;

import android.view.View;

import com.garrotix.activities.CliniciansSearchActivity;

public final class CliniciansSearchClickListener implements View.OnClickListener {
    public final int mode;

    public final CliniciansSearchActivity activity;

    public CliniciansSearchClickListener(final CliniciansSearchActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final CliniciansSearchActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.loadClinicians();
                break;
            default:
                activity.finish();
                break;
        }
    }
}
