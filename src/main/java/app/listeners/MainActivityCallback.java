/*
 * Serves MainActivity as both profile-check listener and dialog callback: a checked profile is
 * handed to the UI thread in a TaskRunner with code 14, the end of a check refreshes the activity
 * if idle, and OK calls SubscriptionManager.openSubscriptions with two resource strings, while
 * cancel and neutral do nothing.
 */
package app.listeners;

import com.garrotix.activities.MainActivity;
import com.garrotix.comm.dto.CheckUserProfile;

import api.CheckUserProfileListener;
import app.task.TaskRunner;
import app.ui2.DialogCallback;
import app.ui2.SubscriptionManager;

public final class MainActivityCallback implements CheckUserProfileListener, DialogCallback {
   public final MainActivity activity;

   @Override
   public void onCancel() {}

   @Override
   public void onNeutral() {}

   public MainActivityCallback(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onOK() {
      MainActivity activity1 = this.activity;
      SubscriptionManager.openSubscriptions(activity1, activity1.getString(2131887988), this.activity.getString(2131887969));
   }

   @Override
   public void onProfileChecked(CheckUserProfile profile) {
      this.activity.runOnUiThread(new TaskRunner(this, 14, profile, false));
   }

   @Override
   public void onFinished() {
      this.activity.refreshIfIdle();
   }
}
