package app.listeners;

import com.facebook.d_2;
import com.garrotix.activities.LoginActivity;

/**
 * The holder's f field is cast to LoginActivity, so it must hold one or run() throws
 * ClassCastException. Case 0 shows the error with a null message, and every other code passes a
 * fixed string resource.
 */
public final class LoginRunnable implements Runnable {
    // Selects which action this runnable performs.
    public final int _switch;
    public final d_2 loginHolder;
    public final String password;
    public final String email;

    /**
     * Argument order is email then password, which differs from the field declaration order.
     */
    public LoginRunnable(d_2 sessionState, String str, String str2, int i) {
        this._switch = i;
        this.loginHolder = sessionState;
        this.email = str;
        this.password = str2;
    }

    @Override
    public final void run() {
        switch (this._switch) {
            case 0:
                LoginActivity.showLoginError((LoginActivity) this.loginHolder.f, this.email, this.password, null);
                return;
            default:
                LoginActivity loginActivity = (LoginActivity) this.loginHolder.f;
                LoginActivity.showLoginError(loginActivity, this.email, this.password, loginActivity.getString(2131887843));
                return;
        }
    }
}
