/*
 * Static helpers for the app's Android screens. They cover orientation queries and locks, image
 * files under the app's databases directory, JPEG and PNG saving, and a cache of icon drawables
 * resized to the font-scale setting. They also handle locale switching recorded per caller key,
 * themed AlertDialog builders, and text scaling of view trees. Dialog and toast messages pass
 * through toSpanned, which turns the app's _ and ^ markers into HTML with toHtmlMarkup before
 * Html.fromHtml. The shared static state is screenScale and scaleChanged, which
 * initScaledDrawables writes and getScaledDrawable reads, and languageByKey, which applyLanguage
 * writes and recreateIfLanguageChanged reads. initScaledDrawables must run before any icon field
 * or getScaledDrawable is used.
 */
package app.ui2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.snackbar.Snackbar;
import com.garrotix.MainApplication;
import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;

import api.ApiClient;
import androidx.core.app.ActivityCompat;
import app.database.FoodTask;
import app.fendaria.ActionClickListener;
import app.fendaria.ActionRunnable;
import app.insulin.PreferenceHelper;
import app.insulin.TimeRange;
import com.garrotix.activities.BaseActivity;
import android.transition.Transition;
import app.listeners.PhotoCaptureActivity;
import app.ui.ClickDispatcher;
import app.ui.ClickHandler;
import app.ui.DialogButtonListener;
import app.ui.DialogButtonListener2;
import app.ui.DismissListener;
import app.util.StringUtils;
import app.format.NumberFormatter;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Abstract so it cannot be instantiated; every field and method is static, and the caches below
 * live for the whole process.
 */
public abstract class UiHelper {

    /**
     * Packed ARGB color int used as the tint of tintedIconGray each time initScaledDrawables runs.
     */
    private static final int GRAY_ICON_COLOR = -7566196;

    /**
     * Font scale seen by the last initScaledDrawables call. -1 means it has never run, so the
     * first call does not count as a change. getScaledDrawable multiplies icon sizes by this
     * value.
     */
    public static float screenScale = -1;
    /**
     * Set by initScaledDrawables. It is true only when a previous scale existed and the new one
     * differs, and it forces every scale-dependent icon to be rebuilt.
     */
    public static boolean scaleChanged = false;
    /**
     * Language code last applied per caller key by applyLanguage. recreateIfLanguageChanged
     * compares the current preference against the entry for its key.
     */
    public static final HashMap<String, String> languageByKey = new HashMap<>();

    /**
     * Icons sized from the caption font dimension. They stay null until initScaledDrawables first
     * runs and are rebuilt when the scale changes.
     */
    public static BitmapDrawable scaledIcon;
    public static Drawable heightCappedIcon;
    public static Drawable cappedIcon;

    /**
     * Icons sized from the touch-area dimension rather than a font size. They are always rescaled
     * to the target square, up or down.
     */
    public static BitmapDrawable markerIcon;
    public static BitmapDrawable indicatorIcon;
    public static BitmapDrawable dotIcon;
    public static BitmapDrawable dotIconAlt;

    /**
     * Icons built through getScaledDrawable. The three tinted ones are loaded once and do not
     * follow later scale changes.
     */
    public static Drawable thumbIcon;
    public static Drawable sliderIcon;
    public static Drawable statusIcon;
    public static Drawable tintedIcon;
    public static Drawable tintedIconDim;
    public static Drawable tintedIconGray;

    /**
     * Camera icon at a fixed 32dp square, built once and independent of the font scale.
     */
    public static BitmapDrawable photoPlaceholder;

