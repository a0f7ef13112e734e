package com.lorvivel.wtf;

import android.content.res.Configuration;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garrotix.R;
import com.google.android.material.navigation.NavigationView;

/**
 * The navigation drawer of the main_drawer layout: its toggle on the toolbar and its menu.
 */
public final class DrawerHelper {
    private final AppCompatActivity activity;
    private final DrawerLayout drawerLayout;
    private final NavigationView navigationView;
    private final ActionBarDrawerToggle toggle;

    /**
     * Fills the drawer with the given menu and ties the toggle to the activity's toolbar.
     *
     * @param activity the activity showing main_drawer
     * @param menuID   the menu resource
     */
    public DrawerHelper(AppCompatActivity activity, int menuID) {
        this.activity = activity;
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) activity.findViewById(R.id.navigation_view);
        navigationView.getMenu().clear();
        navigationView.inflateMenu(menuID);
        toggle = new ActionBarDrawerToggle(activity, drawerLayout, (Toolbar) activity.findViewById(R.id.toolbar),
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        toggle.onConfigurationChanged(newConfig);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return toggle.onOptionsItemSelected(item);
    }

    public void syncState() {
        toggle.syncState();
    }

    /**
     * Closes the drawer when the screen comes back.
     */
    public void onResume() {
        drawerLayout.closeDrawers();
    }

    /**
     * Redraws the drawer menu and the toggle.
     */
    public void refresh() {
        navigationView.invalidate();
        toggle.syncState();
    }

    /**
     * Marks the menu item of the current screen.
     *
     * @param itemId the menu item id
     */
    public void selectItem(int itemId) {
        navigationView.setCheckedItem(itemId);
    }
}
