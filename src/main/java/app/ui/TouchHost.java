package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import bodymap.SiteCallback;

/**
 * Holds one content view that can be pinch-zoomed up to maxZoom. A tap, or a press held for
 * 501 ms (LongPressTimer), is passed to the receiver in window coordinates.
 */
public final class TouchHost extends FrameLayout {
    public Object receiver;
    public float maxZoom = 1f;
    public float zoom = 1f;
    public final ScaleGestureDetector scaleDetector;
    public LongPressTimer pressTimer;
    public float downX;
    public float downY;
    public long downTime;
    public boolean scaling;

    public TouchHost(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.setPivotX(detector.getFocusX());
                    child.setPivotY(detector.getFocusY());
                    child.setScaleX(zoom);
                    child.setScaleY(zoom);
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** The receiver gets the taps; it must be a SiteCallback. */
    public void setClickListner(Object receiver) {
        this.receiver = receiver;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scaling = false;
                downX = ev.getX();
                downY = ev.getY();
                downTime = ev.getEventTime();
                pressTimer = new LongPressTimer(this, toWindow(ev));
                pressTimer.start();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                scaling = true;
                cancelPress();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop) {
                    cancelPress();
                }
                break;
            case MotionEvent.ACTION_UP:
                boolean pressed = pressTimer != null;
                cancelPress();
                if (pressed && !scaling && ev.getEventTime() - downTime < 501 && receiver instanceof SiteCallback) {
                    MotionEvent w = toWindow(ev);
                    ((SiteCallback) receiver).onPointerTap(w.getX(), w.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelPress();
                break;
        }
        return true;
    }

    /** A copy of the event moved into window coordinates. */
    public MotionEvent toWindow(MotionEvent ev) {
        int[] loc = new int[2];
        getLocationInWindow(loc);
        MotionEvent copy = MotionEvent.obtain(ev);
        copy.offsetLocation(loc[0], loc[1]);
        return copy;
    }

    public void cancelPress() {
        if (pressTimer != null) {
            pressTimer.cancel();
            pressTimer = null;
        }
    }
}
