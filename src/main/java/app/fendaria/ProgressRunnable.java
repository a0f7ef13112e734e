/*
 * Updates the progress dialog of a GoogleFitSyncStep's task according to step. Step 0 posts a new
 * step-2 instance to the activity's UI thread. Step 1 sets the localized reports-sync message. Any
 * other value sets a fixed "Synchronizing data..." message.
 */
package app.fendaria;

import android.app.Activity;
import android.app.ProgressDialog;

import com.garrotix.R;

public final class ProgressRunnable implements Runnable {
    public final int step;
    public final GoogleFitSyncStep dialog;

    @Override
    public final void run() {
        switch (this.step) {
            case 0:
                // Step 0 does not touch the dialog itself. It only queues the change through
                // runOnUiThread.
                ProgressRunnable message = new ProgressRunnable(this.dialog, 2);
                this.dialog.activity.runOnUiThread(message);
                break;
            case 1:
                ProgressDialog progressDialog = this.dialog.task.progressDialog;
                String message2 = this.dialog.activity.getResources().getString(R.string.reports_sync);
                progressDialog.setMessage(message2);
                break;
            default:
                ProgressDialog progressDialog2 = this.dialog.task.progressDialog;
                progressDialog2.setMessage("Synchronizing data...");
                break;
        }
    }

    public ProgressRunnable(GoogleFitSyncStep toAlarm, int step) {
        this.step = step;
        this.dialog = toAlarm;
    }
}
