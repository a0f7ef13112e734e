/*
 * Hosts the setup wizard: a ViewPager of WizardPage fragments with back and next buttons, a
 * progress bar and a finish menu item. onCreate builds the page array, putting a login page first
 * when no user id is set. The pager adapter, the page change listener and the pause logic all read
 * that array and currentPage. Pages commit their settings when the selection moves and when the
 * activity pauses. Finishing returns to MainActivity, after a warning dialog when required profile
 * settings are missing and the last page is not shown. The activity also crops and saves a
 * received profile photo and starts a sync on stop.
 */
package com.garrotix.activities.setup;

import app.listeners.DispatchingCallback;
import app.listeners.PhotoCaptureActivity;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.setup.listeners.WizardPagerClickListener;
import app.sync.ReportUtils;
import app.ui2.AnalyticsUtils;
import app.ui2.PermissionUtils;
import app.ui2.UiHelper;
import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.garrotix.R;
import com.garrotix.activities.MainActivity;
import com.garrotix.fragments.WizardProgressView;

import java.util.HashSet;

public class SetupWizardActivity extends PhotoCaptureActivity {

	// --------------------------------------------------------------------------------------------
	// Public Static Methods
	// --------------------------------------------------------------------------------------------

	/**
	 * Returns true if the minimum required settings are filled in
	 */
	public static boolean isSetupComplete() {
		// Carb ratios and insulin sensitivities need a profile entry, and the target must be
		// strictly positive. buildIncompleteMessage uses the inverse of each test.
		return !BasalRateUtils.isProfileEmpty("pref_carbohydrates_ratios") && !BasalRateUtils.isProfileEmpty("pref_insulin_sensitivities") &&
				PreferenceHelper.getTargetGlucose() > 0;
	}

	/**
	 * Returns a string containing the missing required settings
	 */
	public static String buildIncompleteMessage(FragmentActivity activity) {
		// Missing names are bolded and joined with commas; for example, with only carb ratios and
		// target missing, the list is the two bold labels separated by ", ".
		StringBuilder missingFields = new StringBuilder();

		if (BasalRateUtils.isProfileEmpty("pref_carbohydrates_ratios")) {
			missingFields.append("<b>").append(activity.getString(R.string.carb_ratio_short)).append("</b>");
		}
		if (BasalRateUtils.isProfileEmpty("pref_insulin_sensitivities")) {
			missingFields.append(missingFields.length() == 0 ? "" : ", ")
					.append("<b>").append(activity.getString(R.string.insulin_sensitivity)).append("</b>");
		}
		if (PreferenceHelper.getTargetGlucose() <= 0) {
			missingFields.append(missingFields.length() == 0 ? "" : ", ")
					.append("<b>").append(activity.getString(R.string.recommended_blood_sugar)).append("</b>");
		}

		// The how-to text comes first, followed by the missing-field list placed into
		// initial_settings_missing.
		return activity.getString(R.string.carb_ratio_howto) + "<br/><br/>" +
				activity.getString(R.string.initial_settings_missing, missingFields.toString());
	}

	// --------------------------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------------------------

	public WizardPagerAdapter pagerAdapter;

	public WizardProgressView progressView;
	public ViewPager viewPager;
	public ViewGroup navContainer;

	public TextView prevButton, nextButton;
	public WizardPagerClickListener nextClickListener;
	public PageChangeListener pageChangeListener;

	/**
	 * The index in this array equals the pager position, and it is fixed once onCreate has built
	 * it.
	 */
	public WizardPage[] pages;
	/**
	 * The page whose settings are pending; PageChangeListener commits it and replaces it when
	 * another page is selected.
	 */
	public WizardPage currentPage = null;
	public boolean initialSetup = false;
	/**
	 * Page names already logged during initial setup, so each is reported once per activity
	 * instance.
	 */
	public final HashSet visitedPages = new HashSet();
	/**
	 * Static, so it is shared across instances; onResume reloads it from the saved file.
	 */
	public static Bitmap profilePhoto;

	// --------------------------------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------------------------------

