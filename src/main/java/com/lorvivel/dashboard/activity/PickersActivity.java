/*
 * Hosts one picker fragment, chosen by the PICKERS_SELECTION extra: Places or Services. The
 * intent's extras are copied into the fragment's arguments, and the toolbar's search view is wired
 * to the fragment's query. Pressing back broadcasts the fragment's result under ACTION_PICKERS and
 * finishes. The fragment field is shared by back handling, search and permission results. The
 * query field holds the last text sent to the fragment, so repeated text is not sent again.
 */
package com.lorvivel.dashboard.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.Logger;
import com.garrotix.R;
import com.lorvivel.wtf.PickerFragment;
import com.lorvivel.wtf.PlacesFragment;
import com.lorvivel.wtf.SdkState;
import com.lorvivel.wtf.SearchableFragment;
import com.lorvivel.wtf.ServicesFragment;

import java.util.ArrayList;

public class PickersActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener,
        Toolbar.OnMenuItemClickListener {

    public SearchView searchView;

    public PickerFragment fragment;

    /**
     * Starts empty, so an initial empty text change is ignored by onQueryTextChange.
     */
    public CharSequence query = "";

    @Override
    public void onBackPressed() {

        overridePendingTransition(R.anim.lorvivel_sdk_fade_in, R.anim.lorvivel_sdk_slide_down);

        // The result goes out as a broadcast instead of an activity result, so it reaches any
        // receiver registered for this action.
        Intent intent = new Intent("com.lorvivel.android.ACTION_PICKERS");
        intent.putExtra("com.lorvivel.android.SDK_PICKER_RESULT", fragment.result);
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lorvivel_sdk_pickers_activity);

        Intent intent = getIntent();
        // A missing selection extra is logged and the activity finishes; the else branch keeps the
        // setup below from running.
        if (intent == null || !intent.hasExtra("com.lorvivel.android.PICKERS_SELECTION")) {
            Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.AUTHENTICATION,
                    Logger.Type.EXCEPTION, "PickersActivity", "onCreate()",
                    "Malformed Intent");
            finish();
        } else {

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            toolbar.setOnMenuItemClickListener(this);

            // Defaults to the None ordinal. Any value other than Places or Services leaves
            // fragment null, which is handled below.
            int selection = getIntent().getExtras().getInt(
                    "com.lorvivel.android.PICKERS_SELECTION", Consts.PickersSelection.None.ordinal());

            if (selection == Consts.PickersSelection.Places.ordinal())
                fragment = new PlacesFragment();
            else if (selection == Consts.PickersSelection.Services.ordinal()) {
                fragment = new ServicesFragment();
            }

            if (fragment == null) {
                Logger.log(getApplicationContext(), Logger.Level.ERROR, Logger.Category.AUTHENTICATION,
                        Logger.Type.EXCEPTION, "PickersActivity", "onCreate()",
                        "Unsupported selection");
                finish();
                // finish() does not stop onCreate, so this return is what keeps the fragment
                // transaction from running with a null fragment.
                return;
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // The mode defaults to 2 when the extra is absent. The other extras below are read
            // without a null check because hasExtra already showed the extras bundle exists.
            int mode = (getIntent() != null && getIntent().getExtras() != null)? getIntent().getExtras().getInt("com.lorvivel.android.EXTRA_MODE", 2):2;
            String labelEditText = getIntent().getExtras().getString("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE");
            int cookie = getIntent().getExtras().getInt("com.lorvivel.android.PICKERS_COOKIE", Consts.PickersCookie.None.ordinal());
            boolean dbg = getIntent().getExtras().getBoolean("com.lorvivel.android.PICKERS_SHOW_EDIT", true);
            String appId = getIntent().getExtras().getString("com.lorvivel.android.EXTRA_APP_ID", null);
            String event = getIntent().getExtras().getString("com.lorvivel.android.EXTRA_EVENT_NAME", null);
            String deviceName = getIntent().getExtras().getString("com.lorvivel.android.EXTRA_DEVICE_NAME", null);
            ArrayList<String> capabilities = getIntent().getExtras().getStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES");

            // Each extra is copied under the same key. Absent strings and the capabilities list
            // pass through as null, PICKERS_SHOW_EDIT defaults to true, and the cookie defaults to
            // the None ordinal.
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putInt("com.lorvivel.android.EXTRA_MODE", mode);
            fragmentArgs.putString("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE", labelEditText);
            fragmentArgs.putInt("com.lorvivel.android.PICKERS_COOKIE", cookie);
            fragmentArgs.putBoolean("com.lorvivel.android.PICKERS_SHOW_EDIT", dbg);
            fragmentArgs.putString("com.lorvivel.android.EXTRA_APP_ID", appId);
            fragmentArgs.putString("com.lorvivel.android.EXTRA_EVENT_NAME", event);
            fragmentArgs.putString("com.lorvivel.android.EXTRA_DEVICE_NAME", deviceName);
            fragmentArgs.putStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES", capabilities);

            fragment.setArguments(fragmentArgs);
            ft.replace(R.id.content_frame, fragment);
            // Allows the commit even after state has been saved, at the cost of the transaction
            // possibly being lost on restore.
            ft.commitAllowingStateLoss();

            // Runs the pending replace now, so the fragment is already in place when its title is
            // read on the next line.
            fm.executePendingTransactions();
            getSupportActionBar().setTitle(fragment.getTitle());

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SdkState.getInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The selection is read again here. Time, Date and Name selections hide the search item,
        // and every other selection wires up the SearchView.
        int selection = getIntent().getExtras().getInt(
                "com.lorvivel.android.PICKERS_SELECTION", Consts.PickersSelection.None.ordinal());

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lorvivel_sdk_picker_menu, menu);

        // Associate searchable configuration with the SearchView
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        if (selection == Consts.PickersSelection.Time.ordinal() ||
                selection == Consts.PickersSelection.Date.ordinal() ||
                selection == Consts.PickersSelection.Name.ordinal())
            searchMenuItem.setVisible(false);
        else {


            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            // If the item or its action view is missing, searchView keeps whatever value it
            // already had.
            if(searchMenuItem != null) {
                searchView =
                        (SearchView) searchMenuItem.getActionView();
            }

            if(searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }

            searchView.setOnQueryTextListener(this);

            ImageView searchCloseIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);

            searchCloseIcon.setImageResource(R.drawable.lorvivel_sdk_ic_clear_white_24px);
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.action_search) {
            onSearchRequested();
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // A null text is treated as empty. Text equal to the stored query returns false without
        // touching the fragment. For example, with query "ab", the text "ab" returns false, while
        // "abc" calls setQuery("abc") and stores it. The fragment must implement
        // SearchableFragment for the cast to succeed.
        String q2 = (newText==null?"":newText);

        if(query.toString().equals(q2))
            return false;

        ((SearchableFragment)fragment).setQuery(TextUtils.isEmpty(newText)?"":newText);

        query = newText;

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go straight to the hosted fragment, without calling the superclass.
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
