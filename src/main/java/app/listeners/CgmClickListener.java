/*
 * Handles clicks on the CGM settings screen. The _switch value chosen when the listener is built
 * picks the branch, and every branch except the info popup calls saveSettings on the activity.
 * Case 3 ties the persistent-notification switch to the CGM notification button. Case 6 schedules
 * or cancels the no-recent-data alarm from the flag it has just saved.
 */
package app.listeners;

import android.content.Context;
import android.view.View;

import app.ui.HtmlInfoFragment;
import com.garrotix.activities.CGMActivity;
import com.garrotix.receivers.CGMNoRecentDataBroadcastReceiver;

public final class CgmClickListener implements View.OnClickListener {
    // Selects which click action this listener performs.
    public final int _switch;
    public final CGMActivity activity;

    public CgmClickListener(CGMActivity cGMActivity, int i) {
        this._switch = i;
        this.activity = cGMActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this._switch) {
            case 0:
                this.activity.saveSettings();
                return;
            case 1:
                this.activity.saveSettings();
                return;
            case 2:
                CGMActivity cGMActivity = this.activity;
                // rawResourceId is set before bindViews and loadContent run, so the content step
                // sees the chosen resource. The popup is shown last.
                HtmlInfoFragment htmlInfoFragment = new HtmlInfoFragment(cGMActivity, 2131492999, cGMActivity.getString(2131886547));
                htmlInfoFragment.rawResourceId = 2131820551;
                htmlInfoFragment.bindViews();
                htmlInfoFragment.loadContent();
                htmlInfoFragment.show(true, true);
                return;
            case 3:
                // With CGM notifications off, the persistent option is unchecked and disabled
                // before saveSettings, so this save stores it as off. Turning CGM notifications
                // back on only re-enables the option and leaves it unchecked.
                if (this.activity.cgmNotificationButton.isActivated()) {
                    this.activity.persistentNotificationButton.setEnabled(true);
                } else {
                    this.activity.persistentNotificationButton.setChecked(false);
                    this.activity.persistentNotificationButton.setEnabled(false);
                }
                this.activity.saveSettings();
                return;
            case 4:
                this.activity.saveSettings();
                return;
            case 5:
                this.activity.saveSettings();
                return;
            case 6:
                // Settings are saved before the flag is read. The alarm is scheduled when the
                // stored flag is true, and cancelled when it is false or absent.
                this.activity.saveSettings();
                String str2 = "CGM_PREFS";
                if (this.activity.getSharedPreferences(str2, Context.MODE_PRIVATE).getBoolean(new StringBuilder("").append("CGM_PREF_ENABLE_NO_RECENT_DATA_ALARM").toString(), false)) {
                    // The application context is passed, so the alarm call does not hold on to
                    // this activity.
                    CGMNoRecentDataBroadcastReceiver.scheduleNoRecentDataAlarm(this.activity.getBaseContext().getApplicationContext());
                    return;
                } else {
                    CGMNoRecentDataBroadcastReceiver.cancelNoRecentDataAlarm(this.activity.getBaseContext().getApplicationContext());
                    return;
                }
            default:
                this.activity.saveSettings();
                return;
        }
    }
}
