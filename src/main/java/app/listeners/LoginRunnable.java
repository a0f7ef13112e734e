package app.listeners;

import com.garrotix.activities.LoginActivity;

/**
 * The task's activity is cast to LoginActivity, so it must hold one or run() throws
 * ClassCastException. Case 0 shows the error with a null message, and every other code passes a
 * fixed string resource.
 */
public final class LoginRunnable implements Runnable {
    // Selects which action this runnable performs.
    public final int _switch;
    public final AccountTask loginHolder;
    public final String password;
    public final String email;

    /**
     * Argument order is email then password, which differs from the field declaration order.
     */
    public LoginRunnable(AccountTask sessionState, String email, String password, int i) {
        this._switch = i;
        this.loginHolder = sessionState;
        this.email = email;
        this.password = password;
    }

    @Override
    public final void run() {
        switch (this._switch) {
            case 0:
                LoginActivity.showLoginError((LoginActivity) this.loginHolder.activity, this.email, this.password, null);
                return;
            default:
                LoginActivity loginActivity = (LoginActivity) this.loginHolder.activity;
                LoginActivity.showLoginError(loginActivity, this.email, this.password, loginActivity.getString(2131887843));
                return;
        }
    }
}