	@Override
	public final void onImageReceived(Bitmap bitmap) {
		// Center square crop, then downscale. For 1200×800 the short side is 800, the crop starts
		// at x 200 and y 0, and the 800×800 square is scaled to 512×512; a short side under 512
		// keeps its size.
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int min = Math.min(w, h);
		profilePhoto = Bitmap.createBitmap(bitmap, (w - min) / 2, (h - min) / 2, min, min);
		profilePhoto = Bitmap.createScaledBitmap(profilePhoto,
				Math.min(512, min), Math.min(512, min), true);
		UiHelper.saveJpeg(profilePhoto,
				UiHelper.getProfileDir(this, PreferenceHelper.getCurrentUserId()), "profile_photo");
		// Only the personal info page shows the avatar, so only it is refreshed.
		if (currentPage instanceof PersonalInfoFragment) {
			((PersonalInfoFragment) currentPage).updateAvatar();
		}
	}

	@Override
	public final String getScreenName() {
		return "SetupWizardActivity";
	}

	public final void updateNavigation(boolean showBack, boolean showFinish) {
		UiHelper.animateLayoutChange(navContainer, null);

		prevButton.setEnabled(showBack);
		if (!showBack) {
			prevButton.setVisibility(View.GONE);
		} else {
			prevButton.setVisibility(View.VISIBLE);
		}

		// On the last page next becomes a finish button with its own listener; other pages restore
		// the shared next listener.
		if (showFinish) {
			nextButton.setText(R.string.label_finish);
			nextButton.setOnClickListener(new WizardPagerClickListener(this, 2));
		} else {
			nextButton.setText(R.string.label_next);
			nextButton.setOnClickListener(nextClickListener);
		}
	}

	public final void finishWizard() {
		boolean completed = isSetupComplete();
		// The completed flag is stored on the first-run wizard even when required settings are
		// missing; completeness only goes into the analytics event.
		if (initialSetup) {
			TaggedHolder editor = PrefsHelper.edit(this);
			editor.putBooleanPref("PREFS_WIZARD_COMPLETED", true);
			editor.commitEdits();
			AnalyticsUtils.logEvent(getApplicationContext(), "Setup", "First Finish", completed ? "Completed" : "Not Completed", 1L);
		}

		finish();
		Intent i = new Intent(SetupWizardActivity.this, MainActivity.class);
		// CLEAR_TOP reuses an existing MainActivity in the task and closes the activities above
		// it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("started", true);
		startActivity(i);
	}

	public final void trackPageVisit(String pageName) {
		if (initialSetup && !visitedPages.contains(pageName)) {
			visitedPages.add(pageName);
			AnalyticsUtils.logEvent(getApplicationContext(), "Setup", "First Visit Page", pageName, 1L);
		}
	}

