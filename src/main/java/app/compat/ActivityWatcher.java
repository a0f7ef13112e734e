/*
 * Watches lifecycle callbacks for one activity so that, once it is destroyed without being started
 * again, a later pause of an activity with the stored token and the same hash posts a kind 2
 * ActionRunnable2 that stops it by reflection. The token arrives through a kind 0 runnable, and at
 * most one stop is posted.
 */
package app.compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
    public Object pendingToken;
    /**
     * Taken at construction, since the activity field is cleared on destroy and the pause check
     * still needs the hash.
     */
    public final int initialHash;
    public boolean destroyed = false;
    public boolean posted = false;
    public boolean started = false;
    public Activity activity;

    public ActivityWatcher(Activity activity) {
        this.activity = activity;
        this.initialHash = activity.hashCode();
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        // Only the watched activity counts; clearing the field keeps later started callbacks from
        // matching.
        if (this.activity == activity) {
            this.activity = null;
            this.destroyed = true;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        // posted limits this to one stop, and a started activity is left alone.
        if (this.destroyed && !this.posted && !this.started) {
            Object obj = this.pendingToken;
            // Any reflection failure is swallowed and leaves posted false, so a later pause may
            // try again.
            try {
                if (ActivityRecreator.tokenField.get(activity) != obj || activity.hashCode() != this.initialHash) {
                    return;
                }
                Object obj2 = ActivityRecreator.mainThreadField.get(activity);
                // Posted at the front of the queue so the stop runs before other pending messages;
                // the token is then cleared.
                ActivityRecreator.mainHandler.postAtFrontOfQueue(new ActionRunnable2(obj2, 2, obj, false));
                this.posted = true;
                this.pendingToken = null;
            } catch (Throwable unused) {
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        if (this.activity == activity) {
            this.started = true;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
    }
}
