/*
 * Drives a digital watch face and shows each time digit in its own TextView. initialize looks up
 * every child view once and then sets initialized, and every other method does nothing until it
 * has run. updateTime works out the hour, minute, AM/PM suffix and a blinking separator. It also
 * caches the day of month and weekday and marks the texts dirty when the day changes, then
 * refreshes the info texts. applyState switches borders and button backgrounds on only while
 * AWAKE. The icon methods post drawable changes to the logo view.
 */
package com.garrotix.watchface;

import static com.garrotix.watchface.WatchfaceView.DisplayState.AWAKE;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garrotix.DiabetesData;
import com.garrotix.R;
import com.garrotix.watchface.WatchfaceView.DisplayState;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WatchfaceStats extends BaseWatchfaceStats {

    private TextView hour1Display;
    private TextView hour2Display;
    private TextView minute1Display;
    private TextView minute2Display;
    private TextView separatorDisplay;
    private TextView suffixDisplay;
    private TextView logoText;
    private TextView dateText;
    private TextView weekdayText;
    private TextView activeInsulinText;
    private TextView info1LeftText;
    private TextView info1RightText;
    private TextView info3LeftText;
    private TextView info3RightText;
    private View facePanel;
    private View activeInsulinPanel;
    private View timePanel;
    /**
     * Set by initialize when the layout has no square panel; applyState then borders the whole
     * face panel instead of only the time panel.
     */
    private boolean roundFace = false;

    /**
     * Null until the first updateTime, so the first comparison with a formatted day always differs
     * and marks the texts dirty.
     */
    private String dayOfMonth;
    private String weekdayName;

    public WatchfaceStats(Context context) {
        super(context);
    }

    public WatchfaceStats(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchfaceStats(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        Log.d("GarroTix::WatchfaceStats", "initialize()");
        facePanel = findViewById(R.id.panel_square);
        // A layout holds either the square or the round panel, so a failed square lookup means the
        // face is round.
        if (facePanel == null) {
            facePanel = findViewById(R.id.panel_round);
            roundFace = true;
        }
        timePanel = findViewById(R.id.time_panel);
        activeInsulinPanel = findViewById(R.id.activeInsulin_panel);
        hour1Display = (TextView) findViewById(R.id.hour1_display);
        hour2Display = (TextView) findViewById(R.id.hour2_display);
        minute1Display = (TextView) findViewById(R.id.min1_display);
        minute2Display = (TextView) findViewById(R.id.min2_display);
        separatorDisplay = (TextView) findViewById(R.id.separator_display);
        suffixDisplay = (TextView) findViewById(R.id.suffix_display);
        logoText = (TextView) findViewById(R.id.logo);
        info1LeftText = (TextView) findViewById(R.id.watchface_info1L);
        info1RightText = (TextView) findViewById(R.id.watchface_info1R);
        info3LeftText = (TextView) findViewById(R.id.watchface_info3L);
        info3RightText = (TextView) findViewById(R.id.watchface_info3R);
        activeInsulinText = (TextView) findViewById(R.id.watchface_activeInsulin);
        dateText = (TextView) findViewById(R.id.watchface_date);
        weekdayText = (TextView) findViewById(R.id.watchface_weekday);
        // Set only after every lookup, so guarded methods never reach a view field that is still
        // null.
        initialized = true;
    }

    @Override
    public void updateTime(Calendar calendar) {
        // Before initialize the view fields are null, so time ticks are ignored.
        if (initialized) {
            updateTimeDisplay(calendar);
            dateText.setText(dayOfMonth);
            weekdayText.setText(weekdayName);
            invalidate();
        }
    }

    /**
     * Formatters are built on each call, so a change to the 24-hour setting takes effect on the
     * next tick.
     */
    private void updateTimeDisplay(Calendar calendar) {
        boolean is24Hour = DateFormat.is24HourFormat(getContext());
        // "HH" always gives two digits, but "h" gives one or two: at 9:05 pm it gives "9", so
        // hour1 is blank and hour2 shows 9; at 10 it gives "10", split as 1 and 0.
        SimpleDateFormat mHourFormat = new SimpleDateFormat(is24Hour ? "HH" : "h");
        SimpleDateFormat mMinuteFormat = new SimpleDateFormat("mm");
        SimpleDateFormat mSuffixFormat = new SimpleDateFormat("a");
        SimpleDateFormat mDayOfMonthFormat = new SimpleDateFormat("d");
        SimpleDateFormat mWeekdayNameFormat = new SimpleDateFormat("EEE");

        String hourString = mHourFormat.format(calendar.getTimeInMillis());
        String minuteString = mMinuteFormat.format(calendar.getTimeInMillis());
        int second = calendar.get(Calendar.SECOND);
        String dayOfMonthString = mDayOfMonthFormat.format(calendar.getTimeInMillis());
        String weekdayString = mWeekdayNameFormat.format(calendar.getTimeInMillis());
        // Day and weekday change together, so only the day is compared; setting textsDirty lets
        // updateInfoTexts redraw on its next call.
        if (!dayOfMonthString.equals(dayOfMonth)) {
            dayOfMonth = dayOfMonthString;
            weekdayName = weekdayString;
            textsDirty = true;
        }

        if (is24Hour) {
            hour1Display.setText("" + hourString.charAt(0));
            hour2Display.setText("" + hourString.charAt(1));
        } else {
            hour1Display.setText("" + (hourString.length() > 1 ? hourString.charAt(0) : ""));
            hour2Display.setText("" + (hourString.length() > 1 ? hourString.charAt(1) : hourString.charAt(0)));
        }
        minute1Display.setText("" + minuteString.charAt(0));
        minute2Display.setText("" + minuteString.charAt(1));
        // While awake the separator blinks on odd seconds
        separatorDisplay.setText(state == AWAKE && second % 2 != 0 ? "" : ":");
        // The "a" pattern yields the AM/PM marker, lowercased for display, for example "pm"; in
        // 24-hour mode the suffix is blanked.
        suffixDisplay.setText(is24Hour ? "" : mSuffixFormat.format(calendar.getTimeInMillis()).toLowerCase());

        // Called on every tick, but it returns at once unless data is loaded and the texts are
        // dirty.
        updateInfoTexts();
    }

    /**
     * Posted to logoText so the drawable change runs on that view's thread, whatever thread calls
     * this; left and right both get the empty drawable and top and bottom get none.
     */
    @Override
    void clearIcons() {
        if (initialized) {
            logoText.post(new Runnable() {
                public void run() {
                    logoText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.empty,
                            0,
                            R.drawable.empty,
                            0);
                }
            });
        }
    }

    /**
     * Same posting as clearIcons, but with the phone icon on the left.
     */
    @Override
    void showPhoneIcon() {
        if (initialized) {
            logoText.post(new Runnable() {
                public void run() {
                    logoText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.phone_icon,
                            0,
                            R.drawable.empty,
                            0);
                }
            });
        }
    }

    /**
     * Backgrounds are chosen from this.state as it stands after super.applyState, not from the
     * parameter; 0 clears the background in every state other than AWAKE.
     */
    @Override
    public void applyState(DisplayState state) {
        super.applyState(state);
        if (initialized) {
            if (roundFace) {
                facePanel.setBackgroundResource(this.state == AWAKE ? R.drawable.oval_border : 0);
            } else {
                timePanel.setBackgroundResource(this.state == AWAKE ? R.drawable.rounded_border : 0);
            }
            info3LeftText.setBackgroundResource(this.state == AWAKE ? R.drawable.button_normal : 0);
            info3RightText.setBackgroundResource(this.state == AWAKE ? R.drawable.button_normal : 0);
            info1LeftText.setBackgroundResource(this.state == AWAKE ? R.drawable.button_normal : 0);
            info1RightText.setBackgroundResource(this.state == AWAKE ? R.drawable.button_normal : 0);
            activeInsulinPanel.setBackgroundResource(this.state == AWAKE ? R.drawable.button_normal : 0);
        }
    }

    /**
     * Runs only when the views exist, data is loaded and something marked the texts dirty; the
     * shared values are read under lock, and the flag is cleared so the next tick skips the work.
     */
    @Override
    protected void updateInfoTexts() {
        if (initialized && dataLoaded && textsDirty) {
            synchronized (lock) {
                activeInsulinText.setText(Html.fromHtml(activeInsulinValue + "<br/>" + DiabetesData.activeInsulinLabel));

                // A value of "-" is shown alone, without the label line; for example "5.4" becomes
                // "5.4", a line break, then the label.
                info1LeftText.setText(Html.fromHtml(info1Value + (info1Value.equals("-") ? "" : ("<br/>" + DiabetesData.info1Label)).toString()));
                info1RightText.setText(info1Unit);

                // info3Value is passed as HTML without a label, and its unit goes to the
                // right-hand text.
                info3LeftText.setText(Html.fromHtml(info3Value));
                info3RightText.setText(info3Unit);

                textsDirty = false;
            }
        }
    }

}
