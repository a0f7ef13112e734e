package screens;

import android.transition.Transition;

import com.garrotix.activities.CalculatorActivity;

/**
 * Clears the calculator's transitionRunning flag when its layout transition ends or is cancelled,
 * so the next beginTransition can animate again.
 */
public final class TransitionEndCallback implements Transition.TransitionListener {
    public final CalculatorActivity activity;

    public TransitionEndCallback(CalculatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        activity.transitionRunning = false;
    }

    @Override
    public void onTransitionCancel(Transition transition) {
        activity.transitionRunning = false;
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
