package com.garrotix.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.garrotix.R;
import com.garrotix.activities.LogEntryActivity;

import app.listeners.DispatchingCallback;

/**
 * The scrolling menu of the main screen. Its items sit in a vertical list: the settings headers
 * (res/xml/main_menu.xml), one per settings screen; the item clicked last is shown selected. Also
 * holds the shared ways to open the log entry screen, the store page and web pages.
 */
public class MainMenu extends FrameLayout {

    /** Index of the menu item clicked last, or -1 when none was. */
    public static int selectedIndex = -1;

    public final ScrollView scrollView;
    /** The menu items. */
    public final LinearLayout itemList;
    /** Run when the drawer holding the menu closes. */
    public DispatchingCallback onCloseDrawer;

    public MainMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollView = new ScrollView(context);
        itemList = new LinearLayout(context);
        itemList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(itemList);
        addView(scrollView);
        itemList.setId(R.id.main_menu_items);
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.main_menu_items, new Headers()).commit();
    }

    /** The settings headers of the menu. */
    public static class Headers extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.main_menu, rootKey);
        }
    }

    public void setOnCloseDrawer(DispatchingCallback callback) {
        onCloseDrawer = callback;
    }

    /** Selects the menu item with the given view id. */
    public void handleItemClick(int id) {
        for (int i = 0; i < itemList.getChildCount(); i++) {
            if (itemList.getChildAt(i).getId() == id) selectedIndex = i;
        }
        refreshState();
    }

    /** Shows the selected item as selected and the others not. */
    public void refreshState() {
        for (int i = 0; i < itemList.getChildCount(); i++) {
            View item = itemList.getChildAt(i);
            item.setSelected(i == selectedIndex);
        }
    }

    /** Brings the menu up to date with the current settings. */
    public void update() {
        refreshState();
    }

    /**
     * Opens the log entry screen: entryId -2 starts a new entry, a stored id opens that entry;
     * reminderId is the reminder that led here, or -1.
     */
    public static void openLogEntry(Activity activity, long entryId, int reminderId) {
        Intent intent = new Intent(activity, LogEntryActivity.class);
        intent.putExtra("ENTRY_ID", entryId);
        if (reminderId != -1) intent.putExtra("com.garrotix.REMINDER_ID", reminderId);
        activity.startActivity(intent);
    }

    /** Opens the app's page in the store app, or on the web when no store app is installed. */
    public static void openMarketPage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /** Opens the web page in the browser. */
    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
