/*
 * Handles a dialog button on the pen screen. Action 0 only closes the screen. Any other action
 * opens LogEntryActivity for activity.entryId and then closes the pen screen.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import com.garrotix.activities.BlePenActivity;
import com.garrotix.activities.LogEntryActivity;

public final class BlePenDialogListener implements DialogInterface.OnClickListener {

    public final int action;
    public final BlePenActivity activity;

    public BlePenDialogListener(BlePenActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                this.activity.finish();
                return;
            }
            default: {
                BlePenActivity activity = this.activity;
                Intent intent = new Intent(activity, LogEntryActivity.class);
                // CLEAR_TOP brings an existing LogEntryActivity to the front and removes the
                // screens above it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ENTRY_ID", activity.entryId);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
        }
    }
}
