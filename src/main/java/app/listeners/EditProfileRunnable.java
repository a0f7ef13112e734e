/*
 * Runs one of two profile-registration steps chosen by mode, carrying the same six values into an
 * EditProfileDialogCallback. Mode 0 shows a confirmation alert with that callback, whose OK starts
 * the registration progress task. Any other mode skips the alert and starts the progress task with
 * the callback as the task.
 */
package app.listeners;

import com.garrotix.activities.EditProfileActivity;

import api.ApiClient;
import app.ui2.UiHelper;

public final class EditProfileRunnable implements Runnable {

    public final EditProfileActivity activity;
    public final ApiClient apiClient;
    public final String nameValue;
    public final String emailValue;
    public final String phoneValue;
    public final String addressValue;
    public final int mode;

    public EditProfileRunnable(EditProfileActivity activity, ApiClient apiClient, String nameValue, String emailValue, String phoneValue, String addressValue, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.apiClient = apiClient;
        this.nameValue = nameValue;
        this.emailValue = emailValue;
        this.phoneValue = phoneValue;
        this.addressValue = addressValue;
    }

    private void showOverwriteDialog(EditProfileActivity activity, ApiClient apiClient, String nameValue, String emailValue, String phoneValue, String addressValue) {
        final EditProfileDialogCallback dialogCallback = new EditProfileDialogCallback(activity, apiClient, nameValue, emailValue, phoneValue, addressValue);
        // The message string is formatted with nameValue, and the alert gets two button labels and
        // false as its last argument.
        UiHelper.showAlertDialog(activity, dialogCallback, activity.getString(2131888119), activity.getString(2131887447, nameValue), activity.getString(2131887183), activity.getString(2131886404), false);
    }

    private void startRegistration(EditProfileActivity activity, ApiClient apiClient, String nameValue, String emailValue, String phoneValue, String addressValue) {
        final EditProfileDialogCallback dialogCallback = new EditProfileDialogCallback(activity, apiClient, nameValue, emailValue, phoneValue, addressValue);
        // The callback is the task itself, so its start() performs the registration.
        UiHelper.showProgressTask(activity, dialogCallback, activity.getString(2131887825), activity.getString(2131887834));
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                showOverwriteDialog(activity, apiClient, nameValue, emailValue, phoneValue, addressValue);
                break;
            }
            default: {
                startRegistration(activity, apiClient, nameValue, emailValue, phoneValue, addressValue);
                break;
            }
        }
    }
}
