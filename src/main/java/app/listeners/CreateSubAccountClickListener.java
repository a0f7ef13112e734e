/*
 * Handles a click on the sub-account form. Mode 0 builds a ServerUser from the form's fields,
 * checks them in order and, if they pass, runs an ActionHandler as a progress task. Any other mode
 * closes the screen.
 */
package app.listeners;

import android.view.View;

import app.core.support.ActionHandler;
import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.activities.CreateSubAccountActivity;
import com.garrotix.comm.dto.ServerUser;

public final class CreateSubAccountClickListener implements View.OnClickListener {
    public final int mode;

    public final CreateSubAccountActivity activity;

    public CreateSubAccountClickListener(final CreateSubAccountActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final CreateSubAccountActivity activity = this.activity;

        switch (mode) {
            case 0:
                final ServerUser user = new ServerUser();
                user.user_id = activity.subUserId;
                user.username = activity.usernameEditText.getText().toString();
                user.firstname = activity.firstNameEditText.getText().toString();
                user.lastname = activity.lastNameEditText.getText().toString();
                // The password comes from the field named emailEditText, and its repeat comes from
                // phoneEditText.
                user.password = activity.emailEditText.getText().toString();
                // A blank or whitespace-only password becomes null, so the check below reports it
                // as missing.
                if (user.password.trim().isEmpty()) {
                    user.password = null;
                }

                final String repeatPassword = activity.phoneEditText.getText().toString();

                // The checks run in order, and the first one that fails shows its dialog and ends
                // the click. Only a form that passes all three reaches the progress task.
                if ((user.username == null || user.username.isEmpty())) {
                    UiHelper.showTitledDialog(activity, activity.getString(R.string.invalid_form_title),
                            activity.getString(R.string.required_field_subaccount_email));
                    break;
                }

                if ((user.password == null || user.password.isEmpty())) {
                    UiHelper.showTitledDialog(activity, activity.getString(R.string.invalid_form_title),
                            activity.getString(R.string.required_field_password));
                    break;
                }

                // The password is compared untrimmed with the repeat, so " abc" and "abc" do not
                // match.
                if (user.password != null && !user.password.equals(repeatPassword)) {
                    UiHelper.showTitledDialog(activity, activity.getString(R.string.invalid_form_title),
                            activity.getString(R.string.error_password_mismatch));
                    break;
                }

                // Mode 13 with the built user lets ActionHandler carry out the creation while the
                // progress dialog is shown.
                UiHelper.showProgressTask(activity, new ActionHandler(activity, user, 13), activity.getString(R.string.progress_title),
                        activity.getString(R.string.settings_creating_subaccount_wait));
                break;
            default:
                activity.finish();
                break;
        }
    }
}
