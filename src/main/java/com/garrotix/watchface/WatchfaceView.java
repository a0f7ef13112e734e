package com.garrotix.watchface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * A watch face drawn with views, shown by a {@link BaseWatchfaceActivity}: it looks up its views
 * once, then is told the time each second and whether the watch is awake.
 */
public abstract class WatchfaceView extends LinearLayout {

    public enum DisplayState {
        AWAKE,
        AMBIENT
    }

    protected DisplayState state = DisplayState.AWAKE;
    /** Set by initialize() once the views are looked up. */
    protected boolean initialized;

    public WatchfaceView(Context context) {
        super(context);
    }

    public WatchfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Looks up the face's views. */
    public abstract void initialize();

    public abstract void updateTime(Calendar calendar);

    public void applyState(DisplayState state) {
        this.state = state;
    }
}
