package com.garrotix.watchface;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A view watch face showing the phone's values of the day ("/message_stats": active insulin, then
 * time and value of glucose, carbs and insulin): info 1 is glucose, info 2 carbs, info 3 insulin,
 * each with its time.
 */
public abstract class BaseWatchfaceStats extends WatchfaceView {

    protected final Object lock = new Object();
    protected boolean dataLoaded;
    /** The texts change on the next updateInfoTexts(). */
    protected boolean textsDirty;
    protected String activeInsulinValue;
    protected String info1Value;
    protected String info1Unit;
    protected String info2Value;
    protected String info2Unit;
    protected String info3Value;
    protected String info3Unit;

    public BaseWatchfaceStats(Context context) {
        super(context);
    }

    public BaseWatchfaceStats(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseWatchfaceStats(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Takes the phone's reply and shows it. */
    public void setStats(String reply) {
        String[] fields = reply.split("\\|", -1);
        synchronized (lock) {
            activeInsulinValue = fields[0];
            info1Unit = fields[1];
            info1Value = fields[2];
            info2Unit = fields[3];
            info2Value = fields[4];
            info3Unit = fields[5];
            info3Value = fields[6];
            dataLoaded = true;
            textsDirty = true;
        }
        updateInfoTexts();
    }

    /** No phone connected. */
    abstract void clearIcons();

    /** The phone is connected. */
    abstract void showPhoneIcon();

    protected abstract void updateInfoTexts();
}
