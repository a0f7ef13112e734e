package app.profile;

import android.app.Activity;

import java.net.URLEncoder;

import api.ApiClient;
import app.ui2.PlaybackListener;
import com.garrotix.activities.EditProfileActivity;

/**
 * The neutral button of the profile code dialog, run behind a progress dialog. For a new account,
 * or when the user name already exists, it logs in with the entered user name and password and
 * then moves on; otherwise it sends a password reset email for the user name.
 */
public final class EditProfileTask implements PlaybackListener {
    public EditProfileActivity activity;
    public ApiClient apiClient;
    public String nameValue;
    public String emailValue;
    public boolean useEmail;
    public Activity context;
    public boolean loggedIn;

    @Override
    public void start() {
        if (activity.isNewUser() || !useEmail) {
            loggedIn = EditProfileActivity.registerUser(activity, apiClient, nameValue, emailValue, null, null);
            return;
        }
        try {
            apiClient.getJson(String.format("/user/profile/send_password_reset_email?email=%1$s",
                    URLEncoder.encode(nameValue, "UTF-8"))).toString();
        } catch (Exception e) {
            ApiClient.handleError(e, context);
        }
    }

    @Override
    public void end() {
        if (loggedIn) {
            EditProfileActivity.openNextScreen(activity);
        }
    }
}
