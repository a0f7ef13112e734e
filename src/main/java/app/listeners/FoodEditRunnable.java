/*
 * Runs one of two UI actions for the food-edit screen: mode 0 makes the activity's progress bar
 * visible, and any other mode calls showPhoto. Both touch views, so it must run on the UI thread.
 */
package app.listeners;

import android.view.View;

import com.garrotix.activities.FoodEditActivity;

public final class FoodEditRunnable implements Runnable {

    public final int mode;

    public final FoodEditActivity activity;

    public FoodEditRunnable(FoodEditActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                this.activity.progressBar.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                this.activity.showPhoto();
                break;
            }
        }
    }
}
