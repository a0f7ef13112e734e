/*
 * Opens the activity's confirm dialog with the stored name and email. mode 0 passes no extra text,
 * and any other mode passes a string resource. Both paths pass false as the last argument.
 */
package app.listeners;

import com.garrotix.activities.EditProfileActivity;

import api.ApiClient;

public final class EditProfileSaveRunnable implements Runnable {

    public final EditProfileActivity activity;
    public final ApiClient apiClient;
    public final String nameValue;
    public final String emailValue;
    public final int mode;

    public EditProfileSaveRunnable(EditProfileActivity activity, ApiClient apiClient, String nameValue, String emailValue, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.apiClient = apiClient;
        this.nameValue = nameValue;
        this.emailValue = emailValue;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final EditProfileActivity activity = this.activity;
                // The null text argument is the only difference from the default branch.
                activity.showConfirmDialog(activity, apiClient, nameValue, emailValue, null, false);
                break;
            }
            default: {
                final EditProfileActivity activity = this.activity;
                final String text = activity.getString(2131887843);
                activity.showConfirmDialog(activity, apiClient, nameValue, emailValue, text, false);
                break;
            }
        }
    }
}
