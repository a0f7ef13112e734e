package app.listeners;

import com.garrotix.activities.SendByEmailActivity;

import runnables.ReportGenerator;

/**
 * Final step of the report export on the UI thread: hands every report and image file name, in
 * the order given, to the activity's sendEmail.
 */
public final class ShareRunnable implements Runnable {
    public final ReportGenerator holder;
    public final String[] paths;

    public ShareRunnable(ReportGenerator holder, String... paths) {
        this.holder = holder;
        this.paths = paths;
    }

    @Override
    public void run() {
        SendByEmailActivity activity = (SendByEmailActivity) holder.target;
        activity.progressDialog.dismiss();
        activity.sendEmail(paths);
    }
}
