/*
 * Handles a click on the NFC connection screen. Every mode closes the screen, and mode 1 first
 * opens the last log entry if there is one.
 */
package app.listeners;

import android.view.View;

import com.garrotix.activities.NFCConnectionActivity;
import com.garrotix.fragments.MainMenu;
import app.database.LogEntry;

public final class NfcConnectionClickListener implements View.OnClickListener {
    public final int mode;

    public final NFCConnectionActivity activity;

    public NfcConnectionClickListener(final NFCConnectionActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                activity.finish();
                break;
            case 1:
                LogEntry entry = activity.lastEntry;
                if (entry != null) {
                    final NFCConnectionActivity activity = this.activity;
                    // The entry is opened by its externalId, with -1 as the last argument. The
                    // screen is then closed whether or not an entry existed.
                    MainMenu.openLogEntry(activity, entry.externalId, -1);
                }

                activity.finish();
                break;
            default:
                activity.finish();
                break;
        }
    }
}
