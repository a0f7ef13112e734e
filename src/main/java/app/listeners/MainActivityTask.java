/*
 * Runs one of several MainActivity jobs chosen by kind. Most kinds reload the activity's data and
 * refresh parts of its UI; others show a dialog, start a background thread, start the periodic
 * stats timer, or rebuild the history list adapter from a fresh cursor. Kinds 1 and 2 hand the
 * activity or this task to dialog callbacks, and the rebuilt adapter reports selections through a
 * DispatchingCallback wrapping this task.
 */
package app.listeners;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.garrotix.activities.MainActivity;
import com.garrotix.fragments.MainMenu;

import app.bridge.ActionTimerTask;
import app.diary.list.HistoryAdapter;
import app.insulin.PreferenceHelper;
import app.panels.InfoPanel;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;
import app.ui2.UiHelper;

import java.util.Timer;

public final class MainActivityTask implements Runnable {
   public final int kind;
   public final MainActivity activity;

   /**
    * The int argument is not used: this constructor always makes a kind 3 task.
    */
   public MainActivityTask(MainActivity activity, int value) {
      this.kind = 3;
      this.activity = activity;
   }

   /**
    * The byte argument only tells this constructor apart from the one above.
    */
   public MainActivityTask(MainActivity activity, int kind, byte marker) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public void run() {
      switch (this.kind) {
         case 0: {
            MainActivity activity = this.activity;
            activity.invalidateOptionsMenu();
            MainMenu menu = activity.mainMenu;
            if (menu != null) {
               menu.update();
            }
            InfoPanel panel = activity.infoPanel;
            if (panel != null) {
               panel.update();
            }
            return;
         }
         case 1: {
            MainActivity activity = this.activity;
            TaggedHolder prefs = PrefsHelper.edit(activity);
            prefs.putBooleanPref("FREE_TRIAL_EXPIRES_DISPLAYED", true);
            prefs.commitEdits();
            boolean active = MainActivity.nightModeApplied;
            BitmapDrawable icon = UiHelper.scaledIcon;
            // The alert is skipped on a destroyed or finishing activity, but the preference is
            // still set.
            if (!activity.isDestroyed() && !activity.isFinishing()) {
               UiHelper.showAlertDialog(activity, new MainActivityCallback(activity), activity.getString(2131886975),
                       activity.getString(2131886974), activity.getString(2131887968), activity.getString(2131886404), false);
            }
            return;
         }
         case 2: {
            DispatchingCallback callback = new DispatchingCallback(this, 13);
            Context context = this.activity;
            UiHelper.showAlertDialog(context, callback, context.getString(2131887526), context.getString(2131887719),
                    context.getString(2131888118), null, false);
            return;
         }
         case 3: {
            final MainActivity activity = this.activity;
            activity.loadData();
            activity.updateCgmStatus();
            // The timer runs only if scoreB is positive or Libre NFC is available; its first run
            // is after 300000 ms, five minutes, and then every five minutes.
            if (activity.dataStore.stats.scoreB > 0.0F || PreferenceHelper.isLibreNfcAvailable()) {
               activity.refreshTimer = new Timer("StatsUpdateTimer");
               activity.refreshTimer.schedule(new ActionTimerTask(activity, 2), 300000L, 300000L);
            }
            return;
         }
         case 4:
            return;
         case 5:
            // Hands the work to a new thread, with ActionRunnable code 4 wrapping this task.
            new Thread(new ActionRunnable(this, 4)).start();
            return;
         case 6:
            this.activity.loadData();
            return;
         case 7: {
            MainActivity activity = this.activity;
            activity.loadData();
            activity.invalidateOptionsMenu();
            return;
         }
         case 8: {
            MainActivity activity = this.activity;
            activity.loadData();
            activity.refreshList();
            activity.updateCgmStatus();
            return;
         }
         default: {
            MainActivity activity = this.activity;
            Cursor cursor = activity.database.queryRecentGlucoseWindow();
            // INVISIBLE hides the empty-list text but keeps its space.
            activity.emptyListText.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
            HistoryAdapter previous = activity.listAdapter;
            HistoryAdapter adapter = new HistoryAdapter(activity, cursor);
            activity.listAdapter = adapter;
            // Selections reach this task through DispatchingCallback code 14, and swiping is
            // turned off on the new adapter.
            adapter.listener = new DispatchingCallback(this, 14);
            adapter.swipeEnabled = false;
            activity.reminderList.setAdapter(adapter);
            // The replaced adapter of this activity lets go of its cursor; changeCursor closes it.
            if (previous != null) {
               previous.changeCursor(null);
            }
         }
      }
   }
}
