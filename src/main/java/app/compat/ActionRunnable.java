package app.compat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.ble.BleDeviceCallbacks;
import app.ble.callback.DeviceDataCallback;
import app.ble.glucose.GlucoseManager;
import app.listeners.MainDialogCallback;
import app.loader.StartupTask;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.veldaria.CgmPacketProcessor;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.MainActivity;
import com.garrotix.activities.SplashActivity;
import com.garrotix.activities.setup.SetupWizardActivity;

/**
 * Runs one small action chosen by kind, usually posted to a Handler or the UI thread. Each case
 * casts target to the class its caller passes, so a kind paired with another target fails with
 * ClassCastException inside run().
 */
public final class ActionRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public ActionRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                // The glucose meter download is over: the records read so far are persisted.
                GlucoseManager manager = (GlucoseManager) ((DeviceDataCallback) target).owner;
                BleDeviceCallbacks callbacks = (BleDeviceCallbacks) GlucoseManager.getCallbacks(manager);
                manager.getBluetoothDevice();
                callbacks.persistLatestRecord();
                return;
            }
            case 13:
                // After a FatSecret search, asks to link a FatSecret account when none is linked.
                ((CalculatorActivity) ((CgmPacketProcessor) target).target).checkFatSecretAccount();
                return;
            case 14:
            case 17: {
                // After logout (14, prescription screen) or the account closed on the profile
                // screen (17), the app restarts at the setup wizard.
                Activity activity = (Activity) target;
                Intent intent = new Intent(activity, SetupWizardActivity.class);
                intent.putExtra("initial_setup", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.finishAffinity();
                activity.startActivity(intent);
                return;
            }
            case 15: {
                // The region notice replaced the changelog: the upgrade is acknowledged as there.
                MainActivity activity = (MainActivity) target;
                TaggedHolder prefs = PrefsHelper.edit(activity);
                prefs.removePref("UPGRADED");
                prefs.commitEdits();
                activity.currentDialog = null;
                return;
            }
            case 16: {
                // Opens the system page where exact alarms can be allowed for this app.
                MainActivity activity = ((MainDialogCallback) target).activity;
                activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            case 19:
                // The region notice was confirmed: start-up goes on to the next screen.
                ((SplashActivity) ((StartupTask) target).target).routeToNextScreen();
                return;
            default:
                throw new IllegalArgumentException("Unknown kind " + kind);
        }
    }
}
