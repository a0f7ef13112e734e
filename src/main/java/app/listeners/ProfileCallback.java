/*
 * Callback for the profile screen that takes results from a purchase flow, an input dialog, a
 * confirm dialog and a profile check. Work that must touch views is posted with runOnUiThread as a
 * UiRunnable or ActionRunnable. Errors show a toast and reset the view. Confirming logs out and
 * restarts the setup wizard. Typing DELETE into the input dialog starts account deletion under a
 * progress dialog, and any other text asks for confirmation again.
 */
package app.listeners;

import android.content.Intent;
import android.util.Log;

import api.ApiClient;
import api.CheckUserProfileListener;
import api.DiarySync;
import app.dispatch.UiRunnable;
import app.ui2.DialogCallback;
import app.ui2.InputDialogCallback;
import app.ui2.PurchaseListener;
import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.activities.ProfileActivity;
import com.garrotix.activities.setup.SetupWizardActivity;
import com.garrotix.comm.dto.CheckUserProfile;

public final class ProfileCallback implements PurchaseListener, InputDialogCallback, DialogCallback, CheckUserProfileListener {
    public final ProfileActivity activity;

    public final int mode;

    public ProfileCallback(final ProfileActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * The DiarySync argument is not stored, and mode is fixed at 3.
     */
    public ProfileCallback(final ProfileActivity activity, final DiarySync sync) {
        this.mode = 3;
        this.activity = activity;
    }

    private void dismissPending() {
    }

    private void resetPending() {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onProfileChecked(CheckUserProfile s) {
        // The CheckUserProfile result is not passed on. Mode 18 decides what runs on the UI
        // thread.
        UiRunnable runnable = new UiRunnable(this, 18);
        activity.runOnUiThread(runnable);
    }

    @Override
    public void onError(Exception exception) {
        ProfileActivity activity = this.activity;
        Log.getStackTraceString(exception);
        // The exception message may be null, and it is shown as is.
        UiHelper.showToastOnMain(activity, exception.getMessage());
        activity.resetView();
    }

    @Override
    public void onComplete2() {
        ActionRunnable runnable = new ActionRunnable(this, 12);
        activity.runOnUiThread(runnable);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onOK() {
        ProfileActivity activity = this.activity;
        ApiClient apiClient = new ApiClient(activity);
        try {
            // Whether logout succeeds, throws an Exception or throws any other Throwable, the same
            // setup-wizard restart runs. Only the Throwable case rethrows after restarting.
            apiClient.logout();
        } catch (Exception exception) {
            exception.printStackTrace();

            Intent intent = new Intent(activity, SetupWizardActivity.class);
            intent.putExtra("initial_setup", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // finishAffinity runs before startActivity so that the old task's screens are closed
            // and the wizard opens with initial_setup set.
            activity.finishAffinity();
            activity.startActivity(intent);
            return;
        } catch (Throwable throwable) {
            Intent intent = new Intent(activity, SetupWizardActivity.class);
            intent.putExtra("initial_setup", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.finishAffinity();
            activity.startActivity(intent);
            throw throwable;
        }

        Intent intent = new Intent(activity, SetupWizardActivity.class);
        intent.putExtra("initial_setup", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.finishAffinity();
        activity.startActivity(intent);
    }

    @Override
    public void onOK(String s) {
        ProfileActivity activity = this.activity;
        // The match ignores case and surrounding spaces, so " delete " counts. Null or any other
        // text re-opens the close-account confirmation.
        if (s != null && s.trim().equalsIgnoreCase("DELETE")) {
            UiHelper.showProgressTask(activity, new DispatchingCallback(this, 20), activity.getString(R.string.progress_title),
                    activity.getString(R.string.delete_account_waiting_title));
        } else {
            activity.confirmCloseAccount();
        }
    }
}
