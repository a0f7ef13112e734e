/*
 * Runs an array of SyncStep objects one after another on a background thread while a progress
 * dialog is shown, then reports the outcome as a toast. The constructor attaches every step and
 * shows the dialog, doInBackground executes the steps in array order, and onPostExecute on the UI
 * thread closes the dialog, hands each step the combined result and collects their error texts.
 */
package app.fendaria;

import app.ui2.UiHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.garrotix.R;

/**
 * Runs a set of sync steps in the background while showing a progress dialog.
 */
public final class BatchSyncTask extends AsyncTask<Void, Void, Boolean> {

    public final SyncStep[] steps;
    public final Activity activity;
    public final ProgressDialog progressDialog;

    /**
     * Steps are attached and the dialog is shown here, before execute is ever called.
     */
    public BatchSyncTask(Activity context, SyncStep[] synClasses, boolean isCircular) {
        this.steps = synClasses;
        this.activity = context;
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setProgressStyle(isCircular ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setProgressNumberFormat(null);
        this.progressDialog.setMessage(context.getResources().getString(R.string.dt_email_progress_title));

        // The negative button is served by ActionClickListener kind 0 with this task as its
        // target.
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.fendaria_api_sync_stop), new ActionClickListener(this, 0));

        for(SyncStep t : steps) {
            t.attach(this);
        }
        this.progressDialog.show();
    }

    @Override
    public final Boolean doInBackground(Void... na) {
        boolean result = true;
        for(SyncStep t : steps) {
            // Non-short-circuit &, so every step still runs after an earlier failure; the result
            // is true only when all steps return true.
            result = t.execute() & result;
        }
        return result;
    }

    @Override
    public final void onPostExecute(Boolean r) {
        this.progressDialog.dismiss();
        StringBuilder errorMessage = new StringBuilder();
        for(SyncStep t : steps) {
            // Each step receives the combined result, not its own.
            t.setResult2(r);
            if (t.getError() != null) {
                // Errors are joined with newlines and shown only when the combined result is
                // false.
                errorMessage.append((errorMessage.length()>0) ? "\n" : "").append(t.getError());
            }
        }

        if (r) {
            UiHelper.showToast(activity, activity.getResources().getString(R.string.email_success));
        } else {
            UiHelper.showToast(activity, errorMessage.toString());
        }
    }
}
