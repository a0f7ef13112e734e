/*
 * Handles the result of a profile input dialog. Cancel finishes the activity. A non-null input
 * either submits a registration (new user) or runs an ActionDialogHandler progress task (existing
 * user). A null input runs an EditProfileTask that carries the stored name, email and flag.
 */
package app.listeners;

import android.app.Activity;

import com.garrotix.activities.EditProfileActivity;

import api.ApiClient;
import app.billing.tasks.ActionDialogHandler;
import app.handlers.CancelHandler;
import app.profile.EditProfileTask;
import app.ui2.InputDialogCallback;
import app.ui2.UiHelper;

public final class EditProfileOkListener implements InputDialogCallback {

    public final EditProfileActivity activity;
    public final ApiClient apiClient;
    public final String nameValue;
    public final String emailValue;
    /**
     * Decides which argument the dialog input fills in submitRegistration.
     */
    public final boolean useEmail;
    public final Activity context;
    public final CancelHandler cancelHandler;

    public EditProfileOkListener(EditProfileActivity activity, ApiClient apiClient, String nameValue, String emailValue, boolean useEmail, Activity context, CancelHandler cancelHandler) {
        this.activity = activity;
        this.apiClient = apiClient;
        this.nameValue = nameValue;
        this.emailValue = emailValue;
        this.useEmail = useEmail;
        this.context = context;
        this.cancelHandler = cancelHandler;
    }

    @Override
    public final void onCancel() {
        this.activity.finish();
    }

    @Override
    public final void onOK(String input) {
        final Activity context = this.context;

        if (input != null) {
            final EditProfileActivity activity = this.activity;
            if (activity.isNewUser()) {
                // Example: with useEmail true and input "x", email is null and phone is "x"; with
                // useEmail false, email is "x" and phone is null.
                final String email = useEmail ? null : input;
                final String phone = useEmail ? input : null;
                EditProfileActivity.submitRegistration(activity, apiClient, nameValue, emailValue, email, phone);
            } else {
                final CancelHandler cancelHandler = this.cancelHandler;
                final String name = this.nameValue;

                // For an existing user the input, name and cancelHandler go to an
                // ActionDialogHandler with code 6.
                final ActionDialogHandler handler = new ActionDialogHandler(context, input, name, cancelHandler, 6);
                UiHelper.showProgressTask(context, handler, context.getString(2131887825), context.getString(2131887831));
            }
        } else {
            final EditProfileActivity activity = this.activity;
            // Throws NullPointerException here if activity is null, before any task is built.
            activity.getClass();

            // The null-input path builds a new ApiClient for context rather than reusing the
            // stored apiClient.
            final ApiClient apiClient = new ApiClient(context);
            final String nameValue = this.nameValue;
            final String emailValue = this.emailValue;
            final boolean useEmail = this.useEmail;

            EditProfileTask task = new EditProfileTask();
            task.activity = activity;
            task.useEmail = useEmail;
            task.apiClient = apiClient;
            task.nameValue = nameValue;
            task.context = context;
            task.emailValue = emailValue;

            UiHelper.showProgressTask(context, task, context.getString(2131887825), context.getString(2131887831));
        }
    }
}
