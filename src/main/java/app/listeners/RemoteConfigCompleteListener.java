/*
 * Copies remote config flags into local preferences once the config is ready, then counts down a
 * latch so a waiting thread can go on. A mode 0 listener gets the fetch result and first sleeps
 * five seconds. On success it starts activation with a mode 1 listener, which does the copying. On
 * failure it copies the values remoteConfig already holds right away. Either path writes the same
 * three keys and counts the latch down once per fetch. is_DiGA_applicable is written only if it is
 * not already stored; the other two keys are overwritten each time.
 */
package app.listeners;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;

import app.prefs.TaggedHolder;
import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;

public final class RemoteConfigCompleteListener implements OnCompleteListener {

    public final int mode;

    public final PrefsHelper prefsSource;
    public final TaggedHolder prefsEditor;
    public final CountDownLatch latch;

    public RemoteConfigCompleteListener(PrefsHelper prefsSource, TaggedHolder prefsEditor, CountDownLatch latch, int mode) {
        this.mode = mode;

        this.prefsSource = prefsSource;
        this.prefsEditor = prefsEditor;
        this.latch = latch;
    }

    // Mode 0 receives the fetch result, any other mode the activation result.
    @Override
    public final void onComplete(Task task) {
        TaggedHolder prefsEditor = this.prefsEditor;
        PrefsHelper prefsSource = this.prefsSource;
        CountDownLatch latch = this.latch;

        switch (mode) {
            case 0: {
                try {
                    // The sleep holds this completion callback for five seconds before the result
                    // is read. An interrupt is only logged and does not skip the rest.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (task.isSuccessful()) {
                    PreferenceHelper.remoteConfig.activate().addOnCompleteListener(
                            new RemoteConfigCompleteListener(prefsSource, prefsEditor, latch, 1));
                } else {
                    // prefsSource.value is cast to SharedPreferences, so it must hold one. The
                    // contains() check keeps a stored is_DiGA_applicable from being overwritten.
                    if (!((SharedPreferences) prefsSource.value).contains("is_DiGA_applicable")) {
                        prefsEditor.putBooleanPref("is_DiGA_applicable",
                                PreferenceHelper.remoteConfig.getBoolean("is_DiGA_applicable"));
                        prefsEditor.commitEdits();
                    }

                    prefsEditor.putBooleanPref("isBolusAdvisorEnabled",
                            PreferenceHelper.remoteConfig.getBoolean("isBolusAdvisorEnabled" + ""));
                    prefsEditor.commitEdits();

                    prefsEditor.putBooleanPref("is_in_Australia",
                            PreferenceHelper.remoteConfig.getBoolean("is_in_Australia" + ""));
                    prefsEditor.commitEdits();

                    // On failure no activation runs, so the latch is released here rather than by
                    // a mode 1 listener.
                    latch.countDown();
                }
                break;
            }
            default: {
                if (!((SharedPreferences) prefsSource.value).contains("is_DiGA_applicable")) {
                    prefsEditor.putBooleanPref("is_DiGA_applicable",
                            PreferenceHelper.remoteConfig.getBoolean("is_DiGA_applicable"));
                    prefsEditor.commitEdits();
                }

                prefsEditor.putBooleanPref("isBolusAdvisorEnabled",
                        PreferenceHelper.remoteConfig.getBoolean("isBolusAdvisorEnabled" + ""));
                prefsEditor.commitEdits();

                prefsEditor.putBooleanPref("is_in_Australia",
                        PreferenceHelper.remoteConfig.getBoolean("is_in_Australia" + ""));
                prefsEditor.commitEdits();

                // After a successful fetch this is the only countdown.
                latch.countDown();
                break;
            }
        }
    }
}
