/*
 * Handles a click on the profile screen. Mode 0 shows the delete-account warning with a
 * ProfileCallback in mode 2 as its handler, and any other mode asks the activity to confirm
 * closing the account.
 */
package app.listeners;

import android.view.View;

import com.garrotix.R;
import com.garrotix.activities.ProfileActivity;
import app.ui2.UiHelper;

public final class ProfileClickListener implements View.OnClickListener {
    public final int mode;

    public final ProfileActivity activity;

    public ProfileClickListener(final ProfileActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final ProfileActivity activity = this.activity;
        switch (mode) {
            case 0:
                // ProfileCallback supplies the dialog's handlers; its no-argument onOK logs out
                // and returns to the setup wizard.
                final ProfileCallback listener = new ProfileCallback(activity, 2);
                UiHelper.showWarningDialog(activity, listener, activity.getString(R.string.delete_account_confirm_title),
                        activity.getString(R.string.delete_account_confirm_body));
                break;
            default:
                activity.confirmCloseAccount();
                break;
        }
    }
}
