package app.handlers;

import api.ApiClient;

import com.garrotix.activities.EditProfileActivity;

/**
 * The registration data of EditProfileActivity's confirm dialog, kept for the verification step
 * that follows it (ActionDialogHandler kind 6). useAlternateCode sends the entered code as the
 * captcha instead of the one-time code.
 */
public final class CancelHandler {
    public final EditProfileActivity activity;
    public final ApiClient apiClient;
    public final String userName;
    public final String password;
    public final boolean useAlternateCode;

    public CancelHandler(EditProfileActivity activity, ApiClient apiClient, String userName, String password, boolean useAlternateCode) {
        this.activity = activity;
        this.apiClient = apiClient;
        this.userName = userName;
        this.password = password;
        this.useAlternateCode = useAlternateCode;
    }
}
