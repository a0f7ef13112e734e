package app.dispatch;

import app.listeners.ProfileCallback;

/**
 * Runs a profile callback's follow-up on the UI thread. Kind 18, posted once the profile check
 * after a full fetch is done, shows the subscription status on the profile screen.
 */
public final class UiRunnable implements Runnable {
    public final ProfileCallback callback;
    public final int kind;

    public UiRunnable(ProfileCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 18) {
            callback.activity.updateSubscriptionView();
        }
    }
}
