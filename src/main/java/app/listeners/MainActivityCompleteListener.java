/*
 * Chains the remote-config steps for the main screen. Instance 0 is the fetch listener: on a
 * successful fetch it activates the config and attaches instance 1 to that result, and on a failed
 * fetch nothing follows. Instance 1 copies the bolus advisor flag into preferences and offers an
 * update when the config names a newer version code. It also shows or hides the bottom spacer
 * based on the clinicians flag.
 */
package app.listeners;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import app.insulin.PreferenceHelper;
import app.prefs.TaggedHolder;
import app.ui2.UiHelper;
import app.prefs.PrefsHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.garrotix.activities.MainActivity;

public final class MainActivityCompleteListener implements OnCompleteListener {
    public final MainActivity activity;
    // Selects which completion action this listener performs.
    public final int _switch;

    public MainActivityCompleteListener(MainActivity mainActivity, int i) {
        this._switch = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onComplete(Task task) {
        switch (this._switch) {
            case 0:
                if (task.isSuccessful()) {
                    // A new listener with tag 1 is attached, so the default branch runs only after
                    // activation completes.
                    PreferenceHelper.remoteConfig.activate().addOnCompleteListener(new MainActivityCompleteListener(this.activity, 1));
                    return;
                }
                return;
            default:
                PackageInfo packageInfo;
                MainActivity mainActivity = this.activity;
                boolean bolusAdvisorEnabled = PreferenceHelper.remoteConfig.getBoolean("isBolusAdvisorEnabled".concat(""));
                TaggedHolder prefs = PrefsHelper.edit(mainActivity);
                prefs.putBooleanPref("isBolusAdvisorEnabled", bolusAdvisorEnabled);
                prefs.commitEdits();
                try {
                    packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                    // Example: a remote code of 120 against an installed 118 shows the dialog. A
                    // remote code of 0, or of 118, does not.
                    long latestVersionCode = PreferenceHelper.remoteConfig.getLong("android_app_version_code");
                    String latestVersion = PreferenceHelper.remoteConfig.getString("android_app_version");
                    // Offer an update when the remote config reports a newer version code.
                    if (latestVersionCode > 0 && latestVersionCode > ((long) packageInfo.versionCode)) {
                        String message = new StringBuilder().append("Version ").append(latestVersion).append(" is ready for download. Downloading the latest version will provide you with the latest features, improvements and bug fixes of Diabetes:M app.").toString();
                        String title = "A new version is available!";
                        // Tapping Update Now runs MainDialogCallback case 0, which opens the
                        // market page.
                        UiHelper.showAlertDialog(mainActivity, new MainDialogCallback(mainActivity, 0), title, message, "Update Now", "Later", false);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                boolean hideSpacer = !PreferenceHelper.remoteConfig.getBoolean("show_clinicians_list".concat(""));
                // The spacer is gone when show_clinicians_list is false and visible when it is true.
                mainActivity.bottomSpacer.setVisibility(hideSpacer ? View.GONE : View.VISIBLE);
                return;
        }
    }
}
