/*
 * Draws an analog clock over a scaled background bitmap, with text blocks for the date, the
 * weekday and several values held outside this class, and redraws every second while interactive.
 * Each of the three engine factory methods builds a fresh WatchFaceEngine. The engine creates its
 * paints and layouts in onCreate, loads shape-specific bitmaps and offsets in onApplyWindowInsets,
 * sizes text in onSurfaceChanged, and paints everything in onDraw. onSurfaceChanged and
 * onPropertiesChanged read isRound, and onPropertiesChanged can fall back to
 * dimmedBackgroundBitmap, so both rely on onApplyWindowInsets having run. TimeTickHandler reposts
 * itself on whole-second boundaries until shouldUpdateTime turns false, and updateTimer restarts
 * it.
 */
package com.garrotix.watchface;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import androidx.core.content.ContextCompat;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.DynamicLayout;
import android.text.Layout;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.garrotix.AppConstants;
import com.garrotix.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Analog watch face with a ticking second hand.
 * <p>
 * In ambient mode the second hand is hidden and the dimmed background is drawn. With low-bit
 * ambient the hands are drawn white without anti-aliasing.
 * <p>
 * Run <code>adb -e shell setprop com.garrotix.watchface.AnalogWatchFaceService DEBUG</code>
 * to get detailed logs.
 */
public class AnalogWatchFaceService extends BaseWatchFaceService {
    /**
     * Tag for every log call here; each call is guarded by Log.isLoggable for this tag, so nothing
     * is built or logged unless that level is enabled.
     */
    private static final String TAG = "AnalogWatchFaceService";

    // Redraw interval in interactive mode.
    private static final long oneSecondMillis = TimeUnit.SECONDS.toMillis(1);

    /**
     * Like the other two factory methods below, this returns a newly built engine from
     * createEngine, not a shared one.
     */
    @Override
    public WatchFaceService.Engine b() {

        return createEngine();
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {

        return createEngine();
    }

    @Override
    public CanvasWatchFaceService.Engine a() {

        return createEngine();
    }

    /**
     * The engine is constructed first, and then initialize runs with the application context. This
     * happens on every call, so each new engine repeats that setup.
     */
    private WatchFaceEngine createEngine() {

        WatchFaceEngine engine = new WatchFaceEngine();

        initialize(getApplicationContext());

        return engine;
    }

    /**
     * Analog watch face engine.
     */
    private final class WatchFaceEngine extends CanvasWatchFaceService.Engine {
        /**
         * Replaces the calendar's zone with the one named in the broadcast's "time-zone" extra,
         * then resets its time so later field reads use that zone. It is registered only while the
         * face is visible.
         */
        final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                calendar.setTimeZone(TimeZone.getTimeZone(intent.getStringExtra("time-zone")));
                calendar.setTimeInMillis(System.currentTimeMillis());
            }
        };
        /**
         * Created in onCreate; message code 0 is the only one posted or handled.
         */
        Handler timeHandler;
        /**
         * True only while the interruption filter is NONE. It sets paint alpha here and in
         * onAmbientModeChanged, and it picks the background in onDraw.
         */
        boolean muted;
        Paint hourHandPaint;
        Paint minuteHandPaint;
        Paint secondHandPaint;
        Paint outlinePaint;
        /**
         * Both flags come from onPropertiesChanged and default to false until it runs.
         */
        boolean burnInProtection;
        boolean lowBitAmbient;
        /**
         * Shared by the time-zone receiver, onVisibilityChanged and onDraw; onDraw resets its time
         * on every frame, so only its zone carries over between calls.
         */
        GregorianCalendar calendar;
        /**
         * Prevents registering the receiver twice, or unregistering it when it isn't registered,
         * as visibility toggles.
         */
        boolean receiverRegistered = false;
        /**
         * Set by onPeekCardPositionUpdate; onDraw has a parameter with the same name that shadows
         * this field.
         */
        Rect bounds = null;
        SimpleDateFormat dayFormat;
        SimpleDateFormat weekdayFormat;
        boolean isRound;
        private Paint centerPaint;
        private Paint backgroundPaint;
        /**
         * Raw dimension values from onApplyWindowInsets; onDraw multiplies each by scaleFactor
         * before use.
         */
        private float dateXOffset;
        private float dateYOffset;
        private float weekdayXOffset;
        private float weekdayYOffset;

