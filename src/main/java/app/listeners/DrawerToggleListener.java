/*
 * Drives the drawer indicator from DrawerLayout callbacks. Open, close and slide events set the
 * arrow's progress and swap the action bar description between the open and close strings. Open
 * and close events also switch the owner's toolbar title and loading count through titleHolder.
 * The constructor picks the delegate first and builds the arrow from its themed context, so every
 * later call goes through that one delegate. updateArrowState and toggleDrawer look up the start
 * drawer by reflection on each call and act on whether it is open, visible or locked.
 */
package app.listeners;

import com.garrotix.activities.BaseActivity;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.fendaria.ActionRunnable;
import app.ui.ClickHandler;
import app.ui.TimeSpanController;
import app.ui2.UiHelper;
import com.garrotix.fragments.MainMenu;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Keeps the drawer arrow, navigation button text and toolbar title in step with the start-side
 * drawer, and hides the keyboard while the drawer slides. appcompat's ToolbarCompatDelegate and
 * DrawerLayout's gravity helpers are package-private and reached through reflection.
 */
public final class DrawerToggleListener implements DrawerLayout.DrawerListener {

    /**
     * Receives the up indicator and the description. It is either a reflective
     * ToolbarCompatDelegate around the given toolbar or the owner activity's own delegate.
     */
    public final ActionBarDrawerToggle.Delegate drawerToggle;
    public final DrawerLayout drawerLayout;
    public final DrawerArrowDrawable drawerArrowDrawable;

    /**
     * String resource passed as the description while the drawer is closed (set in
     * onDrawerClosed); closeDrawerRes is used while it is open.
     */
    public final int openDrawerRes;

    public final int closeDrawerRes;
    public final TimeSpanController titleHolder;
    public final BaseActivity activity;

    /**
     * Within this class it starts false and is only set to true, in updateArrowState.
     */
    public boolean drawerOpenState;

