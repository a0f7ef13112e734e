/*
 * Holds one of two layouts in the same six fields, picked by the constructor mode: id groups that
 * resolveColorStateList searches to choose a tint, or 24 hourly slots that update fills from log
 * entries. In the hourly layout, glucose, insulin and basal readings become stacked text lines per
 * hour, glucose also sets a per-hour level code, and protein and insulin dose become per-hour
 * numbers. The static helpers build color state lists, a three-layer progress drawable and tints
 * from theme attributes and cached drawables. Because the fields are typed Object, each instance
 * method casts them and works only with the layout it expects.
 */
package app.chart;

import androidx.core.content.ContextCompat;

import app.database.LogEntry;

import app.ui2.AppUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.ThemeUtils;

import java.util.Arrays;
import java.util.Calendar;

import app.insulin.PreferenceHelper;

import app.insulin.StatsEngine;

import androidx.core.graphics.ColorUtils;

public final class ChartColumns {

    // View state sets for the color state lists below.
    public static final int[] DISABLED_STATE_SET = {-android.R.attr.state_enabled};
    public static final int[] FOCUSED_STATE_SET = {android.R.attr.state_focused};
    public static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    /**
     * Matches any state, so it has to come last in a list, where it acts as the default.
     */
    public static final int[] EMPTY_STATE_SET = new int[0];

    /**
     * Object-typed so one field can hold an int[] of ids in mode 1 or a 24-slot String[] or
     * float[] otherwise; levels is int[] in both layouts.
     */
    public final Object primaryValues;
    public final int[] levels;
    public final Object totals;
    public final Object averages;
    public final Object secondaryValues;
    public final Object tertiaryValues;

    // Mode 1 holds groups of drawable ids for color lookups; any other mode holds 24 hourly slots.
    public ChartColumns(int mode) {
        switch (mode) {
            case 1:
                levels = new int[]{2131230836, 2131230834, 2131230760};
                primaryValues = new int[]{2131230784, 2131230819, 2131230791, 2131230786, 2131230787, 2131230790, 2131230789};
                secondaryValues = new int[]{2131230833, 2131230835, 2131230777, 2131230829, 2131230830, 2131230831, 2131230832};
                tertiaryValues = new int[]{2131230809, 2131230775, 2131230808};
                totals = new int[]{2131230827, 2131230837};
                averages = new int[]{2131230763, 2131230769, 2131230764, 2131230770};
                return;
            default: {
                // HOUR_OF_DAY runs 0 to 23, one slot each; text slots start as "" so appendText
                // never meets null, and levels start at 4, the highest code update assigns, so
                // keeping the minimum can only lower them.
                String[] primary = new String[24];
                primaryValues = primary;
                int[] hourLevels = levels = new int[24];
                float[] hourTotals = new float[24];
                totals = hourTotals;
                float[] hourAverages = new float[24];
                averages = hourAverages;
                String[] secondary = new String[24];
                secondaryValues = secondary;
                String[] tertiary = new String[24];
                tertiaryValues = tertiary;
                Arrays.fill(primary, "");
                Arrays.fill(hourLevels, 4);
                Arrays.fill(hourTotals, 0f);
                Arrays.fill(hourAverages, 0f);
                Arrays.fill(secondary, "");
                Arrays.fill(tertiary, "");
                return;
            }
        }
    }

    /**
     * Puts the new text above the slot's existing lines: a slot holding "5.2" becomes "6.1\n5.2"
     * after appending "6.1", and an empty slot just takes the text. The slot must not be null.
     */
    public static void appendText(String text, String[] values, int index) {
        String value = values[index];
        if (!value.isEmpty()) {
            text = text + "\n" + value;
        }
        values[index] = text;
    }

    public static boolean containsId(final int resource, final int[] ids) {
        for (final int value : ids) {
            if (value == resource) return true;
        }
        return false;
    }

