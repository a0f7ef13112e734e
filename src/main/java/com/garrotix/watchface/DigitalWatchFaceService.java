/*
 * Draws a digital watch face: the day of month and day name, the hour and minute with a blinking
 * colon, an optional am/pm marker, and active insulin, glucose and bolus readouts over a
 * background bitmap scaled to the surface. Each engine callback updates shared drawing state
 * before onDraw reads it: insets choose round or square resources, the surface width sets the
 * scale and text sizes, display properties choose the ambient background, and ambient and
 * interruption-filter changes adjust typefaces, alpha and the tick interval. While the face is
 * visible and not in ambient mode, TimeTickHandler redraws on a self-rescheduling message aligned
 * to updateInterval; in ambient mode, redraws come from onTimeTick. Many fields used here, such as
 * scaleFactor, ambientMode, textPaint and the bitmaps, are not declared in this class.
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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import androidx.core.content.ContextCompat;

import com.garrotix.AppConstants;
import com.garrotix.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DigitalWatchFaceService extends BaseWatchFaceService {

    /**
     * Sixty thousand milliseconds; onInterruptionFilterChanged uses it as the tick interval while
     * the filter value is 3.
     */
    private static final long ambientUpdateInterval = TimeUnit.MINUTES.toMillis(1);
    /**
     * Written by onApplyWindowInsets and read later by updateTextSizes and onPropertiesChanged, so
     * those two use whatever shape was last reported.
     */
    private boolean isRound;

    /**
     * All three factory methods build the engine the same way, through newEngine.
     */
    @Override
    public final CanvasWatchFaceService.Engine a() {
        return newEngine();
    }

    @Override
    public final WatchFaceService.Engine b() {
        return newEngine();
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return newEngine();
    }


    /**
     * The engine is constructed before initialize runs, so the engine's field initializers,
     * including is24Hour, run first.
     */
    private WatchFaceEngine newEngine() {
        WatchFaceEngine engine = new WatchFaceEngine();
        initialize(getApplicationContext());
        return engine;
    }

    private final class WatchFaceEngine extends CanvasWatchFaceService.Engine {
        /**
         * Handles zone-change broadcasts while registered: the zone is taken from the "time-zone"
         * extra, and the time is refreshed so the next draw uses the new zone.
         */
        final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                calendar.setTimeZone(TimeZone.getTimeZone(intent.getStringExtra("time-zone")));
                calendar.setTimeInMillis(System.currentTimeMillis());
            }
        };
        Paint hourPaint;
        Paint minutePaint;
        Paint amPmPaint;
        Paint colonPaint;
        /**
         * Measured in updateTextSizes; onDraw uses it both as the colon's advance and as the gap
         * before the am/pm text.
         */
        float colonWidth;
        /**
         * True while the interruption filter is 3; it dims the paints, swaps in the dimmed
         * background, and keeps the colon lit.
         */
        boolean priorityMode;
        String amString;
        String pmString;
        SimpleDateFormat dayOfMonthFormat;
        SimpleDateFormat dayNameFormat;
        SimpleDateFormat hourFormat;
        SimpleDateFormat minuteFormat;
        SimpleDateFormat amPmFormat;
        Paint boundsPaint;
        GregorianCalendar calendar;
        /**
         * Raw dimension values; onDraw multiplies both by scaleFactor before it positions the date
         * and time row.
         */
        float offsetY;
        float offsetX;
        Handler updateHandler;
        boolean colonVisible;
        Paint accentPaint;
        /**
         * In milliseconds: 500 normally, or ambientUpdateInterval while the filter value is 3;
         * TimeTickHandler aligns each delay to it.
         */
        public long updateInterval = 500;
        /**
         * Stays null until a peek card position arrives; onDraw paints it black only in ambient
         * mode with burn-in protection.
         */
        Rect bounds = null;
        /**
         * Keeps registerReceiver and unregisterReceiver paired, so repeated visibility events with
         * the same value do not register twice or unregister a receiver that is not registered.
         */
        boolean receiverRegistered = false;
        /**
         * Read once when the engine is constructed; onDraw uses it to decide whether the am/pm
         * text is drawn at all.
         */
        boolean is24Hour = DateFormat.is24HourFormat(getBaseContext());

        private WatchFaceEngine() {
        }

        @SuppressLint("SimpleDateFormat")
		@Override
        public final void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable("DigitalWatchFaceService", 3)) {
                Log.d("DigitalWatchFaceService", "onCreate");
            }
            super.onCreate(holder);
            // The handler keeps only a weak reference to this engine, so messages waiting in the
            // queue do not keep a destroyed engine reachable.
            updateHandler = new TimeTickHandler(this);
            WatchFaceStyle.Builder styleBuilder = new WatchFaceStyle.Builder(DigitalWatchFaceService.this);
            styleBuilder.acceptsTapEvents = true;
            WatchFaceStyle.Builder cardStyleBuilder = styleBuilder.setCardPeekMode(0);
            cardStyleBuilder.backgroundVisibility = 0;
            cardStyleBuilder.showSystemUiTime = false;
            cardStyleBuilder.statusBarGravity = 48;
            cardStyleBuilder.hotwordIndicatorGravity = 48;
            setWatchFaceStyle(cardStyleBuilder.build());
            amString = "am";
            pmString = "pm";

            // "HH" gives a zero-padded 0 to 23 hour, and "h" gives 1 to 12 without padding, which
            // is then followed by the lowercased am/pm text.
            String hourFormatString = DateFormat.is24HourFormat(getBaseContext()) ? "HH" : "h";
            hourFormat = new SimpleDateFormat(hourFormatString);
            minuteFormat = new SimpleDateFormat("mm");
            amPmFormat = new SimpleDateFormat("a");

            dayOfMonthFormat = new SimpleDateFormat("d");
            dayNameFormat = new SimpleDateFormat("EEE");

            // updateTextSizes and onAmbientModeChanged set these paints, so they must exist before
            // either of those runs.
            hourPaint = createPaint(ContextCompat.getColor(getBaseContext(), R.color.watch_face_text), normalTypeface);
            minutePaint = createPaint(ContextCompat.getColor(getBaseContext(), R.color.watch_face_text), normalTypeface);

            accentPaint = createPaint(Color.BLUE, normalTypeface);
            amPmPaint = createPaint(ContextCompat.getColor(getBaseContext(), R.color.watch_face_text), normalTypeface);
            colonPaint = createPaint(ContextCompat.getColor(getBaseContext(), R.color.watch_face_text), normalTypeface);

            boundsPaint = new Paint();
            boundsPaint.setARGB(255, 0, 0, 0);
            boundsPaint.setStyle(Paint.Style.FILL);
            boundsPaint.setAntiAlias(false);

            calendar = new GregorianCalendar();

            // The layout widths are fixed pixel values, 300 for the active insulin block and 90
            // for the others, and they do not follow scaleFactor.
            activeInsulinLayout = new DynamicLayout(activeInsulinText, smallTextPaint, 300, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            glucoseLayout = new DynamicLayout(glucoseText, smallTextPaint, 90, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            extraLayout = new DynamicLayout(extraText, smallTextPaint, 90, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            bolusLayout = new DynamicLayout(bolusText, smallTextPaint, 90, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            secondExtraLayout = new DynamicLayout(secondExtraText, smallTextPaint, 90, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        }

        @Override
        public final void onDestroy() {
            // Drops any pending tick, so the handler's chain ends with the engine.
            updateHandler.removeMessages(0);
            super.onDestroy();
        }

        @Override
        public final void onVisibilityChanged(boolean visible) {
            if (Log.isLoggable("DigitalWatchFaceService", 3)) {
                Log.d("DigitalWatchFaceService", "onVisibilityChanged: " + visible);
            }
            super.onVisibilityChanged(visible);
            // The calendar is reset to the default zone here because a zone change that happened
            // while hidden was not received.
            if (visible) {
                onWatchFaceVisible();
                if (!receiverRegistered) {
                    receiverRegistered = true;
                    IntentFilter filter = new IntentFilter("android.intent.action.TIMEZONE_CHANGED");
                    registerReceiver(timeZoneReceiver, filter);
                }
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.setTimeInMillis(System.currentTimeMillis());
            } else {
                if (receiverRegistered) {
                    receiverRegistered = false;
                    unregisterReceiver(timeZoneReceiver);
                }
                onWatchFaceHidden();
            }
            // Starts the tick chain on becoming visible; when hidden, isTimerEnabled is false, so
            // this only clears the pending tick.
            updateTimer();
        }

        @Override
        public final void onApplyWindowInsets(WindowInsets insets) {
            if (Log.isLoggable("DigitalWatchFaceService", 3)) {
                Log.d("DigitalWatchFaceService", "onApplyWindowInsets: " + (insets.isRound() ? "round" : "square"));
            }
            super.onApplyWindowInsets(insets);

            Resources resources = getResources();
            // Written before the bitmaps, offsets and text sizes are loaded, because each of those
            // chooses its resource by this value.
            isRound = insets.isRound();

            Drawable backgroundDrawable = ContextCompat.getDrawable(getBaseContext(), isRound ? R.drawable.watch_digital_round_normal : R.drawable.watch_digital_square_normal);
            Drawable backgroundDrawableAmbient = ContextCompat.getDrawable(getBaseContext(), isRound ? R.drawable.watch_digital_round_dimmed : R.drawable.watch_digital_square_dimmed);

            // The cast needs both resources to be bitmap drawables; any other drawable type throws
            // ClassCastException here.
            backgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            dimmedBackgroundBitmap = ((BitmapDrawable) backgroundDrawableAmbient).getBitmap();

            offsetY = resources.getDimension(isRound ? R.dimen.digital_y_offset_round : R.dimen.digital_y_offset);
            offsetX = resources.getDimension(isRound ? R.dimen.digital_x_offset_round : R.dimen.digital_x_offset);

            activeInsulinXOffset = resources.getDimension(isRound ? R.dimen.digital_active_insulin_x_offset_round : R.dimen.digital_active_insulin_x_offset_square);
            activeInsulinYOffset = resources.getDimension(isRound ? R.dimen.digital_active_insulin_y_offset_round : R.dimen.digital_active_insulin_y_offset_square);
            glucoseXOffset = resources.getDimension(isRound ? R.dimen.digital_glucose_x_offset_round : R.dimen.digital_glucose_x_offset_square);
            glucoseYOffset = resources.getDimension(isRound ? R.dimen.digital_glucose_y_offset_round : R.dimen.digital_glucose_y_offset_square);
            bolusXOffset = resources.getDimension(isRound ? R.dimen.digital_bolus_x_offset_round : R.dimen.digital_bolus_x_offset_square);
            bolusYOffset = resources.getDimension(isRound ? R.dimen.digital_bolus_y_offset_round : R.dimen.digital_bolus_y_offset_square);

            // Text sizes also depend on isRound, so they are recomputed whenever the shape may
            // have changed.
            updateTextSizes();
        }

        @Override
        public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Text sizes are multiplied by the factor, so they must be recomputed as soon as it
            // changes.
            scaleFactor = getScaleFactor(width);
            updateTextSizes();
        }

        private void updateTextSizes() {
            Resources resources = getResources();

            // All main paints share one base size, and the date text and small text are fractions
            // of it: with textSize 40 and scaleFactor 1.5, hour, minute and colon are 60,
            // textPaint is 24 and smallTextPaint is 30.
            float textSize = resources.getDimension(isRound ? R.dimen.digital_text_size_round : R.dimen.digital_text_size);
            float amPmSize = resources.getDimension(isRound ? R.dimen.digital_am_pm_size_round : R.dimen.digital_am_pm_size);

            textPaint.setTextSize(scaleFactor * textSize / 2.5f);
            hourPaint.setTextSize(scaleFactor * textSize);
            minutePaint.setTextSize(scaleFactor * textSize);
            accentPaint.setTextSize(scaleFactor * textSize);
            amPmPaint.setTextSize(amPmSize * scaleFactor);
            colonPaint.setTextSize(scaleFactor * textSize);
            smallTextPaint.setTextSize(scaleFactor * textSize / 2);

            // The colon must be measured after its size is set; a stale width would misplace the
            // minutes and the am/pm text.
            colonWidth = colonPaint.measureText(":");
        }

        @Override
        public final void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            burnInProtection = properties.getBoolean("burn_in_protection", false);
            lowBitAmbient = properties.getBoolean("low_bit_ambient", false);

            Drawable backgroundDrawableAmbientLowBit = null;

            // Burn-in protection takes precedence: when both flags are set, the burn-in bitmap is
            // chosen and the low-bit one is ignored.
            if (burnInProtection) {
                backgroundDrawableAmbientLowBit = ContextCompat.getDrawable(
                        getBaseContext(),
                        isRound ?
                                R.drawable.watch_digital_round_dimmed_lowbit_burnin :
                                R.drawable.watch_digital_square_dimmed_lowbit_burnin);

            } else if (lowBitAmbient) {
                backgroundDrawableAmbientLowBit = ContextCompat.getDrawable(
                        getBaseContext(), isRound ?
                                R.drawable.watch_digital_round_dimmed_lowbit :
                                R.drawable.watch_digital_square_dimmed_lowbit);
            }

            // With neither flag set, this falls back to dimmedBackgroundBitmap as last loaded from the
            // insets. Both choices use isRound as it stands at this call.
            Bitmap bitmap = backgroundDrawableAmbientLowBit != null ? ((BitmapDrawable) backgroundDrawableAmbientLowBit).getBitmap() : dimmedBackgroundBitmap;
            // onDraw scales this bitmap lazily; its cached scaled copy is rebuilt only when the
            // surface size differs, not when this source changes.
            ambientBackgroundBitmap = bitmap;
            if (Log.isLoggable("DigitalWatchFaceService", 3)) {
                Log.d("DigitalWatchFaceService", "onPropertiesChanged: burn-in protection = " + burnInProtection + ", low-bit ambient = " + lowBitAmbient);
            }
        }

        @Override
        public final void onTimeTick() {
            super.onTimeTick();
            if (Log.isLoggable("DigitalWatchFaceService", 3)) {
                Log.d("DigitalWatchFaceService", "onTimeTick: ambient = " + ambientMode);
            }
            // In ambient mode the handler chain is stopped, so this once-a-minute callback is what
            // redraws the face.
            invalidate();
        }

        @Override
        public final void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable("DigitalWatchFaceService", 3)) {
                Log.d("DigitalWatchFaceService", "onAmbientModeChanged: " + inAmbientMode);
            }

            // The bold typeface is used only when ambient mode and burn-in protection are both on;
            // any other combination restores the normal typeface.
            textPaint.setTypeface(inAmbientMode && burnInProtection ? boldTypeface : normalTypeface);
            hourPaint.setTypeface(inAmbientMode && burnInProtection ? boldTypeface : normalTypeface);
            minutePaint.setTypeface(inAmbientMode && burnInProtection ? boldTypeface : normalTypeface);
            amPmPaint.setTypeface(inAmbientMode && burnInProtection ? boldTypeface : normalTypeface);
            colonPaint.setTypeface(inAmbientMode && burnInProtection ? boldTypeface : normalTypeface);
            smallTextPaint.setTypeface(inAmbientMode && burnInProtection ? boldTypeface : normalTypeface);

            // Anti-aliasing is changed only on low-bit displays; otherwise the paints keep
            // whatever anti-alias setting they already have.
            if (lowBitAmbient) {
                boolean antiAlias = !inAmbientMode;
                textPaint.setAntiAlias(antiAlias);
                hourPaint.setAntiAlias(antiAlias);
                minutePaint.setAntiAlias(antiAlias);
                amPmPaint.setAntiAlias(antiAlias);
                colonPaint.setAntiAlias(antiAlias);
                smallTextPaint.setAntiAlias(antiAlias);

                // In ambient mode, draw everything at full opacity
                if (inAmbientMode) {
                    textPaint.setAlpha(255);
                    hourPaint.setAlpha(255);
                    minutePaint.setAlpha(255);
                    colonPaint.setAlpha(255);
                    amPmPaint.setAlpha(255);
                    smallTextPaint.setAlpha(255);
                }
            }

            // updateTimer then stops the tick chain when entering ambient mode and restarts it
            // when leaving, because isTimerEnabled tests ambientMode.
            invalidate();
            updateTimer();
        }

        @Override
        public final void onInterruptionFilterChanged(int interruptionFilter) {
            if (Log.isLoggable("DigitalWatchFaceService", 3)) {
                Log.d("DigitalWatchFaceService", "onInterruptionFilterChanged: " + interruptionFilter);
            }
            super.onInterruptionFilterChanged(interruptionFilter);
            // A filter value of 3 is the case this class treats as mute; every other value
            // restores the normal interval and full alpha.
            boolean inMuteMode = interruptionFilter == 3;

            // We only need to update once a minute in mute mode.
            long interval = inMuteMode ? ambientUpdateInterval : 500;
            // The timer is restarted only on a real change, and only when ticks are running;
            // otherwise the next updateTimer call picks up the new interval.
            if (interval != updateInterval) {
                updateInterval = interval;
                if (isTimerEnabled()) {
                    updateTimer();
                }
            }

            // Dim the text in mute mode.
            if (priorityMode != inMuteMode) {
                priorityMode = inMuteMode;
                // An alpha of 100 out of 255 draws the text at about 39 percent opacity.
                int alpha = inMuteMode ? 100 : 255;
                textPaint.setAlpha(alpha);
                hourPaint.setAlpha(alpha);
                minutePaint.setAlpha(alpha);
                colonPaint.setAlpha(alpha);
                amPmPaint.setAlpha(alpha);
                smallTextPaint.setAlpha(alpha);
                invalidate();
            }
        }

        @Override
        public final void onPeekCardPositionUpdate(Rect rect) {
            // Kept as it arrives, including null, which turns off the covering rectangle in
            // onDraw.
            bounds = rect;
        }

        @Override
        public final void onDraw(Canvas canvas, Rect rect) {
            // The calendar is refreshed on every draw, so the zone set by the receiver or by
            // onVisibilityChanged is the only state it carries between draws.
            calendar.setTimeInMillis(System.currentTimeMillis());
            int width = rect.width();
            int height = rect.height();

            float targetOffsetX = offsetX * scaleFactor;
            float targetOffsetY = offsetY * scaleFactor;

            // Draw the background.
            if (ambientMode) {
                // The scaled copy is cached and rebuilt only when the surface size changes, which
                // keeps a fresh bitmap allocation out of every frame.
                if (scaledAmbientBackgroundBitmap == null || scaledAmbientBackgroundBitmap.getWidth() != width || scaledAmbientBackgroundBitmap.getHeight() != height) {
                    scaledAmbientBackgroundBitmap = Bitmap.createScaledBitmap(ambientBackgroundBitmap, width, height, true);
                }
                // mutedPaint applies only in priority mode on displays that are not low-bit;
                // otherwise the bitmap is drawn unmodified.
                canvas.drawBitmap(scaledAmbientBackgroundBitmap, 0, 0, priorityMode && !lowBitAmbient ? mutedPaint : null);
            } else {
                if (scaledBackgroundBitmap == null || scaledBackgroundBitmap.getWidth() != width || scaledBackgroundBitmap.getHeight() != height) {
                    scaledBackgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, width, height, true);
                }

                // Both interactive backgrounds are kept scaled, so switching priorityMode needs no
                // rescale at draw time.
                if (scaledDimmedBackgroundBitmap == null || scaledDimmedBackgroundBitmap.getWidth() != width || scaledDimmedBackgroundBitmap.getHeight() != height) {
                    scaledDimmedBackgroundBitmap = Bitmap.createScaledBitmap(dimmedBackgroundBitmap, width, height, true);
                }

                canvas.drawBitmap(priorityMode ? scaledDimmedBackgroundBitmap : scaledBackgroundBitmap, 0, 0, null);
            }

            // The colon blinks every half second
            colonVisible = System.currentTimeMillis() % 1000 < 500;

            // Every formatter gets the calendar's zone, because SimpleDateFormat formats a
            // millisecond value in its own zone and not the calendar's.
            TimeZone zone = calendar.getTimeZone();
            hourFormat.setTimeZone(zone);
            minuteFormat.setTimeZone(zone);
            dayOfMonthFormat.setTimeZone(zone);
            dayNameFormat.setTimeZone(zone);
            amPmFormat.setTimeZone(zone);
            String hourString = hourFormat.format(calendar.getTimeInMillis());
            String minuteString = minuteFormat.format(calendar.getTimeInMillis());
            String dayOfMonthString = dayOfMonthFormat.format(calendar.getTimeInMillis());
            String dayNameString = dayNameFormat.format(calendar.getTimeInMillis());

            float dayOfMonthWidth = textPaint.measureText(dayOfMonthString);
            float dayNameWidth = textPaint.measureText(dayNameString);

            // Both date lines are right-aligned to the wider one: if "7" measures 10 and "Tue"
            // measures 30, dateWidth is 30, so the day of month starts 20 in and the day name
            // starts at 0.
            float dateWidth = Math.max(dayOfMonthWidth, dayNameWidth);

            // ascent() is negative, so the day of month sits one text height above the day name,
            // on the same baseline as the time.
            canvas.drawText(dayOfMonthString, targetOffsetX + dateWidth - dayOfMonthWidth, targetOffsetY + textPaint.ascent(), textPaint);
            canvas.drawText(dayNameString, targetOffsetX + dateWidth - dayNameWidth, targetOffsetY, textPaint);

            // The time starts 4 pixels to the right of the date column.
            float x = targetOffsetX + dateWidth + 4;

            canvas.drawText(hourString, x, targetOffsetY, hourPaint);

            x += hourPaint.measureText(hourString);

            // The colon stays lit whenever ambientMode or priorityMode is set. With the one-minute
            // interval, a blink would freeze in whichever half the tick hit.
            if (ambientMode || priorityMode || colonVisible) {
                canvas.drawText(":", x, targetOffsetY - 2f, colonPaint);
            }
            x += colonWidth;
            canvas.drawText(minuteString, x, targetOffsetY, minutePaint);

            // An extra colon width is added as a gap, so the am/pm text starts one colon width
            // after the minutes.
            x += minutePaint.measureText(minuteString) + colonWidth;

            if (!is24Hour) {
                // Lowercased, so it appears as "am" or "pm" in the default locale.
                String amPmString = amPmFormat.format(calendar.getTimeInMillis()).toLowerCase();
                canvas.drawText(amPmString, x, targetOffsetY, amPmPaint);
            }

            // The label is always drawn; the value follows a line-break tag only when
            // activeInsulinValue is non-null.
            String activeInsulinString = "<b>" + AppConstants.activeInsulinLabel + "</b>";
            if (activeInsulinValue != null) {
                activeInsulinString = activeInsulinString + "<br/>" + activeInsulinValue;
            }

            BaseWatchFaceService.drawText(canvas, activeInsulinString, activeInsulinLayout, activeInsulinText, activeInsulinXOffset * scaleFactor, activeInsulinYOffset * scaleFactor);

            String glucoseString = "-";
            String glucoseDetailString = "-";
            // A value of "-" is treated the same as a missing one, so both strings stay "-" and
            // the unit is not shown.
            if (glucoseValue != null && !glucoseValue.equals("-")) {
                glucoseString = glucoseValue + "<br/>" + AppConstants.glucoseUnit;
                glucoseDetailString = glucoseDetail;
            }
            BaseWatchFaceService.drawText(canvas, glucoseString, glucoseLayout, glucoseText, glucoseXOffset * scaleFactor, glucoseYOffset * scaleFactor);
            // The detail is drawn at the mirrored x offset: with a width of 320 and a scaled
            // offset of 60, the value is at 60 and the detail at 260.
            BaseWatchFaceService.drawText(canvas, glucoseDetailString, glucoseLayout, glucoseText, rect.width() - glucoseXOffset * scaleFactor, glucoseYOffset * scaleFactor);

            String bolusString = "-";
            String bolusDetailString = "-";
            // When a bolus value exists, its detail string is used as given, even if it is null.
            if (bolusValue != null) {
                bolusString = bolusValue;
                bolusDetailString = bolusDetail;
            }
            BaseWatchFaceService.drawText(canvas, bolusString, bolusLayout, bolusText, bolusXOffset * scaleFactor, bolusYOffset * scaleFactor);
            BaseWatchFaceService.drawText(canvas, bolusDetailString, bolusLayout, bolusText, rect.width() - bolusXOffset * scaleFactor, bolusYOffset * scaleFactor);

            // Draw a rectangle to hide the notification card
            if (ambientMode && burnInProtection && bounds != null) {
                // Drawn last, so it covers every element painted under the card's area.
                canvas.drawRect(bounds, boundsPaint);
            }
        }

        private void updateTimer() {
            if (Log.isLoggable("DigitalWatchFaceService", 3)) {
                Log.d("DigitalWatchFaceService", "updateTimer");
            }
            // Clearing first ensures that only one message chain is ever running, no matter how
            // often updateTimer is called.
            updateHandler.removeMessages(0);
            if (isTimerEnabled()) {
                // The first tick is sent immediately, and the handler reschedules each later tick
                // itself.
                updateHandler.sendEmptyMessage(0);
            }
        }

        /**
         * Ticks run only while visible and while ambientMode is false.
         */
        public final boolean isTimerEnabled() {
            return isVisible() && !ambientMode;
        }

        @Override
        public final void onTapCommand(int tapType, int x, int y) {
            // Taps are forwarded to the service-level handler with the same type and coordinates.
            DigitalWatchFaceService.this.onTapCommand(tapType, x, y);
        }
    }

    /**
     * Drives interactive redraws: each message invalidates the engine and, while ticks are
     * enabled, schedules the next one at the next interval boundary.
     */
    final static class TimeTickHandler extends Handler {

        WeakReference<WatchFaceEngine> engineRef;

        public TimeTickHandler(WatchFaceEngine engine) {
            engineRef = new WeakReference<WatchFaceEngine>(engine);
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
            // Only message code 0 is handled; messages with any other code are ignored.
            case 0:
                if (Log.isLoggable("DigitalWatchFaceService", 2)) {
                    Log.v("DigitalWatchFaceService", "updating time");
                }

                engineRef.get().invalidate();

                if (engineRef.get().isTimerEnabled()) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // The delay runs to the next multiple of the interval: with an interval of 500
                    // and a time ending in 1234, 1234 % 500 is 234, so the delay is 266 and the
                    // next tick lands at 1500, in step with the colon blink.
                    long delay = engineRef.get().updateInterval - (currentTimeMillis % engineRef.get().updateInterval);
                    // The chain stops on its own once isTimerEnabled is false, because no further
                    // message is scheduled.
                    sendEmptyMessageDelayed(0, delay);
                }
                break;
            }
        }
    }
}
