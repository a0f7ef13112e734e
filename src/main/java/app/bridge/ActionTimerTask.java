/*
 * Timer job, run on its Timer's background thread, that does one of three jobs chosen by type:
 * waiting out the reminder sound and then silencing it, clearing a calculator flag, or reloading
 * main-screen data and possibly stopping the refresh timer. Both fields are final, so an instance
 * repeats the same job each time it fires.
 */
package app.bridge;

import app.insulin.PreferenceHelper;
import app.listeners.ActionRunnable;
import app.task.TaskRunner;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.MainActivity;
import com.garrotix.receivers.RemindersBroadcastReceiver;

import java.util.TimerTask;

/**
 * type picks the job, and target must match it. 0 stops the alarm sound after a delay, 1 expects a
 * TaskRunner whose target is a CalculatorActivity, and any other value expects a MainActivity.
 */
public final class ActionTimerTask extends TimerTask {
    public final int type;
    public final Object target;

    public ActionTimerTask(Object object, int type) {
        this.type = type;
        this.target = object;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                try {
                    // The preference holds seconds as text, so the default "10" gives 10 * 1000 =
                    // 10,000 ms. An interrupt ends the wait early, and the sound is still stopped
                    // below.
                    Thread.sleep(Integer.parseInt(PreferenceHelper.prefs.getString("pref_reminder_sound_duration", "10")) * 1000);
                } catch (InterruptedException interruptedException) {
                }
                RemindersBroadcastReceiver.stopAlarmSound();
                break;
            }
            case 1: {
                ((CalculatorActivity) ((TaskRunner) this.target).target).autoTransitionActive = false;
                break;
            }
            default: {
                ((MainActivity) this.target).loadData();
                ((MainActivity) this.target).runOnUiThread(new ActionRunnable(this, 2));
                // loadData runs on this timer thread, and only the follow-up runnable goes to the
                // UI thread. The timer is stopped only when scoreB is exactly 0, the
                // PreferenceHelper NFC check is false and a timer exists. The cancel, purge and
                // null steps hold timerLock, so other code locking it sees refreshTimer either
                // running or null.
                if (((MainActivity) this.target).dataStore.stats.scoreB != 0.0f ||
                        PreferenceHelper.isLibreNfcAvailable() ||
                        ((MainActivity) this.target).refreshTimer == null)
                    break;
                synchronized (((MainActivity) this.target).timerLock) {
                    ((MainActivity) this.target).refreshTimer.cancel();
                    ((MainActivity) this.target).refreshTimer.purge();
                    ((MainActivity) this.target).refreshTimer = null;
                }
            }
        }
    }
}
