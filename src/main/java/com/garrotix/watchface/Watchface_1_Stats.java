/*
 * Drives an analog watch face whose hands are rotated image views. initialize finds the face
 * image, the hands, the icons, the panels and the texts, then sets initialized, which every other
 * method checks first. updateTime turns calendar fields into hand angles, keeps the cached date
 * and weekday, and marks the texts dirty when the day changes. applyState switches hands, icons
 * and panel backgrounds between AWAKE and dimmed variants. updateInfoTexts formats the values, in
 * bold only while AWAKE.
 */
package com.garrotix.watchface;

import static com.garrotix.watchface.WatchfaceView.DisplayState.AWAKE;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotix.DiabetesData;
import com.garrotix.R;
import com.garrotix.watchface.WatchfaceView.DisplayState;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Watchface_1_Stats extends BaseWatchfaceStats {

    ImageView faceImage;
    ImageView hourHand;
    ImageView minuteHand;
    ImageView secondHand;

    ImageView bloodIcon;
    ImageView carbsIcon;
    ImageView bolusIcon;

    View glucosePanel;
    View carbsPanel;
    View bolusPanel;

    View datePanel;
    View weekdayPanel;

    View panel1;
    View panel2;
    View panel3;

    private TextView logoText;
    private TextView info1LeftText;
    private TextView info3LeftText;
    private TextView info2LeftText;
    private TextView activeInsulinText;
    private TextView dateText;
    private TextView weekdayText;

    /**
     * True when the layout holds the round face image; it picks the round background drawable in
     * updateIcons.
     */
    boolean roundFace = false;

    /**
     * Starts empty, and the "d" pattern always yields at least one digit, so the first updateDate
     * marks the texts dirty.
     */
    private String dayOfMonth = "";
    private String weekdayName = "";

    public Watchface_1_Stats(Context context) {
        super(context);
    }

    public Watchface_1_Stats(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Watchface_1_Stats(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        Log.d("GarroTix::Watchface_1_Stats", "initialize()");
        faceImage = (ImageView) findViewById(R.id.face_square);
        // A layout holds only one of the two face images, so a failed square lookup means the face
        // is round.
        if (faceImage == null) {
            faceImage = (ImageView) findViewById(R.id.face_round);
            roundFace = true;
        }

        panel1 = findViewById(R.id.panel_1);
        panel2 = findViewById(R.id.panel_2);
        panel3 = findViewById(R.id.panel_3);

        hourHand = (ImageView) findViewById(R.id.hand_hour);
        minuteHand = (ImageView) findViewById(R.id.hand_minute);
        secondHand = (ImageView) findViewById(R.id.hand_second);

        bloodIcon = (ImageView) findViewById(R.id.icon1);
        carbsIcon = (ImageView) findViewById(R.id.icon2);
        bolusIcon = (ImageView) findViewById(R.id.icon3);

        glucosePanel = findViewById(R.id.watchface_glucosePanel);
        carbsPanel = findViewById(R.id.watchface_carbsPanel);
        bolusPanel = findViewById(R.id.watchface_bolusPanel);

        datePanel = findViewById(R.id.watchface_datePanel);
        weekdayPanel = findViewById(R.id.watchface_weekdayPanel);

        logoText = (TextView) findViewById(R.id.logo);
        info1LeftText = (TextView) findViewById(R.id.watchface_info1L);
        info3LeftText = (TextView) findViewById(R.id.watchface_info3L);
        info2LeftText = (TextView) findViewById(R.id.watchface_info2L);
        activeInsulinText = (TextView) findViewById(R.id.watchface_activeInsulin);
        dateText = (TextView) findViewById(R.id.watchface_date);
        weekdayText = (TextView) findViewById(R.id.watchface_weekday);
        // Set last, so guarded methods only run once every lookup has been done.
        initialized = true;
    }

    @Override
    public void updateTime(Calendar calendar) {
        // View fields are null before initialize, so ticks are ignored until then.
        if (initialized) {
            // HOUR_OF_DAY % 12 folds 0–23 onto the 12-hour dial, so 15 becomes 3.
            setHandRotation(
                    calendar.get(Calendar.HOUR_OF_DAY) % 12,
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));
            updateDate(calendar);
            dateText.setText(dayOfMonth);
            weekdayText.setText(weekdayName);
            invalidate();
        }
    }

    /**
     * Angles are in degrees for View.setRotation. The hour hand moves 30° per hour plus 0.5° per
     * minute, so 3:30 gives 90 + 15 = 105. The cast truncates, so 3:31 gives 105.5, which becomes
     * 105. Minute and second hands move 6° per unit, so 45 seconds gives 270°.
     */
    private void setHandRotation(int hour, int minute, int second) {
        hourHand.setRotation((int) (hour * 30 + 0.5F * minute));
        minuteHand.setRotation(6 * minute);
        secondHand.setRotation(6 * second);
    }

    /**
     * Only the day is compared, since the weekday changes with it; textsDirty lets updateInfoTexts
     * redraw.
     */
    private void updateDate(Calendar calendar) {
        SimpleDateFormat mDayOfMonthFormat = new SimpleDateFormat("d");
        SimpleDateFormat mWeekdayNameFormat = new SimpleDateFormat("EEE");

        String dayOfMonthString = mDayOfMonthFormat.format(calendar.getTimeInMillis());
        String weekdayString = mWeekdayNameFormat.format(calendar.getTimeInMillis());
        if (!dayOfMonthString.equals(dayOfMonth)) {
            dayOfMonth = dayOfMonthString;
            weekdayName = weekdayString;
            textsDirty = true;
        }
        // Runs on every tick but returns early unless the data is loaded and the texts are dirty.
        updateInfoTexts();
    }

    /**
     * updateIcons reads the state field as it is after the base call, not the parameter.
     */
    @Override
    public void applyState(final DisplayState state) {
        super.applyState(state);
        updateIcons();
    }

    /**
     * The face image depends only on roundFace, because both state branches name the same
     * drawable. Hands swap to dimmed images outside AWAKE. The second hand is made INVISIBLE,
     * which keeps its layout space, and icons and panel backgrounds are cleared with 0.
     */
    private void updateIcons() {
        if (initialized) {
            faceImage.setImageResource(
                    roundFace ?
                            (state == AWAKE ? R.drawable.watch_bg_round_normal : R.drawable.watch_bg_round_normal) :
                            (state == AWAKE ? R.drawable.watch_bg_normal : R.drawable.watch_bg_normal));
            hourHand.setImageResource(state == AWAKE ? R.drawable.hand_hour_normal : R.drawable.hand_hour_dimmed);
            minuteHand.setImageResource(state == AWAKE ? R.drawable.hand_minute_normal : R.drawable.hand_minute_dimmed);
            secondHand.setImageResource(state == AWAKE ? R.drawable.hand_second_normal : R.drawable.hand_second_dimmed);

            secondHand.setVisibility(state == AWAKE ? View.VISIBLE : View.INVISIBLE);

            bloodIcon.setImageResource(state == AWAKE ? R.drawable.blood_drop_wear_face : 0);
            carbsIcon.setImageResource(state == AWAKE ? R.drawable.carbs_wear_face : 0);
            bolusIcon.setImageResource(state == AWAKE ? R.drawable.bolus_wear_face : 0);

            glucosePanel.setBackgroundResource(state == AWAKE ? R.drawable.info_background : 0);
            bolusPanel.setBackgroundResource(state == AWAKE ? R.drawable.info_background : 0);
            carbsPanel.setBackgroundResource(state == AWAKE ? R.drawable.info_background : 0);
            datePanel.setBackgroundResource(state == AWAKE ? R.drawable.info_background : 0);
            weekdayPanel.setBackgroundResource(state == AWAKE ? R.drawable.info_background : 0);
        }
    }

    /**
     * Posted to logoText so the drawable change runs on that view's thread; left and right get the
     * empty drawable.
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
     * Same posting as clearIcons, with the phone icon on the left.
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
     * A "-" value blanks the whole text, unit included. Otherwise, while AWAKE, value "120" and
     * unit u become "<b>120</b><br/><small>u</small>". In other states the bold tags are dropped.
     * The values are read under lock.
     */
    @Override
    protected void updateInfoTexts() {
        if (initialized && dataLoaded && textsDirty) {
            synchronized (lock) {
                if (state == AWAKE) {

                    // The label comes before the value here, the reverse of the digital face.
                    activeInsulinText.setText(Html.fromHtml(DiabetesData.activeInsulinLabel + "<br/>" + activeInsulinValue));

                    info1LeftText.setText(Html.fromHtml((info1Value.equals("-") ? "" : "<b>" + info1Value + "</b><br/><small>" + info1Unit + "</small>")));

                    info3LeftText.setText(Html.fromHtml((info3Value.equals("-") ? "" : "<b>" + info3Value + "</b><br/><small>" + info3Unit + "</small>")));
                    info2LeftText.setText(Html.fromHtml((info2Value.equals("-") ? "" : "<b>" + info2Value + "</b><br/><small>" + info2Unit + "</small>")));

                } else {

                    activeInsulinText.setText(Html.fromHtml(DiabetesData.activeInsulinLabel + "<br/>" + activeInsulinValue));

                    info1LeftText.setText(Html.fromHtml((info1Value.equals("-") ? "" : info1Value + "<br/><small>" + info1Unit + "</small>")));
                    info3LeftText.setText(Html.fromHtml((info3Value.equals("-") ? "" : info3Value + "<br/><small>" + info3Unit + "</small>")));
                    info2LeftText.setText(Html.fromHtml((info2Value.equals("-") ? "" : info2Value + "<br/><small>" + info2Unit + "</small>")));
                }
                // Cleared inside the lock so later ticks skip the work until a change marks the
                // texts dirty again.
                textsDirty = false;
            }
        }
    }

}
