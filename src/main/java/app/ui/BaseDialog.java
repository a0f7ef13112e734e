/*
 * Base for the app's AlertDialog wrappers: it inflates a layout once, builds an
 * AlertDialog.Builder around it and shows it with colour and size adjustments. The button labels
 * come from overridable getters, and subclasses supply onConfirm. The title constructor calls
 * build at once, so the getters run inside the super constructor, before any subclass field is
 * assigned. The two-argument constructor leaves builder null, so build must be called before show.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.garrotix.activities.BaseActivity;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

public abstract class BaseDialog {
    public final Context context;
    public final LayoutInflater inflater;
    /**
     * Set only when context is a BaseActivity, otherwise null; build and show both recompute it.
     */
    public BaseActivity host;
    public AlertDialog.Builder builder;
    public AlertDialog dialog;
    public final View view;

    public abstract boolean onConfirm();

    public BaseDialog(Context context, int layoutResId) {
        this.context = context;
        PreferenceManager.getDefaultSharedPreferences(context);
        this.inflater = LayoutInflater.from(context);
        this.view = this.inflater.inflate(layoutResId, null);
    }

    public BaseDialog(Context context, int layoutResId, String title) {
        this(context, layoutResId);
        build(title);
    }

    public String getPositiveText() {
        return this.context.getResources().getString(android.R.string.ok);
    }

    public String getNegativeText() {
        return this.context.getResources().getString(android.R.string.cancel);
    }

    /**
     * A null label means no button; this default adds no neutral button, while positive and
     * negative default to the system OK and Cancel labels.
     */
    public String getNeutralText() {
        return null;
    }

    public void onPrepare() {
    }

    public final void build(String title) {
        Context context = this.context;
        this.builder = new AlertDialog.Builder(context, 2131951618);
        this.builder.setTitle(title);
        this.host = context instanceof BaseActivity ? (BaseActivity) context : null;
        // Each button is added only when its getter returns non-null, so a subclass that returns
        // null from getNegativeText drops that button.
        if (getPositiveText() != null) {
            this.builder.setPositiveButton(getPositiveText(), new ActionClickListener(this, 0));
        }
        if (getNegativeText() != null) {
            this.builder.setNegativeButton(getNegativeText(), new ActionClickListener(this, 1));
        }
        String neutralText = getNeutralText();
        if (neutralText != null) {
            this.builder.setNeutralButton(neutralText, new DialogButtonListener2(0));
        }
        this.builder.setView(this.view);
        this.builder.setOnDismissListener(new DismissListener(this, 0));
    }

    public final AlertDialog show(boolean fullWidth, boolean fullHeight) {
        BaseActivity baseActivity;
        Context context = this.context;
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
        } else {
            baseActivity = null;
        }
        this.host = baseActivity;
        BaseActivity baseActivity2 = this.host;
        if (baseActivity2 != null) {
            baseActivity2.adjustLoadingCount(false, true);
        }
        // With a full-size request the dialog is created and shown, and only then is its window
        // set to -1 (MATCH_PARENT) for each full dimension and -2 (WRAP_CONTENT) for the other.
        // Without one, builder.show creates and shows in one step.
        if (fullWidth | fullHeight) {
            this.dialog = this.builder.create();
        } else {
            this.dialog = this.builder.show();
        }
        if (fullWidth | fullHeight) {
            this.dialog.show();
            this.dialog.getWindow().setLayout(fullWidth ? -1 : -2, fullHeight ? -1 : -2);
        }
        // The colour and size steps walk an assumed view hierarchy and cast context to Activity.
        // Any exception there, such as a ClassCastException for a non-Activity context, is
        // swallowed, so the button wiring below still runs.
        try {
            ViewGroup content = (ViewGroup) this.dialog.findViewById(android.R.id.content);
            ViewGroup decorChild = (ViewGroup) content.getChildAt(0);
            ViewGroup titleChild = (ViewGroup) decorChild.getChildAt(1);
            View firstChild = (ViewGroup) titleChild.getChildAt(0);
            // Below Lollipop only the inflated view is coloured, and the title-side container is
            // hidden when its first child is a ScrollView. From Lollipop on, all four containers
            // get the same colour.
            if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                this.view.setBackgroundColor(ContextCompat.getColor(this.dialog.getContext(), 2131099818));
                if (firstChild instanceof ScrollView) {
                    titleChild.setVisibility(View.GONE);
                }
            } else {
                content.setBackgroundColor(ContextCompat.getColor(this.dialog.getContext(), 2131099818));
                decorChild.setBackgroundColor(ContextCompat.getColor(this.dialog.getContext(), 2131099818));
                titleChild.setBackgroundColor(ContextCompat.getColor(this.dialog.getContext(), 2131099818));
                firstChild.setBackgroundColor(ContextCompat.getColor(this.dialog.getContext(), 2131099818));
            }
            Display display = ((Activity) this.context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            Window window = this.dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                if (!UiHelper.isLandscape((Activity) this.context)) {
                    // In portrait the window is set to half the screen width. A full width or
                    // height requested above is kept.
                    window.setLayout(fullWidth ? -1 : size.x / 2, fullHeight ? -1 : -2);
                }
            }
        } catch (Exception ignored) {
        }
        // Setting listeners on the shown buttons replaces the handlers the builder installed,
        // including AlertDialog's automatic dismiss. The dialog therefore no longer closes on its
        // own when the positive or neutral button is tapped.
        Button positiveButton = this.dialog.getButton(-1);
        positiveButton.setOnClickListener(new SelectionClickListener(this, 0));
        Button neutralButton = this.dialog.getButton(-3);
        neutralButton.setOnClickListener(new SelectionClickListener(this, 1));
        return this.dialog;
    }

    public void dismissDialog(AlertDialog dialog) {
        dialog.dismiss();
    }
}
