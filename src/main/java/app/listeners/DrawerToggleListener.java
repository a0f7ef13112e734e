package app.listeners;

import com.garrotix.activities.BaseActivity;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import actions.PendingRunnable;
import app.fendaria.ActionRunnable;
import app.ui.ClickHandler;
import app.ui.TimeSpanController;
import app.ui2.UiHelper;
import com.garrotix.fragments.MainMenu;

/**
 * Keeps the drawer arrow, navigation button text and toolbar title in step with the start-side
 * drawer, and hides the keyboard while the drawer slides.
 */
public final class DrawerToggleListener implements a0.c_2 {

    public final h.b_2 drawerToggle;
    public final DrawerLayout drawerLayout;
    public final j.g_2 drawerArrowDrawable;

    public final int openDrawerRes;

    public final int closeDrawerRes;
    public final TimeSpanController titleHolder;
    public final BaseActivity activity;

    public boolean drawerOpenState;

    /**
     * owner is used only to get the toggle delegate when no toolbar is given. activity is used
     * only for the keyboard on slide.
     */
    public DrawerToggleListener(TimeSpanController titleHolder, BaseActivity owner, DrawerLayout drawerLayout, Toolbar toolbar, BaseActivity activity) {
        this.titleHolder = titleHolder;
        this.activity = activity;
        this.drawerOpenState = false;

        if (toolbar != null) {
            // With a toolbar, the toolbar's navigation clicks are routed back through this
            // listener.
            drawerToggle = new com.facebook.w_2(toolbar);
            toolbar.setNavigationOnClickListener(new ClickHandler(this, 14));
        } else {
            drawerToggle = owner.getDrawerToggleDelegate();
        }

        this.drawerLayout = drawerLayout;
        this.openDrawerRes = 2131886764;
        this.closeDrawerRes = 2131886763;

        // Must come after drawerToggle is chosen, because the drawable is built from
        // drawerToggle.e().
        this.drawerArrowDrawable = new j.g_2(this.drawerToggle.e());
        drawerToggle.h();
    }

    public final void setArrowProgress(float progress) {
        j.g_2 arrow = drawerArrowDrawable;

        // Field i is set only at exactly 1 or exactly 0 and kept in between. A redraw is requested
        // only when it actually flips.
        if (progress == 1.0f) {
            if (!arrow.i) {
                arrow.i = true;
                arrow.invalidateSelf();
            }
        } else if (progress == 0.0f && arrow.i) {
            arrow.i = false;
            arrow.invalidateSelf();
        }

        arrow.b(progress);
    }

    public final void updateArrowState() {
        DrawerLayout drawerLayout = this.drawerLayout;
        View drawerView = drawerLayout.d(8388611);
        // Progress and the button text resource both come from the same open check. A missing
        // drawer view counts as closed.
        if (drawerView != null ? DrawerLayout.m(drawerView) : false) {
            setArrowProgress(1.0f);
        } else {
            setArrowProgress(0.0f);
        }

        int i;
        drawerView = drawerLayout.d(8388611);
        if (drawerView != null ? DrawerLayout.m(drawerView) : false) {
            i = closeDrawerRes;
        } else {
            i = openDrawerRes;
        }

        boolean openState = this.drawerOpenState;
        h.b_2 delegate = drawerToggle;
        // drawerOpenState only ever goes from false to true here, and nothing shown resets it.
        if (!openState && !delegate.a()) {
            this.drawerOpenState = true;
        }

        delegate.f(drawerArrowDrawable, i);
    }

    public final void toggleDrawer() {
        DrawerLayout drawerLayout = this.drawerLayout;
        int lockMode = drawerLayout.g(8388611);

        View drawerView = drawerLayout.d(8388611);
        boolean result = drawerView != null ? DrawerLayout.o(drawerView) : false;

        // lockMode 2 blocks the first branch and 1 blocks the second, so at most one action runs,
        // or none.
        if (result && lockMode != 2) {
            drawerView = drawerLayout.d(8388611);

            // The view is looked up again in each branch, and an absent view throws instead of
            // doing nothing.
            if (drawerView == null) {
                throw new IllegalArgumentException("No drawer view found with gravity " + DrawerLayout.j(8388611));
            }

            drawerLayout.b(drawerView, true);
        } else if (lockMode != 1) {
            drawerView = drawerLayout.d(8388611);

            if (drawerView == null) {
                throw new IllegalArgumentException("No drawer view found with gravity " + DrawerLayout.j(8388611));
            }

            drawerLayout.p(drawerView);
        }
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        this.setArrowProgress(0.0f);
        this.drawerToggle.i(this.openDrawerRes);

        TimeSpanController holder = titleHolder;
        ((BaseActivity) holder.owner).toolbar.setTitle(holder.defaultTime);
        BaseActivity activity = (BaseActivity) holder.owner;

        // A pending runnable runs once on close and is then cleared, so the next close does not
        // repeat it.
        PendingRunnable scrollRunnable = (PendingRunnable) holder.scrollView;
        boolean handled;
        if (scrollRunnable != null) {
            scrollRunnable.run();
            holder.scrollView = null;
            handled = true;
        } else {
            handled = false;
        }

        // The second flag is true only when no pending runnable ran.
        activity.adjustLoadingCount(true, !handled);

        MainMenu menu = TimeSpanController.mainMenu;
        menu.scrollView.post(new ActionRunnable(menu, 6));
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        this.setArrowProgress(1.0f);
        this.drawerToggle.i(this.closeDrawerRes);

        TimeSpanController holder = this.titleHolder;
        ((BaseActivity) holder.owner).toolbar.setTitle(holder.timeTable);
        ((BaseActivity) holder.owner).adjustLoadingCount(false, true);
    }

    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset) {
        // Offset is clamped to 0..1, so 1.2 becomes 1.0 and -0.1 becomes 0.0. This lets
        // setArrowProgress see the exact endpoints.
        this.setArrowProgress(Math.min(1.0f, Math.max(0.0f, slideOffset)));

        Activity activity = this.activity;
        // Runs on every slide event, not once per gesture.
        UiHelper.hideKeyboard(activity, activity.getCurrentFocus());
    }

    @Override
    public final void onDrawerStateChanged(int newState) {
    }
}
