/*
 * Touch handler that tints a view while it is pressed and, on release, opens a choice dialog
 * anchored to a spinner. ACTION_DOWN records the touch point and the spinner's on-screen position,
 * tints the background with pressedColor and posts a delayed action. Three things restore the
 * background and set cancelled: moving beyond touchSlop, the spinner shifting more than 10 px
 * vertically, or ACTION_CANCEL. confirm() opens the dialog only while cancelled is still false,
 * then sets it, so a press opens the dialog at most once.
 */
package app.ui2;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import app.fendaria.ActionRunnable;
import com.garrotix.activities.BaseActivity;
import app.ui.ItemSelectionListener;

public final class PressHighlightTouchListener implements View.OnTouchListener {
    public final BaseActivity activity;
    public Drawable background;
    /**
     * Set once a press is aborted or already handled; reset on each ACTION_DOWN.
     */
    public boolean cancelled;
    public float downX;
    public float downY;
    public final int highlightColor;
    public final int pressedColor;
    public final Spinner anchorView;
    public final int messageId;
    public final String[] items;
    /**
     * Spinner's screen position captured at ACTION_DOWN; later checks compare its y value with the
     * current one.
     */
    public final int[] anchorLocation;
    public final AdapterView.OnItemSelectedListener itemListener;
    /**
     * Finger movement allowed before a press is cancelled: 10 dp converted to pixels for the
     * current display.
     */
    public final float touchSlop;

    public PressHighlightTouchListener(int highlightColor, int pressedColor, int messageId, AdapterView.OnItemSelectedListener itemListener,
                                       Spinner view, BaseActivity activity, String[] items) {
        this.activity = activity;
        this.highlightColor = highlightColor;
        this.anchorView = view;
        this.pressedColor = pressedColor;
        this.messageId = messageId;
        this.items = items;
        this.itemListener = itemListener;
        anchorLocation = new int[]{0, 0};
        background = null;
        cancelled = false;
        downX = 0.0f;
        downY = 0.0f;
        touchSlop = UiHelper.dpToPx(10.0f, activity.getResources());
    }

    public final void confirm() {
        int[] anchorLoc = new int[]{0, 0};
        anchorView.getLocationOnScreen(anchorLoc);
        // A vertical shift of more than 10 px since the press began, for example from a scrolling
        // list, counts as a scroll, so only the tint is cleared.
        if (Math.abs(anchorLocation[1] - anchorLoc[1]) > 10) {
            resetHighlight();
        } else if (!cancelled) {
            cancelled = true;
            resetHighlight();
            activity.adjustLoadingCount(false, true);
            UiHelper.showChoiceDialog(
                    activity, activity.getString(messageId),
                    anchorView, items,
                    new ItemSelectionListener(this, 4)
            );
        }
    }

    /**
     * Undoes the pressed tint. A nonzero highlightColor is applied as a multiply tint; otherwise
     * gray is used before Lollipop, and from Lollipop on the filter is removed. background must
     * have been set by ACTION_DOWN first.
     */
    public final void resetHighlight() {
        if (highlightColor != 0) {
            background.setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
        } else if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        } else {
            background.clearColorFilter();
        }
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int[] anchorLoc;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            anchorView.getLocationOnScreen(anchorLocation);
            downX = event.getRawX();
            downY = event.getRawY();
            cancelled = false;
            // The view must have a background; it is kept so that resetHighlight can restore it
            // later.
            background = v.getBackground();
            background.setColorFilter(pressedColor, PorterDuff.Mode.MULTIPLY);
            v.postDelayed(new ActionRunnable(this, 19), 500L);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            anchorLoc = new int[]{0, 0};
            anchorView.getLocationOnScreen(anchorLoc);
            // Example: at a density of 3, touchSlop is 30 px. A finger that moved 20 px right and
            // 25 px down is about 32 px away, so the press is cancelled.
            if (Math.abs(anchorLocation[1] - anchorLoc[1]) > 10 ||
                    Math.hypot(downX - event.getRawX(), downY - event.getRawY()) > touchSlop) {
                resetHighlight();
                cancelled = true;
            }
        }
        // ACTION_UP is checked apart from DOWN and MOVE so that every release goes through
        // confirm, which chooses between opening the dialog and only clearing the tint.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            confirm();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            resetHighlight();
            cancelled = true;
        }
        // Returning true for every action keeps this listener receiving the rest of the gesture.
        return true;
    }
}
