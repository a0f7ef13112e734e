/*
 * Watches layout changes of one of three screens, picked by kind (calculator, food edit, or log
 * entry for any other value), to tell when the soft keyboard opens or closes. Only a change of
 * state acts: opening hides the footer, and closing, when ads are enabled and the activity is not
 * busy, posts a CallbackRunner to the footer 100 ms later with a code that differs per screen.
 */
package app.listeners;

import com.garrotix.activities.BaseActivity;

import android.view.View;
import android.view.ViewTreeObserver;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.FoodEditActivity;
import com.garrotix.activities.LogEntryActivity;

import app.ui.callbacks.CallbackRunner;
import app.ui2.AdsManager;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
   public final int kind;
   public final BaseActivity activity;
   /**
    * Last state seen; starts closed so the first layout with the keyboard up counts as a change,
    * and repeated layouts in the same state do nothing.
    */
   public boolean keyboardOpen;

   public KeyboardLayoutListener(BaseActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.keyboardOpen = false;
   }

   @Override
   public void onGlobalLayout() {
      // the keyboard counts as open when it takes more than a quarter of the root view
      switch (kind) {
         case 0: {
            // Example: root height 2000 and content 1400 differ by 600, more than 500, so open;
            // content 1600 differs by 400, so closed.
            boolean open = ((CalculatorActivity)this.activity).contentView.getRootView().getHeight() -
                    ((CalculatorActivity)this.activity).contentView.getHeight() > ((CalculatorActivity)this.activity).contentView.getRootView().getHeight() / 4;
            if (open != this.keyboardOpen) {
               this.keyboardOpen = open;
               if (open) {
                  View footer = ((CalculatorActivity)this.activity).footerView;
                  if (footer != null) {
                     // The footer also gives up its space.
                     footer.setVisibility(View.GONE);
                  }
               } else if (AdsManager.adsEnabled) {
                  BaseActivity host = (CalculatorActivity)this.activity;
                  View footer = host.footerView;
                  // A positive busyCount leaves the footer as it is.
                  if (footer != null && host.busyCount <= 0) {
                     // Code 7 is passed to CallbackRunner with this listener; the food edit and
                     // log entry branches pass 19 and 29.
                     footer.postDelayed(new CallbackRunner(this, 7), 100L);
                  }
               }
            }
            return;
         }
         case 1: {
            // Same test and steps as kind 0, for FoodEditActivity.
            boolean open = ((FoodEditActivity)this.activity).contentView.getRootView().getHeight() -
                    ((FoodEditActivity)this.activity).contentView.getHeight() > ((FoodEditActivity)this.activity).contentView.getRootView().getHeight() / 4;
            if (open != this.keyboardOpen) {
               this.keyboardOpen = open;
               if (open) {
                  View footer = ((FoodEditActivity)this.activity).footerView;
                  if (footer != null) {
                     footer.setVisibility(View.GONE);
                  }
               } else if (AdsManager.adsEnabled) {
                  BaseActivity host = (FoodEditActivity)this.activity;
                  View footer = host.footerView;
                  if (footer != null && host.busyCount <= 0) {
                     footer.postDelayed(new CallbackRunner(this, 19), 100L);
                  }
               }
            }
            return;
         }
         default: {
            // Any kind other than 0 and 1 is treated as LogEntryActivity; the casts throw if the
            // activity is of another type.
            boolean open = ((LogEntryActivity)this.activity).contentView.getRootView().getHeight() -
                    ((LogEntryActivity)this.activity).contentView.getHeight() > ((LogEntryActivity)this.activity).contentView.getRootView().getHeight() / 4;
            if (open != this.keyboardOpen) {
               this.keyboardOpen = open;
               if (open) {
                  View footer = ((LogEntryActivity)this.activity).footerView;
                  if (footer != null) {
                     footer.setVisibility(View.GONE);
                  }
               } else if (AdsManager.adsEnabled) {
                  BaseActivity host = (LogEntryActivity)this.activity;
                  View footer = host.footerView;
                  if (footer != null && host.busyCount <= 0) {
                     footer.postDelayed(new CallbackRunner(this, 29), 100L);
                  }
               }
            }
         }
      }
   }
}