    /**
     * ColorStateList uses the first state set that matches, so disabled is checked before pressed
     * and focused, and the catch-all empty set comes last with the plain accent. Pressed and
     * focused share the second attribute's color laid over the accent by compositeColors.
     */
    public static ColorStateList buildColorStateList(Context ctx, int accent) {
        int winnerColor = ThemeUtils.getDisabledThemeAttrColor(ctx, 2130968852);
        int defaultColor = ThemeUtils.getThemeAttrColor(ctx, 2130968855);
        int midColor = ColorUtils.compositeColors(defaultColor, accent);
        return new ColorStateList(
                new int[][]{
                        DISABLED_STATE_SET,
                        PRESSED_STATE_SET,
                        FOCUSED_STATE_SET,
                        EMPTY_STATE_SET
                },
                new int[]{
                        winnerColor,
                        midColor,
                        midColor,
                        accent
                });
    }

    /**
     * Turns both cached drawables into size×size bitmaps, size being the pixel value of the
     * dimension resource sizeRes. A source that is already a BitmapDrawable of exactly that size
     * is reused; anything else is drawn once into a new ARGB_8888 bitmap.
     */
    public static LayerDrawable buildProgressDrawable(ResourceManagerInternal iconCache, Context ctx, int sizeRes) {
        int size = ctx.getResources().getDimensionPixelSize(sizeRes);
        Drawable backgroundSource = iconCache.getDrawable(ctx, 2131230823);
        Drawable progressSource = iconCache.getDrawable(ctx, 2131230824);

        Drawable background;
        Drawable secondaryProgress;
        if (backgroundSource instanceof BitmapDrawable
                && backgroundSource.getIntrinsicWidth() == size
                && backgroundSource.getIntrinsicHeight() == size) {
            background = backgroundSource;
            // A second BitmapDrawable over the same bitmap, so the tiling set below leaves the
            // background layer unchanged.
            secondaryProgress = new BitmapDrawable(((BitmapDrawable) backgroundSource).getBitmap());
        } else {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            backgroundSource.setBounds(0, 0, size, size);
            backgroundSource.draw(canvas);
            background = new BitmapDrawable(bitmap);
            secondaryProgress = new BitmapDrawable(bitmap);
        }

        ((BitmapDrawable) secondaryProgress).setTileModeX(Shader.TileMode.REPEAT);

        Drawable finalProgress;
        if (progressSource instanceof BitmapDrawable
                && progressSource.getIntrinsicWidth() == size
                && progressSource.getIntrinsicHeight() == size) {
            finalProgress = progressSource;
        } else {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            progressSource.setBounds(0, 0, size, size);
            progressSource.draw(canvas);
            finalProgress = new BitmapDrawable(bitmap);
        }

        // Index 0 draws first. The layer tagged secondaryProgress holds the progress source image
        // and the one tagged progress holds the tiled copy of the background image; the progress
        // widget looks layers up by these ids.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{background, finalProgress, secondaryProgress});
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        return layerDrawable;
    }

    public static void applyTint(Drawable drawable, int color, PorterDuff.Mode mode) {
        // A null mode falls back to SRC_IN, which keeps the drawable's alpha and replaces its
        // color.
        if (mode == null) mode = PorterDuff.Mode.SRC_IN;
        // mutate() gives this drawable its own state, so the filter does not reach other drawables
        // loaded from the same resource.
        drawable.mutate().setColorFilter(ResourceManagerInternal.getPorterDuffColorFilter(color, mode));
    }

