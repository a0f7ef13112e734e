/*
 * Handles the login screen's buttons by action code. Code 0 saves the persisted-credentials flag
 * and logs in, first asking what to do with local data when there is some. Code 1 shows the
 * privacy policy, code 2 opens an input dialog, and any other code closes the screen.
 */
package app.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.callback.CallbackDispatcher;
import app.core.support.ActionHandler;
import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.ui.PrivacyPolicyDialog;
import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.activities.LoginActivity;
import com.garrotix.comm.CredentialsManager;

import java.util.Map;

public final class LoginClickListener implements View.OnClickListener {

    public final int action;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity activity = this.activity;
        switch (action) {
            case 0: {
                SharedPreferences sharedPrefs = PreferenceHelper.prefs;
                Map sessionCache = CredentialsManager.sessionCache;
                // The persisted-credentials flag is committed before the login starts, whatever
                // its outcome.
                TaggedHolder prefs = PrefsHelper.edit(activity, "CONNECTION_PREFERENCES");
                prefs.putBooleanPref("PREF_IS_PERSISTED_CREDENTIALS", true);
                prefs.commitEdits();
                String username = activity.usernameField.getText().toString();
                String password = activity.passwordField.getText().toString();
                boolean hasEntries = EntryStore.getInstance(activity).hasData();
                // A user id of 0 with local entries present shows a choice first. ActionHandler 14
                // carries the username and password so the login can go on from the dialog.
                // Otherwise attemptLogin runs at once with null for its last two arguments.
                if (PreferenceHelper.getCurrentUserId() == 0 && hasEntries) {
                    UiHelper.showAlertDialog(activity, new ActionHandler(activity, 14, username, password), activity.getString(R.string.what_to_do_with_data), activity.getString(R.string.username_entry_exists, username), activity.getString(R.string.do_nothing), activity.getString(R.string.ok), false);
                    return;
                } else {
                    activity.attemptLogin(username, password, null, null);
                    return;
                }
            }
            case 1: {
                // The policy dialog reports back through DispatchingCallback code 11.
                PrivacyPolicyDialog.create(activity, activity.getString(R.string.privacy_policy_url), new DispatchingCallback(this, 11));
                return;
            }
            case 2: {
                CallbackDispatcher callback = new CallbackDispatcher(this, 20);
                Context ctx = this.activity;
                // The typed value reaches CallbackDispatcher code 20, and the field starts empty.
                UiHelper.showInputDialog(ctx, callback, "", ctx.getString(R.string.share_my_data), ctx.getString(R.string.autosync_import_desc), ctx.getString(R.string.ok), null, 33, ctx.getString(R.string.calcs_short_help));
                return;
            }
            default: {
                this.activity.finish();
                return;
            }
        }
    }
}
