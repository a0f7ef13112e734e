/*
 * Acts as both a dialog callback and a progress task for saving a profile. Pressing OK starts a
 * progress task through a CallbackDispatcher with code 12. start() calls
 * EditProfileActivity.registerUser with the four stored values and opens the next screen only on
 * success.
 */
package app.listeners;

import com.garrotix.activities.EditProfileActivity;

import api.ApiClient;
import app.callback.CallbackDispatcher;
import app.ui2.DialogCallback;
import app.ui2.PlaybackListener;
import app.ui2.UiHelper;

public final class EditProfileDialogCallback implements DialogCallback, PlaybackListener {

    public final EditProfileActivity activity;
    public final ApiClient apiClient;
    public final String nameValue;
    public final String emailValue;
    public final String phoneValue;
    public final String addressValue;

    public EditProfileDialogCallback(EditProfileActivity activity, ApiClient apiClient, String nameValue, String emailValue, String phoneValue, String addressValue) {
        this.activity = activity;
        this.apiClient = apiClient;
        this.nameValue = nameValue;
        this.emailValue = emailValue;
        this.phoneValue = phoneValue;
        this.addressValue = addressValue;
    }

    @Override
    public final void end() {}

    /**
     * Cancel and neutral send nothing, so the stored values are dropped.
     */
    @Override
    public final void onCancel() {}

    @Override
    public final void onNeutral() {}

    @Override
    public final void onOK() {
        final CallbackDispatcher dispatcher = new CallbackDispatcher(this, 12);
        UiHelper.showProgressTask(this.activity, dispatcher, activity.getString(2131887825), activity.getString(2131887834));
    }

    @Override
    public final void start() {
        // openNextScreen runs only when registerUser returns true.
        if (EditProfileActivity.registerUser(this.activity, this.apiClient, this.nameValue, this.emailValue, this.phoneValue, this.addressValue)) {
            EditProfileActivity.openNextScreen(this.activity);
        }
    }
}
