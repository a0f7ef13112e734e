package delegate;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import app.billing.tasks.MultiTypeHolder;

/**
 * Ends the fade-out of an action mode bar: hides the bar, drops the animation and applies the
 * window insets again. holder.secondary is the ThemeDelegate.
 */
public class AnimationEndListener extends ViewPropertyAnimatorListenerAdapter {
    public final MultiTypeHolder holder;
    public final int kind;

    public AnimationEndListener(MultiTypeHolder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(View view) {
        ThemeDelegate delegate = (ThemeDelegate) holder.secondary;
        delegate.actionModeView.setVisibility(View.GONE);
        if (delegate.animator != null) {
            delegate.animator.setListener(null);
        }
        delegate.animator = null;
        if (delegate.actionBarContainer != null) {
            ViewCompat.requestApplyInsets(delegate.actionBarContainer);
        }
    }
}