	// --------------------------------------------------------------------------------------------
	// Overrides
	// --------------------------------------------------------------------------------------------

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setup_activity);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setLogo(R.drawable.ic_notification);
		setTitle(UiHelper.toSpanned("&nbsp;<b>Diabetes:</b>M"));

		if (getIntent() != null) {
			initialSetup = getIntent().getBooleanExtra("initial_setup", false);
		}

		// A user id above 0 gives six pages; otherwise a login page is prepended and every later
		// index shifts by one. The index passed to each factory must match its position in the
		// array.
		if (PreferenceHelper.getCurrentUserId() > 0) {
			pages = new WizardPage[]{
					WizardUnitsFragment.getPageFragment(this, 0),
					PersonalInfoFragment.getInstance(this, 1),
					TherapyFragment.getInstance(this, 2),
					MedicationPage.create(this, 3),
					RangesFragment.getInstance(this, 4),
					SummaryFragment.getInstance(this, 5)
			};
		} else {
			// The login page is looked up by the pager's tag for position 0 so a restored instance
			// is reused.
			WizardLoginFragment loginFrag = (WizardLoginFragment)getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
			if (loginFrag == null) {
				loginFrag = new WizardLoginFragment();
			}
			pages = new WizardPage[]{
					loginFrag,
					WizardUnitsFragment.getPageFragment(this, 1),
					PersonalInfoFragment.getInstance(this, 2),
					TherapyFragment.getInstance(this, 3),
					MedicationPage.create(this, 4),
					RangesFragment.getInstance(this, 5),
					SummaryFragment.getInstance(this, 6)
			};
		}

		pagerAdapter = new WizardPagerAdapter(this, getSupportFragmentManager());

		progressView = (WizardProgressView) findViewById(R.id.wizard_progress);
		progressView.segmentCount = pages.length;
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		// Created here but registered only in onResume and removed in onPause, so no page events
		// arrive while paused.
		pageChangeListener = new PageChangeListener(this);

		navContainer = (ViewGroup) findViewById(R.id.nav_container);
		prevButton = (TextView) findViewById(R.id.prev_button);
		prevButton.setOnClickListener(new WizardPagerClickListener(this, 0));
		nextButton = (TextView) findViewById(R.id.next_button);
		nextClickListener = new WizardPagerClickListener(this, 1);
		nextButton.setOnClickListener(nextClickListener);
		// The listener is not registered yet, so the first page is made current and tracked
		// directly instead of through onPageSelected.
		progressView.setPage(0);
		updateNavigation(false, false);
		currentPage = pages[0];
		trackPageVisit(currentPage.getPageName());
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.setup_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {

			case R.id.action_finish: {
				// The warning appears only when settings are incomplete and the user is not on the
				// final page; otherwise the wizard finishes at once.
				boolean isLastPage = currentPage == pages[pages.length - 1];
				if (!isSetupComplete() && !isLastPage) {
					UiHelper.showAlertDialog(this, new DispatchingCallback(this, 29),
							getString(R.string.required_settings_missing),
							buildIncompleteMessage(this),
							getString(R.string.yes), getString(R.string.no), true);
				} else {
					finishWizard();
				}
				return true;
			}

		}

		return false;
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Request 1111 is passed to the current page. Request 66 stores the results and opens
		// MainActivity the same way finishWizard does, but without setting the completed flag.
		if (requestCode == 1111) {
			// let current page handle this
			currentPage.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		} else if (requestCode == 66) {
			PermissionUtils.saveRequestResults(this, permissions, grantResults);
			finish();
			Intent i = new Intent(SetupWizardActivity.this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("started", true);
			startActivity(i);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		UiHelper.applyTextScale(navContainer, PreferenceHelper.getFontScale());

		viewPager.addOnPageChangeListener(pageChangeListener);

		profilePhoto = UiHelper.decodeImageFile(
				UiHelper.getProfileDir(this, PreferenceHelper.getCurrentUserId()), "profile_photo", ".jpg");
	}

	@Override
	public final void onPause() {
		viewPager.removeOnPageChangeListener(pageChangeListener);

		// During first-run setup every page commits, and a page that was never attached just
		// returns false; otherwise only the current page commits.
		if (initialSetup) {
			for (WizardPage page : pages) {
				page.commit();
			}
		} else if (currentPage != null) {
			currentPage.commit();
		}

		super.onPause();
	}

	/**
	 * Starts a data sync
	 */
	@Override
	public final void onStop() {
		ReportUtils.startSync(this, true, true, true, false, false, false);
		super.onStop();
	}

	// --------------------------------------------------------------------------------------------
	// Wizard Page Fragment
	// --------------------------------------------------------------------------------------------

	public static abstract class WizardPage extends Fragment {
		/**
		 * Base for each wizard page. attach stores the activity and the default preferences and
		 * sets attached, which commit reports; until then these fields are unset.
		 */
		public View view;
		public SharedPreferences prefs;
		public SetupWizardActivity activity;
		public boolean attached = false;

		public abstract String getPageName();

		public void attach(SetupWizardActivity activity) {
			this.activity = activity;
			prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			attached = true;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Preferences are re-read from the activity stored by attach, and the page text is
			// rescaled to the current font setting.
			prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			UiHelper.applyTextScale(view, PreferenceHelper.getFontScale());
		}

		/**
		 * Commits any changed settings, returns true if the screen was previously attached
		 */
		public boolean commit() {
			return attached;
		}

		/**
		 * No-op by default; pages with their own scrolling override it so the pager can turn that
		 * scrolling off while dragging.
		 */
		public void setScrollEnabled(boolean enabled) {
		}
	}

}