        /**
         * Private, so only the enclosing service can construct it, through createEngine.
         */
        private WatchFaceEngine() {}

        /**
         * super.onCreate runs first, then the tick handler, style, paints, calendar, layouts and
         * date formats. Each DynamicLayout is bound once to its text buffer and to textPaint, with
         * a fixed width of 200 or 90, and onDraw passes each layout to drawText together with its
         * buffer.
         */
        @SuppressLint("SimpleDateFormat")
        @Override
        public void onCreate(SurfaceHolder holder) {

            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "onCreate");

            super.onCreate(holder);

            timeHandler = new TimeTickHandler(this);

            // Tap events are enabled so the framework calls onTapCommand, and the system clock is
            // turned off because this face draws its own time.
            WatchFaceStyle.Builder styleBuilder = new WatchFaceStyle.Builder(AnalogWatchFaceService.this);
            styleBuilder.acceptsTapEvents = true;
            WatchFaceStyle.Builder peekStyleBuilder = styleBuilder.setCardPeekMode(1);
            peekStyleBuilder.backgroundVisibility = 0;
            peekStyleBuilder.showSystemUiTime = false;
            peekStyleBuilder.statusBarGravity = 48;
            peekStyleBuilder.hotwordIndicatorGravity = 48;
            setWatchFaceStyle(peekStyleBuilder.build());

            // Hour, minute and second hands get stroke widths of 5, 3 and 2 with round caps. The
            // hour and minute hands share one grey, and the second hand is opaque red.
            hourHandPaint = new Paint();
            hourHandPaint.setARGB(255, 200, 200, 200);
            hourHandPaint.setStrokeWidth(5.f);
            hourHandPaint.setAntiAlias(true);
            hourHandPaint.setStrokeCap(Paint.Cap.ROUND);

            minuteHandPaint = new Paint();
            minuteHandPaint.setARGB(255, 200, 200, 200);
            minuteHandPaint.setStrokeWidth(3.f);
            minuteHandPaint.setAntiAlias(true);
            minuteHandPaint.setStrokeCap(Paint.Cap.ROUND);

            secondHandPaint = new Paint();
            secondHandPaint.setARGB(255, 255, 0, 0);
            secondHandPaint.setStrokeWidth(2.f);
            secondHandPaint.setAntiAlias(true);
            secondHandPaint.setStrokeCap(Paint.Cap.ROUND);

            outlinePaint = new Paint();
            outlinePaint.setARGB(100, 255, 255, 255);
            outlinePaint.setStrokeWidth(2.f);
            outlinePaint.setAntiAlias(true);

            // Opaque black fill, used only for the centre disc drawn in ambient mode with burn-in
            // protection.
            centerPaint = new Paint();
            centerPaint.setARGB(255, 0, 0, 0);
            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setAntiAlias(false);

            backgroundPaint = new Paint();
            backgroundPaint.setARGB(255, 0, 0, 0);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setAntiAlias(false);

            calendar = new GregorianCalendar();

