/*
 * Lets the user view and pick a site on a body map, in one of two modes chosen by the SiteType
 * extra. onCreate reads the incoming site indexes and extras into fields and LogEntryExtras, then
 * places a BodyMapView inside a zoomable TouchHost whose click listener receives the map. onResume
 * configures the map's mode and time period, and the options menu saves, clears or flips the shown
 * side. Both saving and finish() return the extras to the caller: RESULT_OK with the chosen index
 * on save, RESULT_CANCELED when finish() runs without a prior save.
 */
package com.garrotix.activities;

import androidx.core.content.ContextCompat;

import app.ui.TouchHost;
import app.ui.ScaledPair;
import app.ui.BodyMapView;

import app.billing.tasks.MultiTypeHolder;

import app.ui2.UiHelper;
import app.ui2.AppUtils;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garrotix.R;

import app.insulin.PreferenceHelper;
import app.insulin.TimeRange;

import app.listeners.LogEntryExtras;
import com.garrotix.activities.BaseActivity;

import app.ui.callbacks.CallbackRunner;

public class InjectionSitesActivity extends BaseActivity {

    /**
     * True when SiteType is 0 or missing; any other value selects the second mode, which uses
     * ruler icons and a different title.
     */
    public boolean isBody = true;
    public boolean showFront = true;

    /**
     * -1 means no site selected; onResume treats values of 1000 and above as lying on the back
     * side.
     */
    public int siteIndex = -1;
    public int siteIndex2 = -1;

    public RelativeLayout container;
    public BodyMapView bodyView;
    public ScaledPair selectedSite;
    public Bitmap snapshot;
    public final LogEntryExtras siteHelper = new LogEntryExtras();

    /**
     * Set only by the save action; finish() checks it to decide whether to report a cancellation,
     * and onResume clears it.
     */
    public Intent resultIntent = null;

    @Override
    public final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    public final String getScreenName() {
        return "InjectionSitesActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isBody = (getIntent().getIntExtra("SiteType", 0) == 0);
        String title = getString(isBody ? R.string.PersonMarkers : R.string.InsulinHistory);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setTitle(" ");
        else
            setTitle(title);

        setContentLayout(R.layout.fragment_sites);

        container = (RelativeLayout) findViewById(R.id.rlSites);
        LinearLayout area = (LinearLayout) findViewById(R.id.llSitesArea);

        siteIndex = getIntent().getIntExtra("SiteIndex", -1);
        siteIndex2 = getIntent().getIntExtra("SiteIndex2", -1);
        Bundle extras = getIntent().getExtras();
        // The incoming extras are held here and written back into whichever result intent is
        // returned, saved or cancelled.
        siteHelper.readFromBundle(extras, false);

        bodyView = new BodyMapView(this);
        TouchHost touchHost = new TouchHost(this);
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        touchHost.setLayoutParams(lp);
        // The map can be zoomed up to 3.5 times; taps go to a MultiTypeHolder that is given the
        // map view.
        touchHost.setMaxZoom(3.5f);
        touchHost.setClickListner(new MultiTypeHolder(this, bodyView));
        area.addView(touchHost);

        touchHost.addView(bodyView);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sites, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            case R.id.action_site_save:
                // resultIntent is assigned before finish() so the override below sees it non-null
                // and keeps RESULT_OK instead of replacing it with RESULT_CANCELED.
                resultIntent = new Intent();
                siteHelper.writeToIntent(resultIntent);
                resultIntent.putExtra("SiteIndex", siteIndex);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;

            case R.id.action_site_clear:
                clearSelection();
                bodyView.invalidate();
                break;

            case R.id.action_site_flip:
                // The old bitmap is recycled before fetching the other side's image, index 1 for
                // the back and 0 for the front; invalidateOptionsMenu then refreshes the flip icon
                // and title.
                showFront = !showFront;
                bodyView.setIsBody(isBody);
                bodyView.recycle();
                snapshot = bodyView.getBitmap(!showFront ? 1 : 0);
                invalidateOptionsMenu();
                break;
        }

        return false;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem flip = menu.findItem(R.id.action_site_flip);
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Flipping is offered only in portrait; in landscape the item is removed from the menu.
        if (!isPortrait) {
            menu.removeItem(R.id.action_site_flip);

        } else {
            if (isBody) {
                Drawable back = ContextCompat.getDrawable(this, R.drawable.ic_site_back);
                Drawable front = ContextCompat.getDrawable(this, R.drawable.ic_site_front);
                // The icon shows the side currently displayed while the title names the other
                // side, for example the front icon with the show-back title.
                flip.setIcon(showFront ? front : back);
                flip.setTitle(showFront ? R.string.show_person_back : R.string.show_person_front);

            } else {
                Drawable back = ContextCompat.getDrawable(this, R.drawable.ruler);
                Drawable front = ContextCompat.getDrawable(this, R.drawable.ruler_man);
                flip.setIcon(showFront ? front : back);
                flip.setTitle(showFront ? R.string.show_man_ruler : R.string.show_woman_ruler);
            }
        }
        return true;
    }

    @Override
    public final void finish() {
        // A null resultIntent means the user left without saving, so the caller still gets the
        // extras but with RESULT_CANCELED.
        if (resultIntent == null) {
            Intent intent = new Intent();
            siteHelper.writeToIntent(intent);
            setResult(RESULT_CANCELED, intent);
        }
        super.finish();
    }

    @Override
    public final void onResume() {
        setRootLayout(R.id.flSitesRoot);
        super.onResume();

        resultIntent = null;
        boolean usePeriod = PreferenceHelper.isTherapyPump();
        // Period 2 is used only for the body map when the therapy is a pump; every other case uses
        // 1, and the same value sets the map's TimeRange length through AppUtils.intervalDays.
        final int timePeriod = (usePeriod && isBody) ? 2 : 1;

        bodyView.setIsBody(isBody);
        bodyView.setTimePeriod(timePeriod);
        bodyView.setCallback(new TimeRange(AppUtils.intervalDays(timePeriod)));
        // The side follows the incoming index: -1 or 250 show the front, 1005 shows the back.
        showFront = siteIndex < 1000;

        // CallbackRunner code 25 is queued on the view's message queue instead of running inline.
        bodyView.post(new CallbackRunner(this, 25));
        UiHelper.applyTextScale(container, PreferenceHelper.getFontScale());
    }

    @Override
    public final void onStop() {
        super.onStop();
        // The map's bitmap is recycled whenever the screen stops.
        bodyView.recycle();
    }

    public final void clearSelection() {
        // Does nothing when no site is selected; otherwise clears the map's dot and siteIndex but
        // leaves siteIndex2 untouched.
        if (selectedSite != null) {
            BodyMapView view = this.bodyView;
            view.selectedDot = null;
            view.invalidate();
            selectedSite = null;
            siteIndex = -1;
        }
    }

}
