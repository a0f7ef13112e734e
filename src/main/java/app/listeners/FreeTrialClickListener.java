package app.listeners;

import android.view.View;

import com.garrotix.activities.FreeTrialActivity;

import app.actions.DeferredAction;
import app.ui2.UiHelper;

/**
 * Mode 0 closes the screen. Any other mode runs DeferredAction kind 5 under a progress dialog, with
 * title and message taken from string resources.
 */
public final class FreeTrialClickListener implements View.OnClickListener {

    public final int mode;

    public final FreeTrialActivity activity;

    public FreeTrialClickListener(FreeTrialActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                this.activity.finish();
                break;
            }
            default: {
                DeferredAction callback = new DeferredAction(5, this, false);

                FreeTrialActivity activity = this.activity;
                UiHelper.showProgressTask(activity, callback,
                        activity.getString(2131887825), activity.getString(2131886327));
                break;
            }
        }
    }
}
