/*
 * Resends a verification email and drives the dialogs around it. start posts an empty body to the
 * resend endpoint and passes any exception to the callback when one was given. end then shows the
 * main activity's confirm dialog for the same username and callback. onOK picks the next progress
 * task from the dialog's input.
 */
package app.listeners;

import android.app.Activity;

import com.garrotix.activities.MainActivity;

import app.billing.tasks.ActionDialogHandler;
import app.billing.tasks.MultiPurposeHolder;
import app.ui2.InputDialogCallback;
import app.ui2.PlaybackListener;
import app.ui2.UiHelper;
import api.ApiClient;

import java.net.URLEncoder;

public final class EmailVerificationResender implements InputDialogCallback, PlaybackListener {


    public final String username;
    public final Activity activity;
    public final MultiPurposeHolder callback;
    public final MainActivity mainActivity;

    /**
     * Sets the same fields as the other constructor; only the parameter order differs.
     */
    public EmailVerificationResender(MainActivity mainActivity, Activity activity, MultiPurposeHolder callback, String str) {
        this.mainActivity = mainActivity;
        this.activity = activity;
        this.callback = callback;
        this.username = str;
    }

    public EmailVerificationResender(MainActivity mainActivity, Activity activity, String username, MultiPurposeHolder callback) {
        this.mainActivity = mainActivity;
        this.activity = activity;
        this.username = username;
        this.callback = callback;
    }

    @Override
    public void end() {
        this.mainActivity.showConfirmDialog(activity, username, null, callback);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onOK(String str) {
        // Non-null input starts an ActionDialogHandler carrying that input, the username and the
        // callback; null input reruns this resend as a new task with the same arguments.
        if (str != null) {
            UiHelper.showProgressTask(this.activity, new ActionDialogHandler(this.activity, str, this.username, this.callback, 8), this.activity.getString(2131887825), this.activity.getString(2131887831));
        } else {
            UiHelper.showProgressTask(this.activity, new EmailVerificationResender(this.mainActivity, this.activity, this.callback, this.username), this.activity.getString(2131887825), this.activity.getString(2131887831));
        }
    }

    @Override
    public void start() {
        ApiClient apiClient = new ApiClient(this.activity);
        try {
            // The query value is the ApiClient's username, URL-encoded as UTF-8.
            apiClient.postBytes(String.format("/user/profile/resend_verification_email?username=%1$s", new Object[]{URLEncoder.encode(apiClient.username, "UTF-8")}), new byte[0]);
        } catch (Exception e) {
            if (this.callback != null) {
                this.callback.onFailure(e);
            }
        }
    }
}
