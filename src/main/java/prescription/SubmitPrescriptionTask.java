package prescription;

import android.content.Intent;

import api.ApiClient;
import api.DiarySync;
import app.callback.CallbackDispatcher;
import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import app.listeners.PrescriptionCallback;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.ui2.PlaybackListener;
import com.garrotix.activities.DiGAPrescriptionActivity;
import com.garrotix.comm.dto.ServerUser;

/**
 * Submits the prescription code of the prescription screen behind a progress dialog. A signed-in
 * user's code goes to the app's server with the profile; the server decides whether it is valid.
 * A rejected or failed code is not stored: the error is shown and the screen stays. An accepted
 * code is stored and the account is checked again, which closes the screen. Without an account,
 * the code goes with the instructions (the registration screen), where the server checks it on
 * registration. Without force (the skip link) no code is sent: a signed-in user's screen closes,
 * others get the registration screen without a code.
 */
public final class SubmitPrescriptionTask implements PlaybackListener {
    public final DiGAPrescriptionActivity activity;
    public final String code;
    public final boolean force;
    public final Intent instructions;
    public boolean openInstructions;
    public boolean skipped;

    public SubmitPrescriptionTask(DiGAPrescriptionActivity activity, String code, boolean force, Intent instructions) {
        this.activity = activity;
        this.code = code;
        this.force = force;
        this.instructions = instructions;
    }

    @Override
    public void start() {
        if (!ApiClient.loggedIn || PreferenceHelper.getCurrentUserId() <= 0) {
            openInstructions = true;
            return;
        }
        if (!force) {
            skipped = true;
            return;
        }
        ApiClient apiClient = new ApiClient(activity);
        try {
            ServerUser user = EntryStore.getInstance(activity).getProfile(PreferenceHelper.getCurrentUserId()).user;
            user.externalCode = code.trim().toUpperCase();
            apiClient.postJson("/user/profile/update", apiClient.gson.toJson(user)).toString();
        } catch (Exception e) {
            ApiClient.handleError(e, activity);
            return;
        }
        TaggedHolder editor = PrefsHelper.edit(activity);
        editor.putStringIfEnabled("PREF_USER_EXTERNAL_CODE", code.trim().toUpperCase(), true);
        editor.commitEdits();
        // The profile check closes the screen once it succeeds.
        new DiarySync(activity).checkAccount(new CallbackDispatcher(new PrescriptionCallback(activity, 0), 11));
    }

    @Override
    public void end() {
        if (openInstructions) {
            instructions.putExtra("new_DiGA_registry", true);
            if (force) {
                instructions.putExtra("diga_prescription_code", code.trim().toUpperCase());
            }
            activity.startActivity(instructions);
            activity.finish();
        } else if (skipped) {
            activity.finish();
        }
    }
}
