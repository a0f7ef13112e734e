/*
 * Handles the two buttons of the startup disclaimer screen. Mode 0 opens the terms and privacy
 * page in a full-screen web view, putting the lower-cased app language into the address. Any other
 * mode records that the disclaimer was accepted, along with the installed version code. It then
 * closes the startup screen and starts the setup wizard in initial-setup mode.
 */
package app.listeners;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.garrotix.activities.StartupActivity;
import com.garrotix.activities.WebViewFullScreenActivity;
import com.garrotix.activities.setup.SetupWizardActivity;

import app.prefs.TaggedHolder;
import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;

public final class StartupButtonClickListener implements View.OnClickListener {

    public final int mode;

    public final StartupActivity activity;

    public StartupButtonClickListener(StartupActivity activity, int mode) {
        this.mode = mode;

        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        StartupActivity activity = this.activity;

        switch (mode) {
            case 0: {
                String url = "https://manuals.example/user-guide/terms.and.privacy/{lang}/topic"
                        .concat("/terms-and-privacy")
                        .replace("{lang}", PreferenceHelper.getLanguage2().toLowerCase());

                Intent intent = new Intent(activity, WebViewFullScreenActivity.class);
                intent.putExtra("CONTENT_URL", url);
                activity.startActivity(intent);
                break;
            }
            default: {
                // If the package lookup fails, -1 is stored as PREVIOUS_VERSION and the exception
                // is otherwise ignored.
                int versionCode = -1;
                try {
                    versionCode = activity.getPackageManager().getPackageInfo(
                            activity.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException nnfe) {
                    nnfe.getMessage();
                }

                TaggedHolder prefsEditor = PrefsHelper.edit(activity);
                prefsEditor.putBooleanPref("DISCLAIMER_ACCEPTED", true);
                // putIntPref takes the value before the key.
                prefsEditor.putIntPref(versionCode, "PREVIOUS_VERSION");
                prefsEditor.commitEdits();

                // The startup screen is finished before the wizard starts. CLEAR_TOP removes any
                // activities above an existing wizard in the task instead of adding a second
                // wizard.
                activity.finish();
                Intent intent = new Intent(activity, SetupWizardActivity.class);
                intent.putExtra("initial_setup", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                break;
            }
        }
    }
}