    /**
     * Needs the hourly layout: the String[] and float[] casts throw ClassCastException on a mode 1
     * instance.
     */
    public void update(LogEntry entry) {
        int hour = entry.toCalendar().get(Calendar.HOUR_OF_DAY);
        if (entry.glucose > 0f) {
            // Thresholds see the value in mg/dL when that unit is set, or truncated to one decimal
            // otherwise, while the appended text formats the raw reading.
            float value = PreferenceHelper.isGlucoseUnitMgDl() ? StatsEngine.toMgDl(entry.glucose)
                    : AppUtils.truncateOneDecimal(entry.glucose);
            appendText(AppUtils.formatDisplayValue(entry.glucose), (String[]) primaryValues, hour);
            int current = levels[hour];
            // the lowest level seen in this hour is kept
            int level = value <= PreferenceHelper.getTooLowGlucose() ? 0
                    : value <= PreferenceHelper.getLowGlucose() ? 2
                    : value >= PreferenceHelper.getTooHighGlucose() ? 1
                    : value >= PreferenceHelper.getHighGlucose() ? 3
                    : 4
            ;
            // Codes: at or below too-low 0, at or below low 2, at or above too-high 1, at or above
            // high 3, else 4. Taking the minimum means an hour with readings coded 2 and 1 shows
            // 1, and a 0 is never replaced.
            levels[hour] = current < level ? current : level;
        }

        // Protein overwrites the slot, so the hour keeps the last entry's value, whereas doses
        // below add up across the hour's entries.
        if (entry.protein > 0f) {
            ((float[]) totals)[hour] = entry.protein;
        }

        if (entry.insulinDose > 0f) {
            ((float[]) averages)[hour] += entry.insulinDose;
        }
        if (entry.hasInsulin()) {
            appendText(AppUtils.formatTrimmed(entry.getTotalInsulin(), 3), (String[]) secondaryValues, hour);
        }

        if (entry.basal > 0f) {
            // Test basal entries get an HTML character reference appended, which only renders as a
            // symbol where the text is shown as HTML.
            appendText(AppUtils.formatFloat(entry.basal, true, 3) + (entry.isTest ? "&#8593;" : ""),
                    (String[]) tertiaryValues, hour);
        }
    }

    /**
     * Needs mode 1: the int[] casts below throw ClassCastException on the hourly layout. Checks
     * run in order and the first match returns; an id matching nothing gives null.
     */
    public ColorStateList resolveColorStateList(Context ctx, final int id) {
        if (id == 2131230780) return ContextCompat.getColorStateList(ctx, 2131099694);

        if (id == 2131230826) return ContextCompat.getColorStateList(ctx, 2131099697);

        if (id == 2131230825) {
            int[][] states = new int[3][];
            int[] colors = new int[3];

            // A stateful theme list supplies its own disabled color (0, fully transparent, if it
            // has none for that state); otherwise the disabled color is derived from the
            // attribute's plain color. Entries run disabled, checked, default, so a disabled
            // checked view gets the disabled color.
            ColorStateList colorStateList = ThemeUtils.getThemeAttrColorStateList(ctx, 2130968906);
            if (colorStateList != null && colorStateList.isStateful()) {
                states[0] = DISABLED_STATE_SET;
                colors[0] = colorStateList.getColorForState(states[0], 0);
                states[1] = CHECKED_STATE_SET;
                colors[1] = ThemeUtils.getThemeAttrColor(ctx, 2130968854);
                states[2] = EMPTY_STATE_SET;
                colors[2] = colorStateList.getDefaultColor();
            } else {
                states[0] = DISABLED_STATE_SET;
                colors[0] = ThemeUtils.getDisabledThemeAttrColor(ctx, 2130968906);
                states[1] = CHECKED_STATE_SET;
                colors[1] = ThemeUtils.getThemeAttrColor(ctx, 2130968854);
                states[2] = EMPTY_STATE_SET;
                colors[2] = ThemeUtils.getThemeAttrColor(ctx, 2130968906);
            }
            return new ColorStateList(states, colors);
        }

        if (id == 2131230768) return buildColorStateList(ctx, ThemeUtils.getThemeAttrColor(ctx, 2130968852));

        if (id == 2131230762) return buildColorStateList(ctx, Color.TRANSPARENT);

        if (id == 2131230767) return buildColorStateList(ctx, ThemeUtils.getThemeAttrColor(ctx, 2130968850));

        if (id == 2131230821 || id == 2131230822) {
            return ContextCompat.getColorStateList(ctx, 2131099696);
        }

        // Only these three mode 1 groups are searched; levels, secondaryValues and tertiaryValues
        // never are.
        if (containsId(id, (int[]) primaryValues)) return ThemeUtils.getThemeAttrColorStateList(ctx, 2130968856);

        if (containsId(id, (int[]) totals)) return ContextCompat.getColorStateList(ctx, 2131099693);

        if (containsId(id, (int[]) averages)) return ContextCompat.getColorStateList(ctx, 2131099692);

        if (id == 2131230818) return ContextCompat.getColorStateList(ctx, 2131099695);

        return null;
    }
}
