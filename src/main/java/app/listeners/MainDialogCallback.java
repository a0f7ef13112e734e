/*
 * Routes button presses from main-screen dialogs to actions chosen by _switch. On OK, case 0 opens
 * the market page and case 1 opens the free-trial screen, and neither reacts to cancel. Any other
 * value, as used by the basal dialog from the main menu, posts a delayed action on OK and resets
 * the alarms-permission ask counter on cancel.
 */
package app.listeners;

import android.content.Intent;
import android.os.Handler;

import app.compat.ActionRunnable;
import app.prefs.TaggedHolder;
import app.ui2.DialogCallback;
import app.prefs.PrefsHelper;
import com.garrotix.activities.FreeTrialActivity;
import com.garrotix.activities.MainActivity;
import com.garrotix.fragments.MainMenu;

public final class MainDialogCallback implements DialogCallback {
    // Selects which dialog action this callback performs.
    public final int _switch;
    public final MainActivity activity;

    public MainDialogCallback(MainActivity mainActivity, int i) {
        this._switch = i;
        this.activity = mainActivity;
    }

    private void reservedC() {
    }

    private void reservedB() {
    }

    private void reservedA() {
    }

    private void reservedE() {
    }

    private void reservedD() {
    }

    @Override
    public void onOK() {
        MainActivity mainActivity;
        switch (this._switch) {
            case 0:
                MainMenu.openMarketPage(this.activity);
                return;
            case 1:
                mainActivity = this.activity;
                mainActivity.startActivity(new Intent(mainActivity, FreeTrialActivity.class));
                return;
            default:
                // The action runs 500 ms later through a Handler on the calling thread's looper
                // and carries this callback with tag 16.
                new Handler().postDelayed(new ActionRunnable(this, 16), 500);
                return;
        }
    }

    @Override
    public void onCancel() {
        MainActivity mainActivity;
        TaggedHolder prefs;
        switch (this._switch) {
            case 0:
            case 1:
                return;
            default:
                mainActivity = this.activity;
                prefs = PrefsHelper.edit(mainActivity);
                // Stores 0 under ASKED_ALARMS_PERMISSION_COUNT and commits it.
                prefs.putIntPref(0, "ASKED_ALARMS_PERMISSION_COUNT");
                prefs.commitEdits();
                return;
        }
    }

    @Override
    public void onNeutral() {
        int i = this._switch;
    }
}
