/*
 * Runnable posted for the scan screen. Action 0 stops an active LE scan and switches the screen to
 * its stopped state. Any other action only switches the views to the scanning state.
 */
package app.listeners;

import com.garrotix.activities.BleDeviceScanActivity;

public final class BleScanStopper implements Runnable {

    public final int action;
    public final BleDeviceScanActivity activity;

    public BleScanStopper(BleDeviceScanActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        BleDeviceScanActivity activity = this.activity;
        switch (action) {
            case 0: {
                int state = BleDeviceScanActivity.initialState;
                // The scanner may be null if it was never obtained, and the UI is updated either
                // way.
                if (activity.leScanner != null) {
                    activity.leScanner.stopScan(activity.scanCallback);
                }
                // The options menu is rebuilt once the scan has ended.
                activity.invalidateOptionsMenu();
                BleDeviceScanActivity.updateScanViews(activity, false);
                return;
            }
            default: {
                BleDeviceScanActivity.updateScanViews(activity, true);
                return;
            }
        }
    }
}
