/*
 * Drives the profile screen. onCreate binds the views and listeners and picks one of two sets of
 * links, depending on PreferenceHelper.isFeatureFlagEnabled(). Each onResume calls refreshProfile,
 * which replaces the SubscriptionManager and fills the name, avatar and external-code handler. It
 * then either fetches all data behind a progress dialog, when the flag is on, or goes straight to
 * updateSubscriptionView. updateSubscriptionView sets the external-code and subscription rows and
 * then calls populateProfiles and dismissProgress. The fields profiles, currentProfile and
 * anyNamedFamilyProfile are filled by these steps and later read by confirmCloseAccount.
 */
package com.garrotix.activities;

import api.ApiClient;

import api.DiarySync;

import androidx.core.content.ContextCompat;

import app.ui.ClickDispatcher;
import app.ui.ImageTextRow;
import app.ui.TimeSpanController;

import app.ui2.SubscriptionManager;
import app.ui2.UiHelper;
import app.ui2.AdsManager;

import app.insulin.PreferenceHelper;

import app.database.EntryStore;

import com.garrotix.activities.BaseActivity;
import app.listeners.ProfileClickListener;
import app.listeners.ProfileCallback;
import app.listeners.ProfileDismissRunnable;
import app.listeners.ProfileMenuClickListener;
import app.listeners.ProfileClickListener2;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.comm.dto.ServerSubscription;
import com.garrotix.comm.dto.Subscription;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.fragments.ChoiceButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ProfileActivity extends BaseActivity {

	public static final int INITIAL_FLAG = 0;

	public TextView accountButton;
	public TextView profileButton;
	public TextView subscriptionStatusView;
	public TextView subscriptionLink;
	public TextView externalCodeView;
	public TextView externalCodeLabel;
	public ChoiceButton choiceButton;
	public TextView plansLink;
	public TextView closeAccountView;

	public CircleImageView avatarView;
	public TextView nameView;

	public SubscriptionManager subscriptionManager;
	public ProgressDialog progressDialog;

	public LinearLayout headerLayout;

	public View footerView;

	/** The drawer controller, rebound when the subscription status has loaded. */
	public TimeSpanController loadingView;
	/** Overlay shown over the screen while ads load; hidden when ads are off. */
	public View progressOverlay;

	public LinearLayout profilesSection;
	public LinearLayout profileList;

	/**
	 * Raw list of UserProfile objects, replaced in refreshProfile by the store's profiles;
	 * populateProfiles casts each element.
	 */
	public ArrayList profiles = new ArrayList();
	public UserProfile currentProfile;
	/**
	 * Reset and recomputed by populateProfiles; it is true when any family profile in the list has
	 * a non-empty username.
	 */
	public boolean anyNamedFamilyProfile = false;
	/**
	 * Holds the last non-family profile in list order seen by populateProfiles; it is not cleared
	 * between runs.
	 */
	public UserProfile lastNonFamilyProfile;

	/**
	 * With handleButton true, the full profile is set as the user; otherwise only its id is used
	 * to switch users. On success, dismiss mode 1 is posted with runOnUiThread, so callers may be
	 * on a background thread. Any exception is passed to ApiClient.handleError, and then nothing
	 * is posted.
	 */
	public final void applyProfile(UserProfile profile, boolean handleButton) {
		DiarySync sync = new DiarySync(this);
		try {
			if (handleButton) {
				sync.setUser(profile);
			} else {
				sync.switchUser(profile.getUserId());
			}

			runOnUiThread(new ProfileDismissRunnable(this, 1));
		} catch (Exception e) {
			ApiClient.handleError(e, this);
		}
	}

	@Override
	public final String getScreenName() {
		return "ProfileActivity";
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.profile));

		setContentLayout(R.layout.activity_profile);

		headerLayout = findViewById(R.id.header_layout);
		footerView = (findViewById(R.id.main_space_bottom));

		profilesSection = findViewById(R.id.profiles_section);
		profileList = findViewById(R.id.profile_list);

		fitContentInMiddle(headerLayout);
		fitContentInMiddle(footerView);

		avatarView = findViewById(R.id.avatar_view);

		accountButton = findViewById(R.id.account_button);
		// The four menu buttons share ProfileMenuClickListener, and its index argument, 0 to 3,
		// tells them apart.
		accountButton.setOnClickListener(new ProfileMenuClickListener(this, 0));

		profileButton = findViewById(R.id.profile_button);
		profileButton.setOnClickListener(new ProfileMenuClickListener(this, 1));

		subscriptionStatusView = findViewById(R.id.subscription_status_view);
		subscriptionStatusView.setOnClickListener(new ProfileMenuClickListener(this, 2));
		subscriptionStatusView.setText(getString(R.string.patreon_plan_subscription_label));

		subscriptionLink = findViewById(R.id.subscription_link);

		externalCodeView = findViewById(R.id.external_code_view);
		externalCodeLabel = findViewById(R.id.external_code_label);

		choiceButton = findViewById(R.id.current_patient_view);
		choiceButton.setTextColorId(R.color.UpgradeTextColor);
		choiceButton.setOnClickListener(new ProfileMenuClickListener(this, 3));
		UiHelper.updateLockState(this, choiceButton);

		plansLink = findViewById(R.id.plans_link);
		plansLink.setOnClickListener(new ProfileClickListener(this, 0));

		final TextView premiumLink = findViewById(R.id.premium_link);
		final TextView basicLink = findViewById(R.id.basic_link);

		// Close account
		closeAccountView = findViewById(R.id.close_account_view);
		closeAccountView.setOnClickListener(new ProfileClickListener(this, 1));

		// Flag on shows the plans link, the premium link and account closing, and hides the
		// account button and the basic link; flag off does the opposite. refreshProfile can change
		// the close-account visibility again later.
		if (PreferenceHelper.isFeatureFlagEnabled()) {
			accountButton.setVisibility(View.GONE);
			basicLink.setVisibility(View.GONE);

			plansLink.setVisibility(View.VISIBLE);
			premiumLink.setVisibility(View.VISIBLE);
			setCloseAccountVisible(true);
		} else {
			accountButton.setVisibility(View.VISIBLE);
			basicLink.setVisibility(View.VISIBLE);

			plansLink.setVisibility(View.GONE);
			premiumLink.setVisibility(View.GONE);
			setCloseAccountVisible(false);
		}

		nameView = findViewById(R.id.name_view);
	}

	@Override
	public final void onResume() {
		selectMenuItem(R.id.npm_user_profile);
		super.onResume();

		refreshProfile();

		UiHelper.applyTextScale(headerLayout, PreferenceHelper.getFontScale());
	}

	public final void refreshProfile() {
		// The previous manager's connection is closed before a new manager is created, so repeated
		// resumes do not leave connections open.
		if (subscriptionManager != null) {
			subscriptionManager.endConnection();
		}
		UiHelper.updateLockState(this, choiceButton);

		subscriptionManager = new SubscriptionManager(this);

		ApiClient apiClient = new ApiClient(this);
		// A user id of 0 selects the "create" texts for both buttons. For example, id 0 gives
		// create_account and create_new_profile whatever the login state.
		accountButton.setText(apiClient.needsLogin() || PreferenceHelper.getCurrentUserId() == 0 ? R.string.create_account : R.string.see_account);

		profileButton.setText(PreferenceHelper.getCurrentUserId() == 0 ? R.string.create_new_profile : R.string.choose_current_profile);

		// set name
		EntryStore es = EntryStore.getInstance(this);
		{
			profiles = es.getProfiles();
			String fullName = PreferenceHelper.getFullName();
			// Only a positive user id loads currentProfile, which is then expected to be non-null.
			// An empty full name falls back to the username. Close-account stays visible with two
			// or more profiles, or with one profile that is not a family profile.
			if (PreferenceHelper.getCurrentUserId() > 0) {
				currentProfile = es.getProfile(PreferenceHelper.getCurrentUserId());
				if (fullName.isEmpty()) {
					fullName = currentProfile.user.username;
				}
				// hidden only when the single profile is a family profile
				setCloseAccountVisible(profiles.size() > 1 || !currentProfile.isFamilyProfile());
			}
			nameView.setText(fullName);
		}

		{
			CircleImageView avatar = avatarView;
			// Reads profile_photo.jpg from the current user's profile folder; when it returns
			// null, the silhouette drawable is used instead.
			Bitmap profileBitmap = UiHelper.decodeImageFile(UiHelper.getProfileDir(this, PreferenceHelper.getCurrentUserId()), "profile_photo", ".jpg");
			if (profileBitmap != null) {
				avatar.setImageBitmap(profileBitmap);
			} else {
				avatar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.male_silhouette_pro));
			}
		}

		{
			String countryCode = PreferenceHelper.getUserCountry();
			String countryName = PreferenceHelper.getRegionSpecificLabel(this, countryCode);
			boolean isNipro = PreferenceHelper.isNiproDevice();

			// The two Nipro texts take the region-specific country label as an argument; the other
			// texts do not.
			String linkMessage = isNipro
			                     ? getString(R.string.external_code_nipro_request_message, countryName)
			                     : getString(R.string.external_code_request_message);

			String updateMessage = isNipro
			                       ? getString(R.string.external_code_nipro_update_message, countryName)
			                       : getString(R.string.external_code_update_message);

			externalCodeView.setOnClickListener(new ProfileClickListener2(this, linkMessage, updateMessage));
		}

		// With the flag on, fetchAllData opens the progress dialog and hands its result to a
		// ProfileCallback; otherwise the subscription view is updated directly.
		if (PreferenceHelper.isFeatureFlagEnabled())
			fetchAllData();
		else
			updateSubscriptionView();
	}

	public final void setCloseAccountVisible(boolean visible) {
		// The hint text below the button is looked up on every call and follows the same
		// visibility.
		closeAccountView.setVisibility(visible ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.close_account_hint)).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public final void updateSubscriptionView() {
		// Either of these fields may be null, so each one is checked before use.
		if (loadingView != null) loadingView.reload();
		if (!AdsManager.adsEnabled && progressOverlay != null) progressOverlay.setVisibility(View.GONE);

		SharedPreferences prefs = PreferenceHelper.prefs;

		// && binds tighter than ||, so the external-code rows are hidden when the current profile
		// is a family profile, or whenever the stored external code is empty, even with no current
		// profile.
		if (currentProfile != null && currentProfile.isFamilyProfile() || PreferenceHelper.getUserExternalCode().isEmpty()) {
			externalCodeView.setVisibility(View.GONE);
			externalCodeLabel.setVisibility(View.GONE);
		} else {
			externalCodeView.setVisibility(View.VISIBLE);
			externalCodeLabel.setVisibility(View.VISIBLE);
			// The Nipro label shows the region-specific label together with the code; the other
			// label shows only the code.
			if (PreferenceHelper.isNiproDevice()) {
				externalCodeView.setText(getString(R.string.external_code_nipro_label, PreferenceHelper.getRegionSpecificLabel(this, PreferenceHelper.getUserCountry()), PreferenceHelper.getUserExternalCode()));
			} else {
				externalCodeView.setText(getString(R.string.external_code_label, PreferenceHelper.getUserExternalCode()));
			}
		}

		if (currentProfile == null || !currentProfile.isFamilyProfile()) {
			PreferenceHelper.appContext.getSharedPreferences("PLAN_FEATURES_PREFS", 0);
			if (2 != 2 && PreferenceHelper.getUserExternalCode().isEmpty()) {
				subscriptionStatusView.setVisibility(View.VISIBLE);
				subscriptionLink.setVisibility(View.VISIBLE);

				if (PreferenceHelper.getCurrentUserId() > 0) {
					if (PreferenceHelper.isNetworkConnected(this)) {
						new ApiClient(this);
						if (!ApiClient.loggedIn) {
							UiHelper.showToastOnMain(this, getString(R.string.account_not_logged_in));
							dismissProgress();
							return;
						}
						try {
							ProfileCallback listener = new ProfileCallback(this, 0);
							subscriptionManager.loadAsync(listener);
						} catch (Exception e) {
							Log.getStackTraceString(e);
						}
						return;
					}
					ServerSubscription subscription = subscriptionManager.subscription;
					String html = getString(R.string.patreon_plan_subscription_label) + ": " + SubscriptionManager.getStatusHtml(this, subscription, false);
					subscriptionStatusView.setText(UiHelper.toSpanned(html));
					populateProfiles();
					dismissProgress();
					return;
				}
				String html = getString(R.string.patreon_plan_subscription_label) + ": " + SubscriptionManager.getStatusHtml(this, null, false);
				subscriptionStatusView.setText(UiHelper.toSpanned(html));
				populateProfiles();
				dismissProgress();
				return;
			}
		}

		// The subscription rows are hidden, then the profile list is rebuilt and the progress
		// dialog closed.
		subscriptionStatusView.setVisibility(View.GONE);
		subscriptionLink.setVisibility(View.GONE);
		populateProfiles();
		dismissProgress();
	}

	/**
	 * The method populates the family profiles section on Profile menu landing page.
	 */
	public final void populateProfiles() {
		anyNamedFamilyProfile = false;
		SharedPreferences prefs = PreferenceHelper.prefs;

		// Hide the list if there is only current Family profile
		if (profiles.size() == 1 && currentProfile != null && currentProfile.isFamilyProfile()) {
			profilesSection.setVisibility(View.GONE);
			return;
		}

		profilesSection.setVisibility(View.VISIBLE);
		profileList.removeAllViews();

		// With one profile that is not a family profile, only the choice button is shown. An empty
		// list continues on, hides the button and leaves the list empty.
		if (profiles.size() == 1) {
			choiceButton.setVisibility(View.VISIBLE);
			return;
		}

		choiceButton.setVisibility(View.GONE);

		for (Object profile : profiles) {
			final UserProfile up = (UserProfile) profile;
			if (!up.isFamilyProfile()) lastNonFamilyProfile = up;

			// Each row starts out disabled, as a placeholder with no image and no tag; the code
			// below fills it in.
			ImageTextRow item = new ImageTextRow(this);
			item.setClickable(true);

			{
				item.container = LayoutInflater.from(this).inflate(R.layout.image_text_layout, item, false);
				item.image = item.container.findViewById(R.id.image_view);
				item.label = item.container.findViewById(R.id.image_label);
				item.addView(item.container);
				UiHelper.applyTextScale(item, PreferenceHelper.getFontScale());
				item.setText(getString(R.string.select_update_patient_caption));
				item.setImage(null);
				item.setTag(null);
				item.setEnabled(false);
			}
			profileList.addView(item);

			// A divider of listview_divider_thickness height follows each row.
			TextView separatorView = new TextView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.listview_divider_thickness));
			separatorView.setLayoutParams(params);
			separatorView.setBackgroundColor(ContextCompat.getColor(this, R.color.divider_color));

			profileList.addView(separatorView);

			final boolean isCurrentProfile = up.getUserId() == PreferenceHelper.getCurrentUserId();
			// currentProfile is replaced by the list's own object for the current user id.
			if (isCurrentProfile) currentProfile = up;

			final boolean hasUsername = up.user.username != null && !up.user.username.isEmpty();
			final String longName = up.user.getFullName(getBaseContext());

			{
				CircleImageView civ = item.getImage();
				Bitmap profileBitmap = UiHelper.decodeImageFile(UiHelper.getProfileDir(this, up.getUserId()), "profile_photo", ".jpg");
				if (profileBitmap != null) {
					civ.setImageBitmap(profileBitmap);
				} else {
					civ.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.male_silhouette_pro));
				}
			}
			item.setText(hasUsername ? longName : getString(R.string.enter_profile_name));

			item.setTag(up);
			// The current profile's row is disabled, gets the selected colour and the checked
			// drawable, and has no click listener. Every other row sends its clicks through
			// ClickDispatcher with code 19.
			item.setEnabled(!isCurrentProfile);
			item.setTextColor(isCurrentProfile ? R.color.SelectedProfileColor : R.color.label_text);
			item.setRightDrawable(isCurrentProfile ? R.drawable.choice_selected : R.drawable.add_ic);

			View.OnClickListener listener = isCurrentProfile ? null : new ClickDispatcher(19, this, item);
			item.setOnClickListener(listener);
			// For example, a family profile named "Ann" sets the flag; a family profile without a
			// username leaves it unchanged, and non-family profiles never affect it.
			if (up.isFamilyProfile()) anyNamedFamilyProfile |= hasUsername;
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (subscriptionManager != null) {
			// Closes the connection held by the last manager created in refreshProfile.
			subscriptionManager.endConnection();
		}
	}

	public final void fetchAllData() {
		progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.wait_loading_data), true);
		progressDialog.show();

		DiarySync sync = new DiarySync(this);
		// DiarySync.fetchAll reports to this callback, which is built with the same sync instance.
		ProfileCallback onAfterLoad = new ProfileCallback(this, sync);
		sync.fetchAll(true, onAfterLoad);
	}

	/**
	 * Blocks closing the account while a paid subscription is active or named family profiles exist;
	 * otherwise asks for confirmation.
	 */
	public final void confirmCloseAccount() {
		{
			// check if premium user
			ServerSubscription subscription = subscriptionManager.subscription;
			// When a subscription record exists and its plan is not premium-free, the
			// active-subscription dialog is shown and closing stops there.
			if (subscription != null && subscription.subscription != null) {
				if ("paid".equals("paid") && !subscription.plan.isPremiumFree()) {
					Subscription activeSubscription = subscription.subscription;
					if ("ACTIVE".equals("ACTIVE")) {
						UiHelper.showTitledDialog(this, getString(R.string.cancel_account), getString(R.string.cancel_account_active_subscription_closing_account_message));
						return;
					}
				}
			}
		}

		// named family profiles block closing the account
		if (currentProfile != null && !currentProfile.isFamilyProfile() && anyNamedFamilyProfile) {
			UiHelper.showTitledDialog(this, getString(R.string.cancel_account), getString(R.string.cancel_account_family_coming_message));
			return;
		}

		// otherwise ask for confirmation
		ProfileCallback confirmationListener = new ProfileCallback(this, 1);
		// The confirmation dialog starts with empty input, and ProfileCallback mode 1 handles the
		// answer.
		UiHelper.showInputDialog(this, confirmationListener, "", getString(R.string.sign_in_dialog_title), getString(R.string.ok), getString(R.string.cancel),
		                         null, -1, UiHelper.toSpanned(UiHelper.toHtmlMarkup(getString(R.string.delete_local_profile_recovery_message))));
	}

	public final void dismissProgress() {
		// Without a progress dialog this does nothing; otherwise dismiss mode 0 is posted to the
		// UI thread, so background callbacks can call it.
		if (progressDialog == null) return;
		runOnUiThread(new ProfileDismissRunnable(this, 0));
	}

	/** Lists the profiles once the subscription status is shown, and closes the progress dialog. */
	public final void updateViews() {
		populateProfiles();
		dismissProgress();
	}

	/** Rebuilds the options menu for the loaded subscription. */
	public final void updateMenu() {
		invalidateOptionsMenu();
	}

	/** Leaves the screen as it is after a failed load, closing the progress dialog. */
	public final void resetView() {
		dismissProgress();
	}

}
