/*
 * Answers the calculator's dialog: OK opens a log entry with true, the neutral button opens one
 * with false, and cancel does nothing.
 */
package app.listeners;

import com.garrotix.activities.CalculatorActivity;

import app.ui2.DialogCallback;

public final class CalculatorDialogCallback implements DialogCallback {
   public final CalculatorActivity activity;

   public CalculatorDialogCallback(CalculatorActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onOK() {
      int stsSticky = CalculatorActivity.DEFAULT_FLAG;
      this.activity.launchLogEntry(true);
   }

   @Override
   public void onCancel() {}

   @Override
   public void onNeutral() {
      int stsSticky = CalculatorActivity.DEFAULT_FLAG;
      this.activity.launchLogEntry(false);
   }
}
