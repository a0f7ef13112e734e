/*
 * Handles a dialog button. With runOnConfirm set, it runs the given callback if there is one.
 * Otherwise it finishes the activity together with the activities below it in the task that share
 * its affinity.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    public final boolean runOnConfirm;

    public final Runnable onConfirm;
    public final Activity activity;

    public ConfirmDialogClickListener(Activity activity, Runnable onConfirm, boolean runOnConfirm) {
        this.runOnConfirm = runOnConfirm;

        this.onConfirm = onConfirm;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.runOnConfirm) {
            // A null callback makes the confirm path do nothing.
            if (onConfirm != null) onConfirm.run();
        } else {
            activity.finishAffinity();
        }
    }
}
