package app.listeners;

import android.app.Activity;

import api.ApiClient;
import api.DiarySync;
import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import app.ui2.PlaybackListener;
import com.garrotix.activities.EditProfileActivity;
import com.garrotix.activities.LoginActivity;
import com.garrotix.comm.dto.ServerUser;

/**
 * Account requests run behind a progress dialog: start() in the background, end() on the UI
 * thread. Kind 7 signs in on the login screen; a -401 answer asks for the emailed two-factor code
 * and -403 reports a wrong code (LoginRunnable 0 and 1). Kind 8 sets two-factor sign-in on the
 * profile: the code "none" turns it off, any other code turns it on with the provider.
 */
public final class AccountTask implements PlaybackListener {
    public final int kind;
    public final Activity activity;
    public final ApiClient apiClient;
    public final String username;
    public final String password;
    public final String code;
    public final String extra;
    public boolean done;

    public AccountTask(LoginActivity activity, String username, String password, String twoFaCode, String verificationCode, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.apiClient = null;
        this.username = username;
        this.password = password;
        this.code = twoFaCode;
        this.extra = verificationCode;
    }

    public AccountTask(EditProfileActivity activity, ApiClient apiClient, String code, String provider) {
        this.kind = 8;
        this.activity = activity;
        this.apiClient = apiClient;
        this.username = null;
        this.password = null;
        this.code = code;
        this.extra = provider;
    }

    @Override
    public void start() {
        if (kind == 7) {
            try {
                new DiarySync(activity).login(username, password, code, extra);
                done = true;
            } catch (Exception e) {
                int status = ApiClient.appendErrorMessage(activity, null, e);
                if (status == -401) {
                    activity.runOnUiThread(new LoginRunnable(this, username, password, 0));
                } else if (status == -403) {
                    activity.runOnUiThread(new LoginRunnable(this, username, password, 1));
                } else {
                    ApiClient.handleError(e, activity);
                }
            }
            return;
        }
        try {
            ServerUser user = EntryStore.getInstance(activity).getProfile(PreferenceHelper.getCurrentUserId()).user;
            user.two_fa = "none".equals(code) ? "none" : extra;
            apiClient.postJson("/user/profile/update", apiClient.gson.toJson(user)).toString();
            done = true;
        } catch (Exception e) {
            ApiClient.handleError(e, activity);
        }
    }

    @Override
    public void end() {
        if (kind == 7) {
            if (done) {
                new ActionRunnable(activity, 1).run();
            }
            return;
        }
        // On failure the button goes back to the state it had before the click.
        boolean enabled = !"none".equals(code);
        ((EditProfileActivity) activity).twoFactorButton.setChecked(done ? enabled : !enabled);
    }
}