    /**
     * True for both landscape variants getScreenOrientation can return, normal and reverse.
     */
    public static boolean isLandscape(Activity activity) {
        return getScreenOrientation(activity) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || getScreenOrientation(activity) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    /**
     * Compares the masked size class, not a pixel width; the size constants ascend, so both large
     * and xlarge screens return true.
     */
    public static boolean isLargeScreen(Context ctx) {
        int width = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return width >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Reads <food dir>/<name>.jpg. getFoodDir creates the directory as a side effect even when the
     * file is absent.
     */
    public static byte[] readPhotoBytes(Context ctx, int photoId, String name) {
        File file = new File(getFoodDir(ctx, photoId), StringUtils.concat(name, ".jpg"));
        return AppUtils.readFileBytes(file.getAbsolutePath());
    }

    /**
     * The result of File.delete is ignored, so a missing photo or directory simply leaves nothing
     * to delete.
     */
    public static void deleteProfilePhoto(Context ctx, int profileId) {
        File dir = getProfileDir(ctx, profileId);
        new File(dir, "profile_photo.jpg").delete();
    }

    /**
     * The profile directory is not created here, so a profile that never had one yields false.
     */
    public static boolean hasProfilePhoto(Context ctx, int profileId) {
        File dir = getProfileDir(ctx, profileId);
        return new File(dir, "profile_photo.jpg").exists();
    }

    /**
     * Decodes clinician/<id>.jpg under the databases directory. BitmapFactory.decodeFile returns
     * null when the file is missing or cannot be decoded.
     */
    public static Bitmap loadClinicianPhoto(Context ctx, int clinicianId) {
        File dir = new File(getDatabaseDir(ctx), "clinician");
        return decodeImageFile(dir, "" + clinicianId, ".jpg");
    }

    /**
     * mkdirs runs first so the first save succeeds before the clinician directory exists.
     */
    public static void saveClinicianPhoto(Context ctx, byte[] data, long clinicianId) {
        File dir = new File(getDatabaseDir(ctx), "clinician");
        dir.mkdirs();
        AppUtils.writeFile(dir.getAbsolutePath() + "/" + clinicianId + ".jpg", data);
    }

    /**
     * A pending upload puts the field in a locked state. It gets the lock icon in link color, the
     * caller's background id, and a ClickHandler with code 10. Otherwise the icon and click
     * listener are cleared and the default button background is used. An id of 0 leaves the
     * background untouched in both states. The hint view, when given, is shown only while locked,
     * and its presence also switches the unlocked text to the light color.
     */
    public static void styleClickableField(androidx.fragment.app.FragmentActivity activity, TextView view, TextView hintView, int id) {
        boolean locked = PreferenceHelper.hasPendingUpload(activity);
        if (id != 0) {
            view.setBackground(androidx.core.content.ContextCompat.getDrawable(activity, locked ? id : R.drawable.background_button));
        }
        if (locked) {
            Drawable ic = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_lock_outline_white_48dp);
            DrawableCompat.setTint(ic, androidx.core.content.ContextCompat.getColor(activity, R.color.colorTextLink));
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, ic, null);
            view.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.colorTextLink));
            view.setOnClickListener(new ClickHandler(activity, 10));
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            view.setTextColor(androidx.core.content.ContextCompat.getColor(activity,
                    hintView != null ? R.color.colorAppTextLight : R.color.colorTextLink));
            view.setOnClickListener(null);
        }
        if (hintView != null) {
            hintView.setVisibility(locked ? View.VISIBLE : View.GONE);
        }
    }

    public static void logStackTrace(Throwable th) {
        StringWriter sw = new StringWriter();
        th.printStackTrace(new PrintWriter(sw));
        sw.toString();
    }

    /**
     * Divides by scaledDensity, so 42px at a scaledDensity of 3.0 gives 14sp. That is the unit
     * TextView.setTextSize(float) expects, which is why applyTextScale and showInputDialog convert
     * through here.
     */
    public static float pxToSp(Context ctx, float px) {
        return px / ctx.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Looks for <name>.jpg first and decodes <name>.webp only when no JPEG exists. Both lookups
     * use getPhotoDir, which creates the directory. The result is null when neither file decodes.
     */
    public static Bitmap loadPhoto(Context ctx, int id, String name) {
        // Prefer JPEG; fall back to WebP
        java.io.File jpg = new java.io.File(getPhotoDir(ctx, id), StringUtils.concat(name, ".jpg"));
        if (jpg.exists()) return decodeImageFile(getPhotoDir(ctx, id), name, ".jpg");
        return decodeImageFile(getPhotoDir(ctx, id), name, ".webp");
    }

    /**
     * If Android says a rationale should be shown, an indefinite Snackbar is shown on the given
     * view. Its OK action is a ClickDispatcher (code 9) holding the permission list. Otherwise the
     * permission is requested at once with request code 11, which is the code the host's
     * permission-result callback receives.
     */
    public static void requestCameraPermission(PhotoCaptureActivity host, View view) {
        ArrayList<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.CAMERA);
        if (ActivityCompat.shouldShowRequestPermissionRationale(host, Manifest.permission.CAMERA)) {
            ClickDispatcher listener = new ClickDispatcher(host, perms, 9);
            Snackbar.make(view, R.string.permission_toast_camera, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, listener)
                    .show();
        } else {
            ActivityCompat.requestPermissions(host, perms.toArray(new String[0]), 11);
        }
    }

    /**
     * Writes <tempDir>/<name>.png after creating the directory. PNG is lossless, so the quality
     * value 100 has no effect on the output. Errors while opening or compressing are caught and
     * not rethrown, and the finally block closes the stream whenever it was opened.
     */
    public static void savePng(Bitmap bitmap, String name) {
        File dir = new File(PreferenceHelper.tempDir);
        dir.mkdirs();
        File file = new File(dir, name.concat(".png"));
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    Log.getStackTraceString(e2);
                }
            }
        }
    }

    /**
     * Precondition: the drawable must be a BitmapDrawable, or the cast throws ClassCastException.
     * The bitmap is resampled with filtering to exactly width by height, with no aspect-ratio
     * preservation.
     */
    public static BitmapDrawable scaleDrawable(Drawable drawable, int width, int height) {
        Bitmap src = ((BitmapDrawable) drawable).getBitmap();
        return new BitmapDrawable(null, Bitmap.createScaledBitmap(src, width, height, true));
    }

    /**
     * Combines the configuration orientation (1 portrait, 2 landscape) with the display rotation
     * (0 to 3 for 0, 90, 180 and 270 degrees) into an ActivityInfo constant. Landscape with
     * rotation 0 or 1 gives LANDSCAPE, and with 2 or 3 gives REVERSE_LANDSCAPE. Portrait with
     * rotation 0 or 3 gives PORTRAIT, and with 1 or 2 gives REVERSE_PORTRAIT. Any other
     * configuration value yields 0, which is the value of SCREEN_ORIENTATION_LANDSCAPE, so
     * isLandscape reports true in that case.
     */
    public static int getScreenOrientation(Activity activity) {
        int orientation;
        int currentOrientation = ((WindowManager) activity.getSystemService("window")).getDefaultDisplay().getRotation();
        int configOrientation = activity.getResources().getConfiguration().orientation;
        if (configOrientation != 1) {
            if (configOrientation != 2) {
                orientation = 0;
            } else if (currentOrientation == 0 || currentOrientation == 1) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else if (currentOrientation == 0 || currentOrientation == 3) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        return orientation;
    }

    /** Locks the current orientation on screens smaller than xlarge. */
    public static void lockOrientation(Activity activity) {
        // Small, normal and large screens are pinned to the exact current orientation, reverse
        // variants included, via getScreenOrientation. unlockOrientation releases the lock.
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            activity.setRequestedOrientation(getScreenOrientation(activity));
        }
    }

    /**
     * asFont selects legacy <font> and <b> tags of the kind Html.fromHtml reads; otherwise it
     * emits a CSS-styled span. For example, ("5", "#ff0000", true, true) gives <b><font
     * color="#ff0000">5</font></b>. The text is inserted as given.
     */
    public static String colorText(String text, String color, boolean bold, boolean asFont) {
        if (asFont) {
            return bold
                    ? StringUtils.concat("<b><font color=\"", color, "\">", text, "</font></b>")
                    : StringUtils.concat("<font color=\"", color, "\">", text, "</font>");
        } else {
            return bold
                    ? StringUtils.concat("<span style=\"color:", color, "; font-weight: bold\">", text, "</span>")
                    : StringUtils.concat("<span style=\"color:", color, "\">", text, "</span>");
        }
    }

    /**
     * Resources.getDimension already returns pixels for the current density, as an unrounded
     * float.
     */
    public static float dimenToPx(int dpRes, Resources res) {
        return res.getDimension(dpRes);
    }

    /**
     * Writes <dir>/<name>.jpg at JPEG quality 50 after creating the directory. Errors are caught
     * and not rethrown, and the stream is closed in finally whenever it was opened.
     */
    public static void saveJpeg(Bitmap bitmap, File dir, String name) {
        dir.mkdirs();
        File file = new File(dir, StringUtils.concat(name, ".jpg"));
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                file.getAbsolutePath();
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    Log.getStackTraceString(e2);
                }
            }
        }
    }

    /**
     * Rotates the canvas -90 degrees about (x, y), so the text reads bottom to top. When
     * centering, y moves down by half the text width with LEFT alignment, so the text's midpoint
     * lands on the original y. For example, a width of 40 at y 100 draws from y 120 up to 80. The
     * int cast truncates that shift.
     */
    public static void drawRotatedText(Canvas canvas, float x, float y, String text, boolean center, Paint paint) {
        Paint.Align savedAlign = paint.getTextAlign();
        if (center) {
            float textWidth = paint.measureText(text);
            paint.setTextAlign(Paint.Align.LEFT);
            y = (int) (textWidth / 2.0f + y);
        }
        // The save/restore pair keeps the rotation from affecting later drawing on the same
        // canvas.
        canvas.save();
        canvas.rotate(-90.0f, x, y);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
        // The alignment is restored only when the centering branch changed it.
        if (center) {
            paint.setTextAlign(savedAlign);
        }
    }

    /**
     * Builds a new SimpleDateFormat per call with the pattern from PreferenceHelper and the
     * default locale.
     */
    public static String formatDate(long timestamp) {
        return new SimpleDateFormat(PreferenceHelper.getDateFormat()).format(new Date(timestamp));
    }

    /**
     * Reads the language preference, which defaults to the device language, and compares it
     * case-insensitively with the language applyLanguage recorded for this key. It recreates the
     * activity and returns true when nothing was recorded yet or the two differ.
     */
    public static boolean recreateIfLanguageChanged(Activity activity, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String current = prefs.getString("pref_language", Locale.getDefault().getLanguage());
        String previous = languageByKey.get(key);
        if (previous != null && current.equalsIgnoreCase(previous)) {
            return false;
        }
        activity.recreate();
        return true;
    }

    /**
     * Each button gets a DialogButtonListener with the same callback and its own code: neutral 4,
     * positive 5, negative 6. The message goes through the _ and ^ markup conversion.
     */
    public static void showThreeButtonDialog(BaseActivity activity, String positiveLabel, String neutralLabel, DialogCallback callback, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppAlertDialog);
        builder.setTitle(title)
                .setMessage(toSpanned(message));
        builder.setNeutralButton(neutralLabel, new DialogButtonListener(callback, 4));
        builder.setPositiveButton(positiveLabel, new DialogButtonListener(callback, 5));
        builder.setNegativeButton(activity.getResources().getString(R.string.button_cancel),
                new DialogButtonListener(callback, 6));
        tintDialog(builder.show());
    }

    /**
     * Records the language for the key before switching the locale. It returns true only when a
     * different language was recorded for that key earlier, so the first call for a key returns
     * false.
     */
    public static boolean applyLanguage(Context ctx, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String lang = prefs.getString("pref_language", Locale.getDefault().getLanguage());
        String prev = languageByKey.put(key, lang);
        setAppLocale(ctx, lang);
        return prev != null && !prev.equalsIgnoreCase(lang);
    }

    /**
     * The spinner is optional. When given, it is made visible before a new thread runs FoodTask
     * with code 4, which receives the spinner and activity.
     */
    public static void runInBackground(Activity activity, View spinner, PlaybackListener2 task) {
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        new Thread(new FoodTask(task, 4, spinner, activity)).start();
    }

    public static void updateLockState(Context ctx, ChoiceButton view) {
        view.setLocked(PreferenceHelper.hasPendingUpload(ctx));
    }

    /**
     * scaleChanged is false on the first call (screenScale -1) or when the scale is unchanged. For
     * example, a previous 1.0 followed by 1.3 sets it true and rebuilds every scale-dependent icon
     * below. Each target size is the resource dimension in px times screenScale times
     * scaledDensity, truncated to int.
     */
    public static void initScaledDrawables(Context ctx) {
        float newScale = PreferenceHelper.getFontScale();
        if (screenScale == -1 || screenScale == newScale) {
            scaleChanged = false;
        } else {
            scaleChanged = true;
        }
        screenScale = newScale;

        Drawable d;
        int px;

        // Each block rebuilds its icon only when it is still null or the scale changed, so
        // repeated calls reuse the cache.
        if (scaledIcon == null || scaleChanged) {
            d = androidx.core.content.ContextCompat.getDrawable(ctx, R.drawable.ic_paper);
            px = (int) (ctx.getResources().getDimension(R.dimen.fontSizeCaptionX) * screenScale * ctx.getResources().getDisplayMetrics().scaledDensity);
            scaledIcon = scaleDrawable(d, px, px);
        }

        // These arrows only ever shrink. The target is 1.5 times the caption size, and the bitmap
        // height is passed through dpToPx before the comparison. For example, a 72px bitmap at
        // density 3 gives 216, which exceeds a 54px target, so the icon is scaled to 54x54. A
        // smaller result keeps the original drawable.
        if (heightCappedIcon == null || scaleChanged) {
            d = androidx.core.content.ContextCompat.getDrawable(ctx, R.drawable.ic_keyboard_arrow_down_black_24dp);
            px = (int) (ctx.getResources().getDimension(R.dimen.fontSizeCaptionX) * 1.5f * screenScale * ctx.getResources().getDisplayMetrics().scaledDensity);
            heightCappedIcon = (int) dpToPx(((BitmapDrawable) d).getBitmap().getHeight(), ctx.getResources()) > px
                    ? scaleDrawable(d, px, px) : d;
        }

        if (cappedIcon == null || scaleChanged) {
            d = androidx.core.content.ContextCompat.getDrawable(ctx, R.drawable.ic_expand_more_white_24dp);
            px = (int) (ctx.getResources().getDimension(R.dimen.fontSizeCaptionX) * 1.5f * screenScale * ctx.getResources().getDisplayMetrics().scaledDensity);
            cappedIcon = (int) dpToPx(((BitmapDrawable) d).getBitmap().getHeight(), ctx.getResources()) > px
                    ? scaleDrawable(d, px, px) : d;
        }

        // Sized from the touch-area dimension and always scaled to the exact square, larger or
        // smaller.
        if (markerIcon == null || scaleChanged) {
            d = androidx.core.content.ContextCompat.getDrawable(ctx, R.drawable.ic_radio_button_checked_white_24dp);
            px = (int) (ctx.getResources().getDimension(R.dimen.touch_area_size) * screenScale * ctx.getResources().getDisplayMetrics().scaledDensity);
            markerIcon = scaleDrawable(d, px, px);
        }

        if (indicatorIcon == null || scaleChanged) {
            d = androidx.core.content.ContextCompat.getDrawable(ctx, R.drawable.ic_arrow_down_filled_24dp);
            px = (int) (ctx.getResources().getDimension(R.dimen.touch_area_size) * screenScale * ctx.getResources().getDisplayMetrics().scaledDensity);
            indicatorIcon = scaleDrawable(d, px, px);
        }

        if (dotIcon == null || scaleChanged) {
            d = androidx.core.content.ContextCompat.getDrawable(ctx, R.drawable.ic_first_page_black_24dp);
            px = (int) (ctx.getResources().getDimension(R.dimen.touch_area_size) * screenScale * ctx.getResources().getDisplayMetrics().scaledDensity);
            dotIcon = scaleDrawable(d, px, px);
        }

        if (dotIconAlt == null || scaleChanged) {
            d = androidx.core.content.ContextCompat.getDrawable(ctx, R.drawable.ic_last_page_black_24dp);
            px = (int) (ctx.getResources().getDimension(R.dimen.touch_area_size) * screenScale * ctx.getResources().getDisplayMetrics().scaledDensity);
            dotIconAlt = scaleDrawable(d, px, px);
        }

        // These pass scaleChanged as force, so they follow scale changes like the blocks above.
        thumbIcon   = getScaledDrawable(ctx, thumbIcon,   R.drawable.ic_thumb_up_black_24dp,    R.dimen.fontSizeCaptionX, 1.0f,  scaleChanged);
        sliderIcon  = getScaledDrawable(ctx, sliderIcon,  R.drawable.ic_swip_up_24dp_white,      R.dimen.fontSizeCaptionX, 1.0f,  scaleChanged);
        statusIcon  = getScaledDrawable(ctx, statusIcon,  R.drawable.ic_loop_white_24dp,         R.dimen.fontSizeCaptionX, 1.0f,  scaleChanged);
        // These pass false, so once loaded they keep their first size even after the font scale
        // changes.
        tintedIcon  = getScaledDrawable(ctx, tintedIcon,  R.drawable.ic_flash_off_black_24dp,    R.dimen.fontSizeDefault,  1.0f,  false);
        // The 0.66 multiplier makes this variant about two thirds the size of tintedIcon.
        tintedIconDim = getScaledDrawable(ctx, tintedIconDim, R.drawable.ic_flash_off_black_24dp, R.dimen.fontSizeDefault, 0.66f, false);
        tintedIconGray = getScaledDrawable(ctx, tintedIconGray, R.drawable.ic_flash_off_black_24dp, R.dimen.fontSizeDefault, 1.0f, false);
        // The tint is applied on every call, including when the cached drawable is returned
        // unchanged.
        DrawableCompat.setTint(tintedIconGray, GRAY_ICON_COLOR);

        // Built only once and not tied to the scale, so the scaleChanged flag is not checked.
        if (photoPlaceholder == null) {
            px = (int) dpToPx(32, ctx.getResources());
            photoPlaceholder = scaleDrawable(androidx.core.content.ContextCompat.getDrawable(ctx, R.drawable.ic_photo_camera_white_24dp), px, px);
        }
    }

    /**
     * Fills named color placeholders in the builder with the theme's colors as #RRGGBB from
     * getHexColor. textColor and appTextColor are distinct tokens, but grayCaptionTextColor and
     * appTextColor both receive colorAppTextDark.
     */
    public static void appendThemeColors(Context ctx, StringBuilder sb) {
        AppUtils.replaceTokens(sb, "backgroundColor",             getHexColor(ctx, R.color.colorBackground),      true);
        AppUtils.replaceTokens(sb, "textColor",                   getHexColor(ctx, R.color.colorAppText),   true);
        AppUtils.replaceTokens(sb, "grayCaptionBackgroundColor",  getHexColor(ctx, R.color.colorAppCaptionBackgroundLight),  true);
        AppUtils.replaceTokens(sb, "grayCaptionTextColor",        getHexColor(ctx, R.color.colorAppTextDark),     true);

        AppUtils.replaceTokens(sb, "linkTextColor",               getHexColor(ctx, R.color.colorAppLink),       true);

        AppUtils.replaceTokens(sb, "appBackgroundColor",          getHexColor(ctx, R.color.colorLogoApp),   true);
        AppUtils.replaceTokens(sb, "appTextColor",                getHexColor(ctx, R.color.colorAppTextDark),     true);

        AppUtils.replaceTokens(sb, "captionBackgroundColor",      getHexColor(ctx, R.color.colorInfoBackground), true);
        AppUtils.replaceTokens(sb, "lightGrayBackground",         getHexColor(ctx, R.color.colorBackgroundLightGray), true);

        AppUtils.replaceTokens(sb, "subscriptionColor",           getHexColor(ctx, R.color.colorInfoFPL), true);
    }

    /**
     * Resolves the theme's actionBarSize attribute to whole pixels and returns 0 when the theme
     * does not define it.
     */
    public static int getActionBarHeight(AppCompatActivity activity) {
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Scales the source so its shorter side becomes 120dp, then sizes the ImageView to the result.
     * For example, a 400x300 source at density 2 gives a target of 240, a scale of 0.8, and a
     * 320x240 bitmap. A null bitmap leaves the view unchanged. The view's layout params must be
     * RelativeLayout.LayoutParams.
     */
    public static void setScaledImage(PhotoCaptureActivity activity, ImageView image, Bitmap src) {
        if (src == null) {
            return;
        }
        int srcWidth  = src.getWidth();
        int srcHeight = src.getHeight();
        int targetSize = (int) dpToPx(120.0f, activity.getResources());
        float scale = targetSize / (float) Math.min(srcWidth, srcHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
        int width  = scaled.getWidth();
        int height = scaled.getHeight();
        image.setImageBitmap(scaled);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image.getLayoutParams();
        lp.width  = width;
        lp.height = height;
        image.setLayoutParams(lp);
    }

    /**
     * Underscores and carets toggle between opening and closing markers, and newlines become
     * <br/>. For example, "a _b_ ^c^" becomes "a <b>b</b> <font color=#...>c</font>". An odd
     * number of markers leaves a tag open. The caret is escaped in the patterns because replaceAll
     * takes a regex. The highlight color comes from the application context, not from a caller's
     * context.
     */
    public static String toHtmlMarkup(String input) {
        StringBuilder sb = new StringBuilder();
        boolean boldOpen = false;
        boolean colorOpen = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '_' && !boldOpen) {
                sb.append("_1");
                boldOpen = true;
            } else if (c == '_') {
                sb.append("_2");
                boldOpen = false;
            } else if (c == '^' && !colorOpen) {
                sb.append("^1");
                colorOpen = true;
            } else if (c == '^') {
                sb.append("^2");
                colorOpen = false;
            } else {
                sb.append(c);
            }
        }
        input = sb.toString();
        String hexColor = getHexColor(MainApplication.appContext, R.color.colorHighlight);
        return input.replaceAll("_1", "<b>").replaceAll("_2", "</b>")
                .replaceAll("\\^1", "<font color=\"" + hexColor + "\">")
                .replaceAll("\\^2", "</font>")
                .replaceAll("\n", "<br/>");
    }

    /**
     * Expects the color resource's string form to be "#AARRGGBB". substring(3) drops the '#' and
     * the alpha digits, so "#ff336699" becomes "#336699".
     */
    public static String getHexColor(Context ctx, int colorId) {
        return "#" + ctx.getResources().getString(colorId).substring(3);
    }

    /**
     * Uses delete/no labels with the plain styling of showAlertDialog; showWarningDialog below
     * differs only by the warning flag.
     */
    public static void showConfirmDialog(Context ctx, DialogCallback callback, String title, String message) {
        showAlertDialog(ctx, callback, title, message,
                ctx.getString(R.string.button_delete),
                ctx.getString(R.string.button_no), false);
    }

    public static void showWarningDialog(Context ctx, DialogCallback callback, String title, String message) {
        showAlertDialog(ctx, callback, title, message,
                ctx.getString(R.string.button_delete),
                ctx.getString(R.string.button_no), true);
    }

    /**
     * new Handler() binds to the calling thread's looper, so ActionRunnable (code 16) runs after
     * the current message on that thread. A null activity posts nothing.
     */
    public static void postDelayedRefresh(Activity activity) {
        if (activity != null) {
            new Handler().post(new ActionRunnable(activity, 16));
        }
    }

    /**
     * A list dialog. Tapping an item goes to DialogClickHandler (code 2) with the target view and
     * item listener. Cancel and dismiss get their own listeners, also with code 2.
     */
    public static void showChoiceDialog(Context ctx, String title, View positiveTarget, String[] options, AdapterView.OnItemSelectedListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppAlertDialog);
        builder.setOnDismissListener(new DismissListener(ctx, 2));
        builder.setNegativeButton(ctx.getString(R.string.button_cancel), new ActionClickListener(ctx, 2));
        builder.setTitle(title);
        builder.setItems(options, new DialogClickHandler(2, positiveTarget, callback));
        tintDialog(builder.show());
    }

    /**
     * The title view is looked up by the framework id name "android:id/alertTitle" after show(),
     * because the dialog's views exist only then. The lookup can fail, hence the null check.
     */
    public static void showTitledDialog(Context ctx, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppAlertDialog);
        builder.setIcon(R.drawable.ic_warning_black_24dp);
        builder.setTitle(title);
        builder.setMessage(toSpanned(message));
        builder.setPositiveButton(ctx.getString(R.string.button_ok), new DialogButtonListener2(2));
        AlertDialog dlg = builder.show();
        tintDialog(dlg);
        TextView titleView = (TextView) dlg.findViewById(
                dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
        if (titleView != null) {
            titleView.setTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.senderTextColor));
        }
    }

    /**
     * Uses the view's window token. A null view does nothing, since there is no window to address.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Splits on '-': "pt-BR" gives Locale("pt", "BR"), and "en" gives Locale("en"). Parts after
     * the second are ignored. It sets the JVM default and updates this context's resources with a
     * configuration that carries only the locale.
     */
    public static void setAppLocale(Context ctx, String lang) {
        String[] parts = lang.split("-");
        Locale locale = parts.length == 1 ? new Locale(parts[0]) : new Locale(parts[0], parts[1]);
        Locale.setDefault(locale);
        Configuration cfg = new Configuration();
        cfg.setLocale(locale);
        ctx.getResources().updateConfiguration(cfg, ctx.getResources().getDisplayMetrics());
    }

    /**
     * The MULTIPLY filter tints the spinner background with the highlight color before the touch
     * listener takes over press handling.
     */
    public static void setSpinnerTouchListener(int l, int hlColor, int normalColor, AdapterView.OnItemSelectedListener listener, Spinner spinner, BaseActivity activity, String[] list) {
        spinner.getBackground().setColorFilter(hlColor, PorterDuff.Mode.MULTIPLY);
        spinner.setOnTouchListener(new PressHighlightTouchListener(hlColor, normalColor, l, listener, spinner, activity, list));
    }

    /**
     * A null negative label shows only the positive button; the listeners use codes 2 (positive)
     * and 3 (negative). The text colors are set after show(), because the message, title and
     * buttons are only found once the dialog is built. A warning colors the title, message and
     * both buttons with senderTextColor. Otherwise only the title and message get
     * colorAppTextDark.
     */
    public static void showAlertDialog(Context ctx, DialogCallback callback, String title, String message, String posLabel, String negLabel, boolean isWarning) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppAlertDialog);
        if (isWarning) {
            builder.setIcon(R.drawable.ic_warning_black_24dp);
        }
        builder.setTitle(title);
        builder.setMessage(toSpanned(message));
        builder.setPositiveButton(posLabel, new DialogButtonListener(callback, 2));
        if (negLabel != null) {
            builder.setNegativeButton(negLabel, new DialogButtonListener(callback, 3));
        }
        int color = androidx.core.content.ContextCompat.getColor(ctx, isWarning ? R.color.senderTextColor : R.color.colorAppTextDark);
        AlertDialog dlg = builder.show();
        tintDialog(dlg);
        TextView body = (TextView) dlg.findViewById(android.R.id.message);
        if (body != null) body.setTextColor(color);
        TextView titleView = (TextView) dlg.findViewById(
                dlg.getContext().getResources().getIdentifier("android:id/alertTitle", null, null));
        if (titleView != null) titleView.setTextColor(color);
        if (isWarning) {
            TextView pos = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            if (pos != null) pos.setTextColor(color);
            TextView neg = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (neg != null) neg.setTextColor(color);
        }
    }

    /**
     * Posts to the main looper, so this may be called from a background thread.
     */
    public static void showToastOnMain(Context ctx, String msg) {
        new Handler(ctx.getMainLooper()).post(() -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Walks the dialog's view tree at fixed child positions (content, child 0, child 1, child 0)
     * and paints each level with colorBackground. If the tree has another shape, the casts or
     * lookups throw. The exception is caught, so the dialog keeps its default look, and because it
     * is thrown inside the try, the window background step is skipped as well.
     */
    public static void tintDialog(AlertDialog dlg) {
        try {
            ViewGroup root   = (ViewGroup) dlg.findViewById(android.R.id.content);
            ViewGroup parent = (ViewGroup) root.getChildAt(0);
            ViewGroup inner  = (ViewGroup) parent.getChildAt(1);
            View inner2      = (ViewGroup) inner.getChildAt(0);

            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                root.setBackgroundColor(androidx.core.content.ContextCompat.getColor(dlg.getContext(), R.color.colorBackground));
                parent.setBackgroundColor(androidx.core.content.ContextCompat.getColor(dlg.getContext(), R.color.colorBackground));
                inner.setBackgroundColor(androidx.core.content.ContextCompat.getColor(dlg.getContext(), R.color.colorBackground));
                inner2.setBackgroundColor(androidx.core.content.ContextCompat.getColor(dlg.getContext(), R.color.colorBackground));
            }
            Window window = dlg.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        } catch (Exception e) {
            // ignore — best-effort tinting
        }
    }

    /**
     * Converts a dp value to pixels with the display density, for example 120 at density 2.0 gives
     * 240.
     */
    public static float dpToPx(float px, Resources res) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, res.getDisplayMetrics());
    }

    /**
     * Call this just before changing views under root. The next layout change animates in order:
     * fade out, move and resize, then fade in. Below KitKat the change applies instantly.
     */
    public static void animateLayoutChange(ViewGroup root, Transition.TransitionListener listener) {
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            TransitionSet set = new TransitionSet();
            set.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            set.addTransition(new Fade(Fade.OUT)).addTransition(new ChangeBounds()).addTransition(new Fade(Fade.IN));
            if (listener != null) {
                set.addListener(listener);
            }
            TransitionManager.beginDelayedTransition(root, set);
        }
    }

    /**
     * Null parts become empty strings, and trim removes surrounding whitespace, for example when
     * one part is empty.
     */
    public static String formatNamePair(Context ctx, String a, String b) {
        return ctx.getString(R.string.name_pair_format,
                a == null ? "" : a,
                b == null ? "" : b).trim();
    }

    public static String formatOrDash(int val) {
        return formatIntOrDash(val, "");
    }

    /**
     * Exactly 0 gives "-", and any other value is joined to the suffix, so (5, "g") gives "5g".
     */
    public static String formatIntOrDash(int val, String suffix) {
        return val != 0 ? val + suffix : "-";
    }

    /**
     * Shows an indeterminate, non-cancelable progress dialog and hands it with the activity to
     * FoodTask (code 3) on a new thread.
     */
    public static void showProgressTask(Activity activity, PlaybackListener l, String title, String message) {
        Dialog dlg = ProgressDialog.show(activity, title, message, true);
        dlg.show();
        new Thread(new FoodTask(l, 3, dlg, activity)).start();
    }

    /**
     * Only exactly 0.0f gives "-"; any other value, however small, goes to NumberFormatter with
     * the suffix.
     */
    public static String formatFloatOrDash(String suffix, float val) {
        if (val != 0.0f) {
            return NumberFormatter.format(val, 1, true, new StringBuilder(), suffix);
        }
        return "-";
    }

    /**
     * runOnUiThread lets background threads use this. FoodTask with code 5 receives the title and
     * message.
     */
    public static void postErrorDialog(Activity activity, String title, String message) {
        activity.runOnUiThread(new FoodTask(activity, 5, title, message));
    }

    /**
     * Copies the background through its constant state and tints the copy with SRC_ATOP.
     * setBackground exists from Jelly Bean, and earlier releases use setBackgroundDrawable.
     */
    public static void tintSpinner(Spinner spinner, int color) {
        Drawable base = spinner.getBackground().getConstantState().newDrawable();
        base.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            spinner.setBackground(base);
        } else {
            spinner.setBackgroundDrawable(base);
        }
    }

    /**
     * The label must contain one %s, which receives the parenthesized suffix. An interval below 4
     * gives a day count from AppUtils.intervalDays. Larger values use the given range clamped to
     * the retention window and show its start and end (or now) as formatted dates.
     */
    public static String formatPeriod(Context ctx, String label, int interval, TimeRange period) {
        String suffix;
        if (interval < 4) {
            suffix = "(" + ctx.getString(R.string.time_period_format, AppUtils.intervalDays(interval)) + ")";
        } else {
            TimeRange clipped = period.clampToRetention(ctx);
            suffix = "(" + formatDate(clipped.startFromDayCount()) + " - " + formatDate(clipped.endOrNow()) + ")";
        }
        return String.format(label, suffix);
    }

    /**
     * Only in landscape: each side gets a quarter of the display width, so a 2000px display gets
     * 500px on both sides and the content keeps the middle 1000px. Vertical padding is left as it
     * was.
     */
    public static void setHorizontalPadding(Activity activity, View view) {
        if (isLandscape(activity)) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            view.setPadding(size.x / 4, view.getPaddingTop(), size.x / 4, view.getPaddingBottom());
        }
    }

    public static void applyEdgeToEdgeInsets(AppCompatActivity activity, int padBottom, int padLeft) {
        View root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        // Runs only when both the device and the app's target SDK are at Vanilla Ice Cream or
        // later, where Android enforces edge-to-edge. It requests light status-bar icons and lets
        // WindowInsetsPaddingListener pad the content root. In every other case nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Window window = activity.getWindow();
            View nav = activity.getWindow().getDecorView();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, nav);
            controller.setAppearanceLightStatusBars(false);
            WindowInsetsPaddingListener listener = new WindowInsetsPaddingListener(padBottom, padLeft);
            ViewCompat.setOnApplyWindowInsetsListener(root, listener);
        }
    }

    /**
     * Converts the markup first, then parses it. FROM_HTML_MODE_LEGACY on N and later matches the
     * older single-argument parser.
     */
    public static Spanned toSpanned(String html) {
        String markup = toHtmlMarkup(html);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(markup, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(markup);
    }

    /**
     * The tagScale tag records the scale already applied to a view. "keepfont" excludes the view
     * and its whole subtree, and a matching scale returns early so repeated calls do not compound.
     * Text size becomes size times target over current. For example, 28px tagged 1.0 at target
     * 1.25 becomes 35px, and a later target of 1.0 brings it back to 28. Groups are tagged too, so
     * a repeat call with the same scale stops at the group and does not reach children added
     * afterwards.
     */
    public static void applyTextScale(View source, float targetScale) {
        if (source == null) {
            return;
        }
        Object tag = source.getTag(R.id.tagScale);
        float currentScale  = 1.0f;

        if (tag != null) {
            if (tag.toString().equalsIgnoreCase("keepfont")) {
                return;
            }
            if (tag.toString().equalsIgnoreCase("" + targetScale)) {
                return;
            }
            currentScale = Float.parseFloat(tag.toString());
        }

        if (source instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) source;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTextScale(group.getChildAt(i), targetScale);
            }
        } else if (source instanceof TextView) {
            TextView text = (TextView) source;
            float fonSize = text.getTextSize() * targetScale / currentScale;
            text.setTextSize(pxToSp(source.getContext(), fonSize));
            text.setGravity(text.getGravity());
        }

        source.invalidate();
        source.setTag(R.id.tagScale, targetScale);
    }

    /**
     * Centers the text on x, then clamps it inside left and right with a 1px margin. For example,
     * x 95, width 40 and right 100 give drawX 75; since 115 exceeds 100, the text is drawn at 59.
     * linear treats y as the top (ascent is negative, so the baseline moves down); otherwise y is
     * the bottom edge via descent. offsetY is added in both cases.
     */
    public static void drawCenteredText(Canvas canvas, String text, float x, float y, float left, float right, float offsetY, boolean linear, Paint textPaint) {
        float textWidth = textPaint.measureText(text);
        float drawX = x - textWidth / 2.0f;
        float drawY = (linear ? y - textPaint.ascent() : y - textPaint.descent()) + offsetY;
        if (drawX < left) {
            drawX = left + 1.0f;
        }
        canvas.drawText(text, (textWidth + drawX > right) ? right - textWidth - 1.0f : drawX, drawY, textPaint);
    }

    /**
     * Gives a popup's root layout the window background of the chosen theme: dark when the dark
     * mode setting is on, light otherwise.
     */
    public static void applyTheme(View layout, boolean darkMode) {
        layout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(layout.getContext(),
                darkMode ? android.R.color.background_dark : android.R.color.background_light));
    }

    /**
     * A long toast whose message goes through the _ and ^ markup conversion.
     */
    public static void showToast(Context ctx, String message) {
        Toast.makeText(ctx, toSpanned(message), Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike the other dialogs, the message is set as plain text, so _ and ^ characters appear
     * literally.
     */
    public static void showInfoDialog(Context ctx, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppAlertDialog);
        builder.setIcon(R.drawable.ic_library_books_black_24dp)
               .setTitle(title)
               .setMessage(message);
        builder.setPositiveButton(ctx.getString(R.string.button_ok), new DialogButtonListener2(3));
        tintDialog(builder.show());
    }

    /**
     * ApiClient fills the message for the exception, and postErrorDialog shows it on the UI
     * thread.
     */
    public static void showErrorDialog(Activity activity, Exception e) {
        StringBuilder sb = new StringBuilder();
        ApiClient.appendErrorMessage(activity, sb, e);
        postErrorDialog(activity, activity.getString(R.string.error_download_notification), sb.toString());
    }

    /**
     * The dialog is not cancelable, so it closes only through a button. The optional body text
     * uses fontSizeDefault times the font scale. A negative inputType falls back to plain text.
     * The positive handler gets the EditText to read the entered text. Negative and neutral use
     * DialogClickListener codes 0 and 1. Null labels default to OK and Cancel, and a null neutral
     * label omits that button.
     */
    public static void showInputDialog(Context ctx, InputDialogCallback callback, String text, String title, String posLabel, String negLabel, String neutralLabel, int inputType, CharSequence body) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppAlertDialog);
        builder.setTitle(title).setCancelable(false);

        int margin = ctx.getResources().getDimensionPixelOffset(R.dimen.candidate_item_padding);
        LinearLayout layout = new LinearLayout(ctx);
        LinearLayout.LayoutParams lpFill = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        lpFill.setMargins(margin, margin, margin, margin);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(lpFill);

        if (body != null) {
            TextView msgView = new TextView(ctx);
            LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpMsg.setMargins(margin, margin, margin, margin);
            msgView.setLayoutParams(lpMsg);
            msgView.setText(body);
            float sp = pxToSp(ctx, ctx.getResources().getDimension(R.dimen.fontSizeDefault));
            msgView.setTextSize(PreferenceHelper.getFontScale() * sp);
            layout.addView(msgView);
        }

        EditText edit = new EditText(ctx);
        LinearLayout.LayoutParams lpEdit = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpEdit.setMargins(margin, margin, margin, margin);
        edit.setLayoutParams(lpEdit);
        edit.setSelectAllOnFocus(true);
        edit.setInputType(inputType < 0 ? InputType.TYPE_CLASS_TEXT : inputType);
        edit.setText(text);
        layout.addView(edit);
        builder.setView(layout);

        String posText = posLabel != null ? posLabel : ctx.getString(R.string.button_ok);
        builder.setPositiveButton(posText, new DialogClickHandler(3, callback, edit));

        String negText = negLabel != null ? negLabel : ctx.getString(R.string.button_cancel);
        builder.setNegativeButton(negText, new DialogClickListener(callback, 0));

        if (neutralLabel != null) {
            builder.setNeutralButton(neutralLabel, new DialogClickListener(callback, 1));
        }

        tintDialog(builder.show());
    }

    /**
     * Returns the existing drawable unless it is null or force is set. The target is multiplier
     * times 1.5 times the dimension times screenScale times scaledDensity, and, as with the capped
     * arrows, the icon is only shrunk. screenScale must already be set by initScaledDrawables; at
     * -1 the target is negative.
     */
    public static Drawable getScaledDrawable(Context ctx, Drawable existing, int drawableId, int baseSizeDp, float scaleMultiplier, boolean force) {
        if (existing != null && !force) return existing;
        Drawable d = androidx.core.content.ContextCompat.getDrawable(ctx, drawableId);
        int px = (int) (scaleMultiplier * 1.5f * ctx.getResources().getDimension(baseSizeDp) * screenScale
                * ctx.getResources().getDisplayMetrics().scaledDensity);
        return (int) dpToPx(((BitmapDrawable) d).getBitmap().getHeight(), ctx.getResources()) > px
                ? scaleDrawable(d, px, px) : d;
    }

    /**
     * "food" for id 0 and "food7" for id 7. mkdirs runs on every call, so callers always receive
     * an existing directory.
     */
    public static File getFoodDir(Context ctx, int id) {
        File file = new File(getDatabaseDir(ctx), "food" + (id == 0 ? "" : String.valueOf(id)));
        file.mkdirs();
        return file;
    }

    /**
     * Same naming and creation rule as getFoodDir, with the "photos" prefix.
     */
    public static File getPhotoDir(Context ctx, int id) {
        File file = new File(getDatabaseDir(ctx), "photos" + (id == 0 ? "" : String.valueOf(id)));
        file.mkdirs();
        return file;
    }

    /**
     * Unlike the food and photo directories, this one is not created here.
     */
    public static File getProfileDir(Context ctx, int profileId) {
        return new File(getDatabaseDir(ctx), StringUtils.concat(profileId, "profile"));
    }

    /**
     * Environment.getDataDirectory plus /data/<package>/databases, the app's databases path; it is
     * not created here.
     */
    public static File getDatabaseDir(Context ctx) {
        return new File(Environment.getDataDirectory(), "/data/" + ctx.getPackageName() + "/databases");
    }

    /**
     * Default decode options, and null when the file is missing or cannot be decoded.
     */
    public static Bitmap decodeImageFile(File dir, String name, String suffix) {
        File file = new File(dir, StringUtils.concat(name, suffix));
        BitmapFactory.Options opts = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /** Keeps the activity in portrait. */
    public static void lockPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Lets the activity follow the device orientation again. */
    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Lets the view group take the system window insets as padding. */
    public static void applyWindowInsets(ViewGroup viewGroup) {
        // The flag is set first, and requestApplyInsets then dispatches the insets again so they
        // take effect without waiting for the next layout.
        viewGroup.setFitsSystemWindows(true);
        ViewCompat.requestApplyInsets(viewGroup);
    }

    /** Applies the display settings, the font size, to the activity's content. */
    public static void applySettings(Activity activity) {
        // Scales the whole content tree to the current font-scale setting; views tagged keepfont
        // or already at that scale are skipped.
        applyTextScale(activity.findViewById(android.R.id.content), PreferenceHelper.getFontScale());
    }

    /**
     * Whether the debug feature is active for the screen: in debuggable builds of the app.
     */
    public static boolean isFeatureActive(String screenName, Context context) {
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