            activeInsulinLayout = new DynamicLayout(activeInsulinText, textPaint, 200, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            glucoseLayout = new DynamicLayout(glucoseText, textPaint, 90, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            extraLayout = new DynamicLayout(extraText, textPaint, 90, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            bolusLayout = new DynamicLayout(bolusText, textPaint, 90, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            secondExtraLayout = new DynamicLayout(secondExtraText, textPaint, 90, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            carbsLayout = new DynamicLayout(carbsText, textPaint, 90, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            dateLayout = new DynamicLayout(dateText, textPaint, 90, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            weekdayLayout = new DynamicLayout(weekdayText, textPaint, 90, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

            // "d" gives the day of month without padding (for example 7), and "EEE" gives the
            // short weekday name in the default locale. onDraw sets their zone before each use.
            dayFormat = new SimpleDateFormat("d");
            weekdayFormat = new SimpleDateFormat("EEE");
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {

            // isRound chooses the round or square variant of every bitmap and offset loaded below.
            // Each drawable is cast to BitmapDrawable, so these resources must be bitmap drawables
            // or the cast throws.
            super.onApplyWindowInsets(insets);

            // Load resources that have alternate values for round watches.
            isRound = insets.isRound();
            Resources resources = getResources();
            Drawable backgroundDrawable = ContextCompat.getDrawable(getBaseContext(), isRound
                    ? R.drawable.watch_analog_round_normal : R.drawable.watch_analog_square_normal);
            backgroundBitmap = ((BitmapDrawable)backgroundDrawable).getBitmap();

            Drawable dimmedBackgroundDrawable = ContextCompat.getDrawable(getBaseContext(), isRound
                    ? R.drawable.watch_analog_round_dimmed : R.drawable.watch_analog_square_dimmed);
            dimmedBackgroundBitmap = ((BitmapDrawable)dimmedBackgroundDrawable).getBitmap();

            // Get the default offset
            activeInsulinXOffset = resources.getDimension(isRound
                    ? R.dimen.analog_active_insulin_x_offset_round : R.dimen.analog_active_insulin_x_offset_square);
            activeInsulinYOffset = resources.getDimension(isRound
                    ? R.dimen.analog_active_insulin_y_offset_round : R.dimen.analog_active_insulin_y_offset_square);

            glucoseXOffset = resources.getDimension(isRound
                    ? R.dimen.analog_glucose_x_offset_round : R.dimen.analog_glucose_x_offset_square);
            glucoseYOffset = resources.getDimension(isRound
                    ? R.dimen.analog_glucose_y_offset_round : R.dimen.analog_glucose_y_offset_square);
            bolusXOffset = resources.getDimension(isRound
                    ? R.dimen.analog_bolus_x_offset_round : R.dimen.analog_bolus_x_offset_square);
            bolusYOffset = resources.getDimension(isRound
                    ? R.dimen.analog_bolus_y_offset_round : R.dimen.analog_bolus_y_offset_square);
            carbsXOffset = resources.getDimension(isRound
                    ? R.dimen.analog_carbs_x_offset_round : R.dimen.analog_carbs_x_offset_square);
            carbsYOffset = resources.getDimension(isRound
                    ? R.dimen.analog_carbs_y_offset_round : R.dimen.analog_carbs_y_offset_square);

            // The date and weekday offsets are private engine fields and are scaled the same way
            // in onDraw as the offsets above.
            dateXOffset = resources.getDimension(isRound
                    ? R.dimen.analog_date_x_offset_round : R.dimen.analog_date_x_offset_square);
            dateYOffset = resources.getDimension(isRound
                    ? R.dimen.analog_date_y_offset_round : R.dimen.analog_date_y_offset_square);
            weekdayXOffset = resources.getDimension(isRound
                    ? R.dimen.analog_weekday_x_offset_round : R.dimen.analog_weekday_x_offset_square);
            weekdayYOffset = resources.getDimension(isRound
                    ? R.dimen.analog_weekday_y_offset_round : R.dimen.analog_weekday_y_offset_square);
        }

        /**
         * scaleFactor comes from the surface width and is used again in onDraw to scale every text
         * offset. The small text is half the normal size: with a scale of 1.5 and a default size
         * of 20, the sizes are 30 and 15.
         */
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            // Scale the text to the width of the screen
            scaleFactor = AnalogWatchFaceService.getScaleFactor(width);

            float defaultTS = getResources().getDimension(isRound
                    ? R.dimen.analog_text_size_round : R.dimen.analog_text_size);

            textPaint.setTextSize(scaleFactor * defaultTS);
            smallTextPaint.setTextSize((scaleFactor * defaultTS) / 2);
        }

        @Override
        public void onDestroy() {

            // Pending tick messages are dropped first so the handler posts no further redraws for
            // a destroyed engine.
            timeHandler.removeMessages(0);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {

            super.onPropertiesChanged(properties);

            // Absent keys count as false, so a device that reports neither flag keeps the ordinary
            // dimmed background and anti-aliasing.
            lowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            burnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);

            // The low-bit dimmed variant is used when either flag is set; otherwise ambient mode
            // reuses the normal dimmed bitmap.
            Drawable dimmedBackgroundDrawableLowBit = (lowBitAmbient || burnInProtection) ?
                    ContextCompat.getDrawable(getBaseContext(), isRound ?
                            R.drawable.watch_analog_round_dimmed_lowbit : R.drawable.watch_analog_square_dimmed_lowbit) : null;

            ambientBackgroundBitmap = dimmedBackgroundDrawableLowBit != null ?
                    ((BitmapDrawable)dimmedBackgroundDrawableLowBit).getBitmap() : dimmedBackgroundBitmap;

            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + lowBitAmbient);
        }

        /**
         * Redraws on the system's periodic time tick; in ambient mode the one-second handler is
         * stopped, so this is the periodic redraw there.
         */
        @Override
        public void onTimeTick() {

            super.onTimeTick();

            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "onTimeTick: ambient = " + ambientMode);

            invalidate();
        }

        /**
         * The bold typeface is used only when ambient mode and burn-in protection are both active.
         * The method ends with updateTimer, which stops the one-second ticks on entering ambient
         * mode and restarts them on leaving it.
         */
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {

            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);

            textPaint.setTypeface(inAmbientMode && burnInProtection ? boldTypeface : normalTypeface);
            smallTextPaint.setTypeface(inAmbientMode && burnInProtection ? boldTypeface : normalTypeface);

            // Only low-bit screens change anti-aliasing and colors. The interactive branch
            // restores the ARGB values set in onCreate, with the mute alpha while muted, so the
            // two places must be kept in step.
            if (lowBitAmbient) {
                // Anti-aliasing is on in interactive mode and off in low-bit ambient mode.
                boolean antiAlias = !inAmbientMode;

                hourHandPaint.setAntiAlias(antiAlias);
                minuteHandPaint.setAntiAlias(antiAlias);
                secondHandPaint.setAntiAlias(antiAlias);
                textPaint.setAntiAlias(antiAlias);

                if (inAmbientMode) {
                    hourHandPaint.setARGB(255, 255, 255, 255);
                    minuteHandPaint.setARGB(255, 255, 255, 255);
                    secondHandPaint.setARGB(255, 255, 255, 255);
                    textPaint.setARGB(255, 255, 255, 255);
                } else {
                    hourHandPaint.setARGB(muted ? 100 : 255, 200, 200, 200);
                    minuteHandPaint.setARGB(muted ? 100 : 255, 200, 200, 200);
                    secondHandPaint.setARGB(muted ? 80 : 255, 255, 0, 0);
                    textPaint.setARGB(muted ? 100 : 255, 255, 255, 255);
                }
            }

            invalidate();
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {

            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the NONE filter counts as mute; every other filter leaves the face at full
            // alpha.
            boolean inMuteMode = interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE;

            // Dim the hands and text in mute mode.
            if (muted != inMuteMode) {
                muted = inMuteMode;

                int alpha = inMuteMode ? 100 : 255;

                // setAlpha keeps each paint's current RGB, so in low-bit ambient the hands stay
                // white and only their alpha changes. The second hand dims further than the rest,
                // to 80 against 100.
                hourHandPaint.setAlpha(alpha);
                minuteHandPaint.setAlpha(alpha);
                secondHandPaint.setAlpha(inMuteMode ? 80 : 255);
                textPaint.setAlpha(alpha);

                invalidate();
            }
        }

        @Override
        public void onPeekCardPositionUpdate(Rect rect) {

            // onDraw does not read this field, because its own bounds parameter hides it.
            bounds = rect;
        }

        /**
         * The background goes down first, then the text blocks, then the hands, so the hands paint
         * over the text. The calendar is refreshed from the system clock each frame, which keeps
         * the hands current no matter which event caused the redraw.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            // Scale factor for the text offsets
            float _W = scaleFactor;

            calendar.setTimeInMillis(System.currentTimeMillis());

            // Draw the background, scaled to fit.
            int w_ = bounds.width();
            int h_ = bounds.height();

            // Use Bitmap for both Active and NonActive view
            if (ambientMode) {
                // A copy is rescaled only when it is missing or the surface size differs; on a
                // 400x400 surface it is built once and then reused every second.
                if (scaledAmbientBackgroundBitmap == null || scaledAmbientBackgroundBitmap.getWidth() != w_
                        || scaledAmbientBackgroundBitmap.getHeight() != h_)
                    scaledAmbientBackgroundBitmap = Bitmap.createScaledBitmap(ambientBackgroundBitmap, w_, h_, true);

                canvas.drawBitmap(scaledAmbientBackgroundBitmap, 0, 0, muted && !lowBitAmbient ? mutedPaint : null);
            } else {
                if (scaledBackgroundBitmap == null || scaledBackgroundBitmap.getWidth() != w_
                        || scaledBackgroundBitmap.getHeight() != h_)
                    scaledBackgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, w_, h_, true);

                if (scaledDimmedBackgroundBitmap == null || scaledDimmedBackgroundBitmap.getWidth() != w_
                        || scaledDimmedBackgroundBitmap.getHeight() != h_)
                    scaledDimmedBackgroundBitmap = Bitmap.createScaledBitmap(dimmedBackgroundBitmap, w_, h_, true);

                canvas.drawBitmap(muted ? scaledDimmedBackgroundBitmap : scaledBackgroundBitmap, 0, 0, null);
            }

            // Localise the X/Y offset
            float X_OFFSET = activeInsulinXOffset * _W;
            float Y_OFFSET = activeInsulinYOffset * _W;

            // Active Insulin
            String line = "<b>" + AppConstants.activeInsulinLabel + "</b>";

            if (activeInsulinValue != null)
                line += "<br/>" + activeInsulinValue;

            drawText(canvas, line, activeInsulinLayout, activeInsulinText, X_OFFSET, Y_OFFSET);

            // Glucose Level Display
            X_OFFSET = glucoseXOffset * _W;
            Y_OFFSET = glucoseYOffset * _W;

            // A null value and the string "-" both show a bare "-". Any other value is followed by
            // its detail in small text, e.g. "120" and "x" give "120<br/><small>x</small>".
            drawText(canvas, glucoseValue != null && !glucoseValue.equals("-") ? glucoseValue + "<br/><small>" + glucoseDetail + "</small>" : "-", glucoseLayout, glucoseText, X_OFFSET, Y_OFFSET);

            // Bolus Level Display
            X_OFFSET = bolusXOffset * _W;
            Y_OFFSET = bolusYOffset * _W;

            drawText(canvas, bolusValue != null && !bolusValue.equals("-") ? bolusValue + "<br/><small>" + bolusDetail + "</small>" : "-", bolusLayout, bolusText, X_OFFSET, Y_OFFSET);

            // Carbs Level Display
            X_OFFSET = carbsXOffset * _W;
            Y_OFFSET = carbsYOffset * _W;

            drawText(canvas, carbsValue != null && !carbsValue.equals("-") ? carbsValue + "<br/><small>" + carbsDetail + "</small>" : "-", carbsLayout, carbsText, X_OFFSET, Y_OFFSET);

            // Date Display
            X_OFFSET = dateXOffset * _W;
            Y_OFFSET = dateYOffset * _W;

            // Each SimpleDateFormat keeps its own zone, so copying the calendar's zone every frame
            // makes a zone change from the receiver or onVisibilityChanged reach the date and
            // weekday text.
            dayFormat.setTimeZone(calendar.getTimeZone());
            weekdayFormat.setTimeZone(calendar.getTimeZone());
            drawText(canvas, dayFormat.format(calendar.getTimeInMillis()), dateLayout, dateText, X_OFFSET, Y_OFFSET);

            // Weekday Display
            X_OFFSET = weekdayXOffset * _W;
            Y_OFFSET = weekdayYOffset * _W;

            drawText(canvas, weekdayFormat.format(calendar.getTimeInMillis()), weekdayLayout, weekdayText, X_OFFSET, Y_OFFSET);

            // Find the center of the whole surface.
            float centerX = w_ / 2f;
            float centerY = h_ / 2f;

            // Compute rotations and lengths for the clock hands.
            float secondsRotation = calendar.get(Calendar.SECOND) / 30f * (float)Math.PI;
            int minutes = calendar.get(Calendar.MINUTE);
            float minutesRotation = minutes / 30f * (float)Math.PI;
            float hoursRotation = (calendar.get(Calendar.HOUR_OF_DAY) + (minutes / 60f)) / 6f * (float)Math.PI;

            // The lengths depend only on half the width: a 400-pixel-wide surface gives 180, 160
            // and 120 for the second, minute and hour hands.
            float secondLength = centerX - 20;
            float minuteHandLength = centerX - 40;
            float hourHandLength = centerX - 80;

            // The end point uses sin for x and -cos for y because canvas y grows downward, so a
            // rotation of 0 points straight up to 12.
            if (!ambientMode)
                canvas.drawLine(centerX, centerY, centerX + (float)Math.sin(secondsRotation) * secondLength, centerY + -(float)Math.cos(secondsRotation) * secondLength, secondHandPaint);

            canvas.drawLine(centerX, centerY, centerX + (float)Math.sin(minutesRotation) * minuteHandLength, centerY + -(float)Math.cos(minutesRotation) * minuteHandLength, minuteHandPaint);

            canvas.drawLine(centerX, centerY, centerX + (float)Math.sin(hoursRotation) * hourHandLength, centerY + -(float)Math.cos(hoursRotation) * hourHandLength, hourHandPaint);

            // The 10-pixel disc is painted last so it covers the point where the hands meet.
            if (ambientMode && burnInProtection) {
                // Draw a black circle over the center in ambient mode with burn-in protection.
                canvas.drawCircle(centerX, centerY, 10.f, centerPaint);
            }
        }

        /**
         * When visible, the receiver is registered at most once and the zone is reset to the
         * device default. When hidden, the receiver is unregistered before onWatchFaceHidden. Both
         * branches end with updateTimer so ticks start or stop with visibility.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {

            super.onVisibilityChanged(visible);
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "onVisibilityChanged: " + visible);

            if (visible) {
                onWatchFaceVisible();

                if (!receiverRegistered) {
                    receiverRegistered = true;
                    IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                    registerReceiver(timeZoneReceiver, filter);
                }

                // Update time zone in case it changed while we weren't visible.
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.setTimeInMillis(System.currentTimeMillis());
            } else {
                if (receiverRegistered) {
                    receiverRegistered = false;
                    unregisterReceiver(timeZoneReceiver);
                }
                onWatchFaceHidden();
            }
            updateTimer();
        }

        /**
         * Starts/stops the {@link #timeHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {

            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "updateTimer");

            timeHandler.removeMessages(0);
            if (shouldUpdateTime())
                timeHandler.sendEmptyMessage(0);
        }

        /**
         * Returns whether the {@link #updateTimer} timer should be running. The timer should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldUpdateTime() {

            // Ticks run only while visible and while ambientMode is false.
            return isVisible() && !ambientMode;
        }

        /**
         * Taps are forwarded to the enclosing service's own onTapCommand, not to the engine's
         * super implementation.
         */
        @Override
        public void onTapCommand(int tapType, int x, int y) {

            AnalogWatchFaceService.this.onTapCommand(tapType, x, y);
        }
    } /* WatchFaceEngine */

    /**
     * Redraws the watch face every second while it is visible and in interactive mode.
     */
    static final class TimeTickHandler extends Handler {
        /**
         * Held weakly so pending messages in the queue do not keep the engine alive.
         */
        WeakReference<WatchFaceEngine> engineRef;

        public TimeTickHandler(WatchFaceEngine engine) {

            engineRef = new WeakReference(engine);
        }

        @Override
        public void handleMessage(Message msg) {

            // Only code 0 is handled, and other codes are ignored. Each tick redraws and then
            // reposts itself to the next second boundary while shouldUpdateTime is true. Once it
            // is false, the chain ends until updateTimer posts again.
            switch (msg.what) {
                case 0:
                    if (Log.isLoggable(TAG, Log.VERBOSE))
                        Log.v(TAG, "updating time");

                    engineRef.get().invalidate();

                    if (engineRef.get().shouldUpdateTime()) {
                        long timeMs = System.currentTimeMillis();

                        sendEmptyMessageDelayed(0, oneSecondMillis - (timeMs % oneSecondMillis));
                    }
                    break;
            }
        }
    } /* Handler */
}
