/*
 * Runnable for the profile screen. Mode 0 dismisses and clears the progress dialog, and any other
 * mode refreshes the profile.
 */
package app.listeners;

import com.garrotix.activities.ProfileActivity;

public final class ProfileDismissRunnable implements Runnable {
    public final int mode;

    public final ProfileActivity activity;

    public ProfileDismissRunnable(final ProfileActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ProfileActivity activity = this.activity;
                // Needs progressDialog to be non-null. Setting it to null afterwards records that
                // no dialog is showing.
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
                break;
            default:
                this.activity.refreshProfile();
                break;
        }
    }
}