    public DrawerToggleListener(TimeSpanController titleHolder, BaseActivity owner, DrawerLayout drawerLayout, Toolbar toolbar, BaseActivity activity) {
        this.titleHolder = titleHolder;
        this.activity = activity;
        this.drawerOpenState = false;

        if (toolbar != null) {
            // A failed reflective lookup or construction is rethrown as IllegalStateException, so
            // the listener cannot exist without a delegate.
            try {
                Constructor<?> delegate = Class.forName("androidx.appcompat.app.ActionBarDrawerToggle$ToolbarCompatDelegate").getDeclaredConstructor(Toolbar.class);
                delegate.setAccessible(true);
                drawerToggle = (ActionBarDrawerToggle.Delegate) delegate.newInstance(toolbar);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            toolbar.setNavigationOnClickListener(new ClickHandler(this, 14));
        } else {
            drawerToggle = owner.getDrawerToggleDelegate();
        }

        this.drawerLayout = drawerLayout;
        this.openDrawerRes = 2131886764;
        this.closeDrawerRes = 2131886763;

        // Must come after drawerToggle is chosen, because the drawable is built from
        // drawerToggle.getActionBarThemedContext().
        this.drawerArrowDrawable = new DrawerArrowDrawable(this.drawerToggle.getActionBarThemedContext());
        drawerToggle.getThemeUpIndicator();
    }

    /**
     * Every caller in this class passes a value from 0 to 1: closed and open pass the ends, and
     * onDrawerSlide clamps first.
     */
    public final void setArrowProgress(float progress) {
        DrawerArrowDrawable arrow = drawerArrowDrawable;

        // The vertical mirror is set only at exactly 1 or exactly 0 and kept in between. A redraw
        // is requested only when it actually flips.
        if (progress == 1.0f) {
            arrow.setVerticalMirror(true);
        } else if (progress == 0.0f) {
            arrow.setVerticalMirror(false);
        }

        arrow.setProgress(progress);
    }

    /**
     * With no drawer view found, the drawer counts as closed and gets progress 0 and
     * openDrawerRes, with no exception. An open drawer gets progress 1 and closeDrawerRes.
     */
    public final void updateArrowState() {
        DrawerLayout drawerLayout = this.drawerLayout;
        View drawerView = (View) drawer(drawerLayout, "findDrawerWithGravity", 8388611);
        if (drawerView != null ? drawerLayout.isDrawerOpen(drawerView) : false) {
            setArrowProgress(1.0f);
        } else {
            setArrowProgress(0.0f);
        }

        int i;
        drawerView = (View) drawer(drawerLayout, "findDrawerWithGravity", 8388611);
        if (drawerView != null ? drawerLayout.isDrawerOpen(drawerView) : false) {
            i = closeDrawerRes;
        } else {
            i = openDrawerRes;
        }

        boolean openState = this.drawerOpenState;
        ActionBarDrawerToggle.Delegate delegate = drawerToggle;
        if (!openState && !delegate.isNavigationVisible()) {
            this.drawerOpenState = true;
        }

        // The arrow drawable becomes the up indicator, paired with the description chosen above.
        delegate.setActionBarUpIndicator(drawerArrowDrawable, i);
    }

    public final void toggleDrawer() {
        DrawerLayout drawerLayout = this.drawerLayout;
        // DrawerLayout lock modes: 1 is locked closed and 2 is locked open. A visible drawer that
        // is not locked open is closed with animation; otherwise it is opened unless locked
        // closed. Example: half slid in with mode 0, it closes. Visible with mode 2, it goes to
        // openDrawer. Hidden with mode 1, nothing happens.
        int lockMode = drawerLayout.getDrawerLockMode(8388611);

        View drawerView = (View) drawer(drawerLayout, "findDrawerWithGravity", 8388611);
        boolean result = drawerView != null ? drawerLayout.isDrawerVisible(drawerView) : false;

        if (result && lockMode != 2) {
            drawerView = (View) drawer(drawerLayout, "findDrawerWithGravity", 8388611);

            if (drawerView == null) {
                // gravityToString is called statically with a null layout to name the gravity in
                // the message.
                throw new IllegalArgumentException("No drawer view found with gravity " + drawer(null, "gravityToString", 8388611));
            }

            drawerLayout.closeDrawer(drawerView, true);
        } else if (lockMode != 1) {
            drawerView = (View) drawer(drawerLayout, "findDrawerWithGravity", 8388611);

            if (drawerView == null) {
                throw new IllegalArgumentException("No drawer view found with gravity " + drawer(null, "gravityToString", 8388611));
            }

            drawerLayout.openDrawer(drawerView);
        }
    }

    /**
     * Restores the default title, runs any pending runnable once and clears it, then calls
     * adjustLoadingCount with true and with whether no runnable was pending.
     * TimeSpanController.mainMenu must be set before a close event arrives.
     */
    @Override
    public final void onDrawerClosed(View drawerView) {
        this.setArrowProgress(0.0f);
        this.drawerToggle.setActionBarDescription(this.openDrawerRes);

        TimeSpanController holder = titleHolder;
        ((BaseActivity) holder.owner).toolbar.setTitle(holder.defaultTime);
        BaseActivity activity = (BaseActivity) holder.owner;

        Runnable scrollRunnable = (Runnable) holder.scrollView;
        boolean handled;
        if (scrollRunnable != null) {
            scrollRunnable.run();
            holder.scrollView = null;
            handled = true;
        } else {
            handled = false;
        }

        activity.adjustLoadingCount(true, !handled);

        MainMenu menu = TimeSpanController.mainMenu;
        menu.scrollView.post(new ActionRunnable(menu, 6));
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        this.setArrowProgress(1.0f);
        this.drawerToggle.setActionBarDescription(this.closeDrawerRes);

        TimeSpanController holder = this.titleHolder;
        ((BaseActivity) holder.owner).toolbar.setTitle(holder.timeTable);
        ((BaseActivity) holder.owner).adjustLoadingCount(false, true);
    }

    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset) {
        // Example: an offset of 1.2 becomes 1.0 and -0.1 becomes 0.0.
        this.setArrowProgress(Math.min(1.0f, Math.max(0.0f, slideOffset)));

        Activity activity = this.activity;
        // Runs on every slide frame with the current focus, which getCurrentFocus can return as
        // null.
        UiHelper.hideKeyboard(activity, activity.getCurrentFocus());
    }

    @Override
    public final void onDrawerStateChanged(int newState) {
    }

    /**
     * Calls DrawerLayout's package-private method of that name taking a gravity (static when
     * layout is null).
     */
    private static Object drawer(DrawerLayout layout, String name, int gravity) {
        try {
            // Looks up the method on every call; only methods taking a single int parameter can be
            // reached.
            Method method = DrawerLayout.class.getDeclaredMethod(name, int.class);
            method.setAccessible(true);
            return method.invoke(layout, gravity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
