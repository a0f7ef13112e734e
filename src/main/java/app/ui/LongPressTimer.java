/*
 * Waits once for 501 ms and then reports a tap at the saved MotionEvent's coordinates to
 * host.receiver, cast to MultiTypeHolder.
 */
package app.ui;

import android.os.CountDownTimer;
import android.view.MotionEvent;

import app.billing.tasks.MultiTypeHolder;

public final class LongPressTimer extends CountDownTimer {
    public final MotionEvent event;
    public final TouchHost host;

    public LongPressTimer(TouchHost host, MotionEvent event) {
        // The interval equals the total, so onTick does no work and only onFinish acts.
        super(501, 501);
        this.host = host;
        this.event = event;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // A failed cast or callback is printed and swallowed, so the error does not propagate out
        // of the timer callback.
        try {
            ((MultiTypeHolder) host.receiver).onPointerTap(event.getX(), event.getY());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
