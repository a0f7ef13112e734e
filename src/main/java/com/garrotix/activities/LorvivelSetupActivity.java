/*
 * Drives the screen that connects the app to the Lorvivel client and edits its notification
 * settings. onResume fills the settings object from the LORVIVEL_PREFS store and calls
 * setConnectedState, which switches between the setup panel and the settings panel. Tapping
 * connect while disconnected runs checkLocationPermissions, requestActivityPermissions and the
 * permission callbacks. These share the static awaitingSettingsReturn flag across the trip to the
 * app info screen, until initializeLorvivel starts ConnectCallback inside a progress task. Tapping
 * connect while connected copies the views into settings, sends them with
 * NotificationSettingsTask, stores them locally and closes the screen.
 */
package com.garrotix.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import api.ApiClient;
import app.database.EntryStore;
import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.ui2.AppUtils;
import app.ui2.DialogCallback;
import app.ui2.UiHelper;

import com.google.gson.Gson;
import com.garrotix.MainApplication;
import com.garrotix.R;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.comm.dto.assistant.LorvivelJournal;
import com.garrotix.comm.dto.assistant.LorvivelJournalItem;
import com.garrotix.comm.dto.assistant.LorvivelRegistration;
import com.garrotix.comm.dto.assistant.LorvivelSettings;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.MainMenu;
import com.lorvivel.sdk.object.AnonymousAuthenticationRequest;
import com.lorvivel.wtf.ConnectWaitCallback;
import com.lorvivel.wtf.ShowConnectedRunnable;
import com.lorvivel.wtf.ForgetMeLogCallback;
import com.lorvivel.wtf.ShowConnectStateRunnable;
import com.lorvivel.wtf.DisconnectConfirmCallback;
import com.lorvivel.wtf.SleepSimulationLogger;
import com.lorvivel.wtf.SpeechLanguageCheck;
import com.lorvivel.wtf.ConnectAuthenticateCallback;
import com.lorvivel.wtf.JournalRunnable;
import com.lorvivel.wtf.LorvivelManager;
import com.lorvivel.wtf.SubscriptionsRemover;
import com.lorvivel.wtf.ForgetMeRunnable;
import com.lorvivel.wtf.LeftHomeSimulationLogger;
import com.lorvivel.wtf.WakeUpSimulationLogger;
import com.lorvivel.wtf.DrivingSimulationLogger;
import com.lorvivel.wtf.NotificationSettingsTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LorvivelSetupActivity extends AppCompatActivity {

	// Set while the app info screen is open for granting background permissions
	public static boolean awaitingSettingsReturn = false;

	/**
	 * Root view that onResume passes to UiHelper.applyTheme, so the theme is applied again on
	 * every resume.
	 */
	public View mainPanel;
	public ChoiceButton enableNotificationsButton;
	public CheckBox voiceCheckBox;
	public CheckBox beforeBedCheckBox;
	public CheckBox wokeUpCheckBox;
	public TextView connectButton;
	public View setupPanel;
	public View settingsPanel;
	public ChoiceButton simulateButton;
	public ChoiceButton subscribeButton;
	public ChoiceButton unsubscribeButton;
	public ChoiceButton journalButton;
	public TextView devUserIdText;
	public TextView devEventPrefixText;
	/**
	 * Copied into the registration request by connectLorvivel; when it is null the server
	 * registration is skipped entirely.
	 */
	public String userId;
	public LinearLayout notificationsPanel;
	public CheckBox leavingHomeCheckBox;
	public CheckBox drivingCheckBox;
	public CheckBox activitiesCheckBox;
	/**
	 * The single in-memory copy of the notification settings. onResume fills it from preferences,
	 * connectLorvivel replaces it with the server response, updateSettingsViews reads it, and the
	 * connect button rewrites it from the views before saving.
	 */
	public LorvivelSettings settings = new LorvivelSettings();
	public CheckBox dailySummaryCheckBox;
	public CheckBox airportCheckBox;
	public CheckBox gymCheckBox;
	public CheckBox workoutCheckBox;
	public CheckBox restaurantCheckBox;
	public ChoiceButton activityLoggingButton;
	/**
	 * Created lazily in setConnectedState only to test voice language support; shut down and
	 * cleared in onDestroy.
	 */
	public TextToSpeech textToSpeech;
	public CheckBox activityZoneCheckBox;
	public View attributionView;
	public CheckBox bluetoothVoiceCheckBox;
	public View tabletWarningView;
	public TextView assistantDetailsLink;

	/**
	 * Blocks the calling thread on a one-count latch until ConnectWaitCallback releases it, then
	 * registers the client with the server. It is reached from ConnectCallback.start(), which
	 * initializeLorvivel runs inside a progress task.
	 */
	public static void connectLorvivel(final LorvivelSetupActivity lorvivelActivity) {
		final CountDownLatch latch = new CountDownLatch(1);
		LorvivelManager helper = LorvivelManager.getInstance(lorvivelActivity);
		ConnectWaitCallback callback = new ConnectWaitCallback(lorvivelActivity, latch);
		// Three outcomes feed the same callback. An unsupported device fails with code 1. An
		// existing login stores the two enable flags and succeeds at once. Otherwise anonymous
		// authentication runs asynchronously with the cloud messaging token, and
		// ConnectAuthenticateCallback reports to the wait callback.
		if (!helper.client.isDeviceSupported()) {
			callback.onFailure(1);
		} else if (helper.client.isLoggedIn()) {
			// Written through PrefsHelper.edit without a store name, unlike the LORVIVEL_PREFS
			// writes elsewhere in this class.
			TaggedHolder prefs = PrefsHelper.edit(helper.context);
			prefs.putBooleanPref("PREF_USE_LORVIVEL", true);
			prefs.putBooleanPref("PREF_ENABLE_LORVIVEL", true);
			prefs.commitEdits();
			callback.onSuccess(null);
		} else {
			AnonymousAuthenticationRequest request = new AnonymousAuthenticationRequest(PreferenceHelper.getCloudMessagingToken());
			helper.client.authenticate(request, new ConnectAuthenticateCallback(helper, callback));
		}

		// Wait until the authentication callback releases the latch
		try {
			latch.await();
		} catch (InterruptedException e) {
			// An interrupt is only printed, and execution continues to the registration step
			// below.
			e.printStackTrace();
		}

		LorvivelRegistration requestData = new LorvivelRegistration();
		requestData.lorvivel_user_id = lorvivelActivity.userId;
		// Read from the manager after the wait, so the token reflects any login that the
		// authentication step just completed.
		requestData.lorvivel_access_token = LorvivelManager.getInstance(lorvivelActivity).client.getUserAccessToken();

		// When either value is null, registration is skipped and only ShowConnectStateRunnable runs at the
		// end.
		if (requestData.lorvivel_user_id != null && requestData.lorvivel_access_token != null) {
			try {
				ApiClient api = new ApiClient(lorvivelActivity);
				String postContent = api.gson.toJson(requestData);
				String response = api.postJson("/user/register_lorvivel", postContent).toString();

				// The server settings replace the whole settings object, so the connected view
				// shows the server's values rather than those loaded in onResume.
				response = api.getText("/user/get_lorvivel_notification_settings");
				lorvivelActivity.settings = new Gson().fromJson(response, LorvivelSettings.class);

				// The success path returns here, so ShowConnectStateRunnable below runs only when registration was
				// skipped or threw.
				lorvivelActivity.runOnUiThread(new ShowConnectedRunnable(lorvivelActivity));
				return;
			} catch (Exception e) {
				ApiClient.handleError(e, lorvivelActivity);

				LorvivelManager errorHelper = LorvivelManager.getInstance(lorvivelActivity);
				ForgetMeLogCallback errorCallback = new ForgetMeLogCallback();
				// Posted to the main looper with a 1000 ms delay; control then falls through to
				// ShowConnectStateRunnable as well.
				new Handler(Looper.getMainLooper()).postDelayed(new ForgetMeRunnable(errorHelper, errorCallback), 1000L);
			}
		}

		lorvivelActivity.runOnUiThread(new ShowConnectStateRunnable(lorvivelActivity));
	}

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset the flag for returning from the app info screen
		awaitingSettingsReturn = false;
		
		// Set before setContentView, so the layout is inflated under the chosen night mode; it
		// applies to this activity only.
		final int mode = PreferenceHelper.isDarkModeEnabled() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        getDelegate().setLocalNightMode(mode);

        xm0.K("LorvivelSetupActivity", this);
        
        setContentView(R.layout.lorvivel_setup);

        mainPanel = this.findViewById(R.id.lorvivel_main_panel);

        ScrollView scrollView = (ScrollView) this.findViewById(R.id.lorvivel_scroll_view);

        setupPanel = this.findViewById(R.id.lorvivel_setup_panel);

        assistantDetailsLink = (TextView) this.findViewById(R.id.assistant_details_link);
        // The label is wrapped in underline markup and turned into styled text by
        // UiHelper.toSpanned, so it reads as a link.
        final String linkText = "<u>" + getString(R.string.assistant_details_link_label) + "</u>";
        assistantDetailsLink.setText(UiHelper.toSpanned(linkText));
        assistantDetailsLink.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(final View v) {
		        Intent intent = new Intent(LorvivelSetupActivity.this, WebViewFullScreenActivity.class);
		        final String template = "https://manual.example/guide/mobile/{lang}/topic/smart-assistant";
		        // The lowercased value of PreferenceHelper.getLanguage2() replaces the {lang} placeholder in the
		        // template.
		        final String url = template.replace("{lang}", PreferenceHelper.getLanguage2().toLowerCase());
		        // WebViewFullScreenActivity receives the finished URL through the CONTENT_URL
		        // extra.
		        intent.putExtra("CONTENT_URL", url);
		        startActivity(intent);
	        }
        });

	    attributionView = findViewById(R.id.lorvivel_attribution);
	    attributionView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View v) {
			    final String url = "https://www.theneura.com/privacy-policy/";
			    MainMenu.openUrl(LorvivelSetupActivity.this, url);
		    }
	    });

        tabletWarningView = findViewById(R.id.lorvivel_tablet_warning);
	    settingsPanel = this.findViewById(R.id.lorvivel_settings_panel);

        ChoiceButton disconnectButton = (ChoiceButton) this.findViewById(R.id.lorvivel_disconnect);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		        // Does nothing unless LorvivelManager.isConnected(this) is true; the confirmation goes through DisconnectConfirmCallback.
		        if (LorvivelManager.isConnected(LorvivelSetupActivity.this)) {
			        UiHelper.showConfirmDialog(LorvivelSetupActivity.this, new DisconnectConfirmCallback(LorvivelSetupActivity.this), getString(R.string.lorvivel_title), getString(R.string.disable_assistant));
		        }
            }
        });

        TextView cancelButton = (TextView) this.findViewById(R.id.lorvivel_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without saving; nothing typed into the views is kept,
                // apart from the bluetooth voice choice, which is written as soon as it changes.
                finish();
            }
        });
	    
	    connectButton = (TextView) this.findViewById(R.id.lorvivel_connect);
	    connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
		    public void onClick(View v) {
                // Without the feature flag, connecting is refused and the dialog offers to open
                // LoginActivity; only the OK choice acts.
                if (!PreferenceHelper.isFeatureFlagEnabled()) {
                	UiHelper.showAlertDialog(LorvivelSetupActivity.this, new DialogCallback() {
						@Override
						public void onCancel() {
						}

						@Override
						public void onNeutral() {
						}

						@Override
						public void onOK() {
							Intent login = new Intent(LorvivelSetupActivity.this, LoginActivity.class);
							startActivity(login);
						}
					}, getString(R.string.warning), getString(R.string.feature_requires_login_msg),
							getString(R.string.login_action), getString(R.string.button_cancel), false);
					return;
                }

                EntryStore db = EntryStore.getInstance(LorvivelSetupActivity.this);
				List<UserProfile> profiles = db.getProfiles();
                UserProfile currentProfile = db.getProfile(PreferenceHelper.getCurrentUserId());
                // Connecting is blocked when more than one profile exists and the current one is a
                // family profile. With a single profile, the check passes whatever the profile
                // type.
                if (profiles.size() > 1 && currentProfile.isFamilyProfile()) {
                	UiHelper.showInfoDialog(LorvivelSetupActivity.this, getString(R.string.lorvivel_title), getString(R.string.assistant_enable_warning));
                	return;
				}

				// When LorvivelManager.isConnected(this) is true, the screen's state is saved and the screen closes;
				// otherwise the permission flow starts.
				if (LorvivelManager.isConnected(LorvivelSetupActivity.this)) {

					// Every field is read back from the views here because, while the screen is
					// open, only the enable and logging buttons write settings as they change; the
					// checkboxes reach settings only at this point.
					settings.enable = enableNotificationsButton.isActivated();
					settings.activitiesLog = activityLoggingButton.isActivated();
					settings.dailySummary = dailySummaryCheckBox.isChecked();
					settings.voice = voiceCheckBox.isChecked();

					settings.beforeBed = beforeBedCheckBox.isChecked();
					settings.wokeUp = wokeUpCheckBox.isChecked();

					settings.airport = airportCheckBox.isChecked();
					settings.restaurant = restaurantCheckBox.isChecked();
					settings.gym = gymCheckBox.isChecked();
					settings.workout = workoutCheckBox.isChecked();
					settings.activityZone = activityZoneCheckBox.isChecked();

					settings.leavingHome = leavingHomeCheckBox.isChecked();
					// Turning a category off also clears its suspension time, so a stale
					// suspension value is not kept for it.
					if (!settings.leavingHome) {
						settings.leavingHomeSuspendedUntil = 0L;
					}

					settings.driving = drivingCheckBox.isChecked();
					if (!settings.driving) {
						settings.drivingSuspendedUntil = 0L;
					}

					settings.activities = activitiesCheckBox.isChecked();
					if (!settings.activities) {
						settings.activitiesSuspendedUntil = 0L;
					}

					LorvivelSetupActivity activity = LorvivelSetupActivity.this;
					// The server dialog with NotificationSettingsTask is started before the local preferences are
					// written and the screen is finished.
					UiHelper.showProgressTask(activity, new NotificationSettingsTask(activity), getString(R.string.server_connection_label), getString(R.string.server_processing_message));

					// Local copy written under LORVIVEL_PREFS with the same keys that onResume
					// reads, so the next visit restores these choices.
					TaggedHolder prefs = PrefsHelper.edit(LorvivelSetupActivity.this, "LORVIVEL_PREFS");
					prefs.putBooleanPref("PREF_LOG_ACTIVITIES_ENABLED", settings.activitiesLog);
					prefs.putBooleanPref("PREF_NOTIFICATIONS_ENABLED", settings.enable);
					prefs.putBooleanPref("PREF_DAILY_SUMMARY_ENABLED", settings.dailySummary);
					prefs.putBooleanPref("PREF_VOICE_ENABLED", settings.voice);

					prefs.putBooleanPref("PREF_BEFORE_BED_ENABLED", settings.beforeBed);
					prefs.putBooleanPref("PREF_WOKE_UP_ENABLED", settings.wokeUp);

					prefs.putBooleanPref("PREF_NOTIFY_AIRPORT_ENABLED", settings.airport);
					prefs.putBooleanPref("PREF_NOTIFY_RESTAURANT_ENABLED", settings.restaurant);
					prefs.putBooleanPref("PREF_NOTIFY_GYM_ENABLED", settings.gym);
					prefs.putBooleanPref("PREF_NOTIFY_WORKOUT_ENABLED", settings.workout);
					prefs.putBooleanPref("PREF_NOTIFY_ACTIVE_ZONE_ENABLED", settings.activityZone);

					prefs.putBooleanPref("PREF_LEAVING_HOME_ENABLED", settings.leavingHome);
					// The suspension times of the categories turned off are stored as 0.
					// putLongPref takes the value before the key.
					if (!leavingHomeCheckBox.isChecked()) {
						prefs.putLongPref(0L, "PREF_LEAVING_HOME_SUSPENDED_TIME");
					}
					prefs.putBooleanPref("PREF_DRIVING_ENABLED", settings.driving);
					if (!drivingCheckBox.isChecked()) {
						prefs.putLongPref(0L, "PREF_DRIVING_SUSPENDED_TIME");
					}
					prefs.putBooleanPref("PREF_WALKING_RUNNING_ENABLED", settings.activities);
					prefs.commitEdits();

					finish();
				} else {
					checkLocationPermissions();
                }
            }
        });

		// The forward arrow is drawn on the right only for left-to-right layouts.
		if (!LayoutDirectionCheck.isRightToLeft(LorvivelSetupActivity.this)) {
			connectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_next_item, 0);
		}

		// On devices where UiHelper.isLargeScreen(this) is true, the warning is shown and connecting is disabled.
		if (UiHelper.isLargeScreen(this)) {
			tabletWarningView.setVisibility(View.VISIBLE);
			connectButton.setEnabled(false);
		} else {
			tabletWarningView.setVisibility(View.GONE);
			connectButton.setEnabled(true);
		}

	    // The simulate, subscribe, unsubscribe and journal buttons are wired here, but
	    // setConnectedState hides all of them on every call, along with the two dev text views.
	    simulateButton = (ChoiceButton) this.findViewById(R.id.lorvivel_simulate);
        simulateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				LorvivelManager helper = LorvivelManager.getInstance(LorvivelSetupActivity.this);
	            // Asks the client to simulate four events in sequence, each with its own logging
	            // callback.
	            helper.client.simulateAnEvent("userIsAboutToGoToSleep", new SleepSimulationLogger());
				helper.client.simulateAnEvent("userWokeUp", new WakeUpSimulationLogger());
				helper.client.simulateAnEvent("userLeftHome", new LeftHomeSimulationLogger());
				helper.client.simulateAnEvent("userStartedDriving", new DrivingSimulationLogger());
            }
        });

	    subscribeButton = (ChoiceButton) this.findViewById(R.id.lorvivel_subscribe);
        subscribeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				LorvivelManager helper = LorvivelManager.getInstance(LorvivelSetupActivity.this);
				helper.subscribe();
            }
        });

        unsubscribeButton = (ChoiceButton) this.findViewById(R.id.lorvivel_unsubscribe);
        unsubscribeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				LorvivelManager helper = LorvivelManager.getInstance(LorvivelSetupActivity.this);
				// Unsubscribing first fetches the current subscriptions and passes them, together
				// with the manager, to SubscriptionsRemover.
				helper.client.getSubscriptions(new SubscriptionsRemover(helper));
            }
        });

	    journalButton = (ChoiceButton) this.findViewById(R.id.lorvivel_journal);
        journalButton.setOnClickListener(new OnClickListener() {
            @Override
		    public void onClick(View v) {
				LorvivelManager helper = LorvivelManager.getInstance(LorvivelSetupActivity.this);
				// The current time is taken at the click and handed to JournalRunnable, which runs
				// on a new thread and reports back through journalCallback.
				long currentTimeMillis = System.currentTimeMillis();
	            LorvivelManager.JournalCallback journalCallback = new LorvivelManager.JournalCallback() {
		            @Override
		            public void onJournal(LorvivelJournal journal) {
			            String info = "Journal is empty!";

			            // A null journal, a null item list and an empty list all leave the
			            // "Journal is empty!" text.
			            if (journal != null && journal.items != null && journal.items.size() != 0) {
				            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				            StringBuilder s = new StringBuilder("");
				            // Items are listed from last to first. Each line holds the type, the
				            // start and end as HH:mm, and the first label or "-". Times are in
				            // seconds and are multiplied by 1000 for Date; for example, start.time
				            // 3600 gives 3,600,000 ms, which is 01:00 UTC, then shown in the
				            // device time zone.
				            for (int i = journal.items.size() - 1; i >= 0; i--) {
					            LorvivelJournalItem journalItem = journal.items.get(i);
					            s.append(journalItem.type).append("; ")
								        .append(sdf.format(new Date(journalItem.start.time * 1000L)))
								        .append(" - ")
								        .append(sdf.format(new Date(journalItem.end.time * 1000L)))
								        .append("; ")
								        .append(journalItem.labels != null && journalItem.labels.size() > 0 ? journalItem.labels.get(0) : "-")
						                .append("\n");
				            }
				            info = s.toString();
			            }

			            final String text = info;
			            // The dialog is posted to the UI thread because the callback is invoked
			            // from the journal worker.
			            runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
					            String title = "Today Journal Log";
					            UiHelper.showInfoDialog(LorvivelSetupActivity.this, title, text);
				            }
			            });
		            }
	            };
	            new Thread(new JournalRunnable(helper, currentTimeMillis, journalCallback)).start();
            }
        });

	    devUserIdText = (TextView) this.findViewById(R.id.lorvivel_dev_user_id);
	    devEventPrefixText = (TextView) this.findViewById(R.id.lorvivel_dev_event_prefix);
	    notificationsPanel = (LinearLayout) this.findViewById(R.id.lorvivel_notifications_panel);

	    enableNotificationsButton = (ChoiceButton) this.findViewById(R.id.lorvivel_enable_notifications);
	    enableNotificationsButton.setOnClickListener(new OnClickListener() {
            @Override
		    public void onClick(final View v) {
				// Copies the button's activated state into settings and redraws the views, which
				// shows or hides the notifications panel to match.
				settings.enable = enableNotificationsButton.isActivated();
			    updateSettingsViews();
            }
        });

	    activityLoggingButton = (ChoiceButton) this.findViewById(R.id.lorvivel_enable_physical_activity_logging);
	    activityLoggingButton.setOnClickListener(new OnClickListener() {
            @Override
		    public void onClick(final View v) {
				// Only the settings field changes here; the value reaches preferences and the
				// server when the connect button saves.
				settings.activitiesLog = activityLoggingButton.isActivated();
            }
        });
	    UiHelper.updateLockState(this, activityLoggingButton);

	    voiceCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_voice);

	    bluetoothVoiceCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_play_voice_over_bluetooth);
	    // Unlike the other checkboxes, this one is saved to LORVIVEL_PREFS on every change instead
	    // of at save time. Because of that, updateSettingsViews setting it programmatically also
	    // writes the same value back.
	    bluetoothVoiceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				TaggedHolder prefs = PrefsHelper.edit(LorvivelSetupActivity.this, "LORVIVEL_PREFS");
				prefs.putBooleanPref("assistant_voice_over_bluetooth", isChecked);
				prefs.commitEdits();
			}
		});

	    beforeBedCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_before_bed_notifications);
	    wokeUpCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_woke_up_notifications);

	    leavingHomeCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_leaving_home_notifications);
	    drivingCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_driving_notifications);
	    activitiesCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_activities_notifications);
	    dailySummaryCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_daily_summary);

	    airportCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_airport_notifications);
	    restaurantCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_restaurant_notifications);
	    gymCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_gym_notifications);
	    workoutCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_workout_notifications);
	    activityZoneCheckBox = (CheckBox) this.findViewById(R.id.lorvivel_enable_activity_zone_notifications);
    }

    /**
     * Initialization starts only when every required location permission is granted. On the
     * AppUtils.isSdkAtLeast(Q) branch, a return from the app info screen with something still missing shows the
     * denied dialog and clears the flag instead of asking again, so the request does not loop.
     */
    public final void checkLocationPermissions() {
	    // From Q onward, background location must also be granted; below Q, coarse and fine
	    // location are enough.
	    if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
		    int coarseLocation = ContextCompat.checkSelfPermission(LorvivelSetupActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
		    int fineLocation = ContextCompat.checkSelfPermission(LorvivelSetupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
		    int backgroundLocation = ContextCompat.checkSelfPermission(LorvivelSetupActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

		    if (coarseLocation == PackageManager.PERMISSION_GRANTED
					    && fineLocation == PackageManager.PERMISSION_GRANTED
					    && backgroundLocation == PackageManager.PERMISSION_GRANTED) {

			    initializeLorvivel();
				return;
		    }
		    if (!awaitingSettingsReturn) {
			    requestActivityPermissions();
		    } else {
			    showLocationDeniedDialog();
			    awaitingSettingsReturn = false;
		    }
	    } else {
		    int coarseLocation = ContextCompat.checkSelfPermission(LorvivelSetupActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
		    int fineLocation = ContextCompat.checkSelfPermission(LorvivelSetupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
		    if (coarseLocation == PackageManager.PERMISSION_GRANTED && fineLocation == PackageManager.PERMISSION_GRANTED) {

			    initializeLorvivel();
				return;
		    }
		    // Below Q there is no return-from-settings case, so any missing permission leads
		    // straight to a new request.
		    requestActivityPermissions();
	    }
    }

	/**
	 * Shows a progress dialog around ConnectCallback, whose start() performs the profile check and
	 * the blocking connectLorvivel.
	 */
	public final void initializeLorvivel() {
		LorvivelSetupActivity activity = LorvivelSetupActivity.this;
		UiHelper.showProgressTask(activity, new ConnectCallback(this), getString(R.string.lorvivel_title), getString(R.string.lorvivel_initializing_message));
	}

	/**
	 * Reached only on the isSdkAtLeast(R) branches, where getBackgroundPermissionOptionLabel is
	 * available. Its label is inserted into the message so the user knows which option to pick on
	 * the app info screen. Cancel leaves the flag unset.
	 */
	public final void showBackgroundPermissionDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.lorvivel_title)
				.setMessage(getString(R.string.lorvivel_background_permissions_message, getPackageManager().getBackgroundPermissionOptionLabel()))
				.setPositiveButton(R.string.lorvivel_goto_app_info_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Wait for the return from the app info screen
						awaitingSettingsReturn = true;

						// Handling resumes in onActivityResult(...) after returning from the app info screen
						Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						i.setData(uri);
						// Request code 10 matches the permission request. onActivityResult acts on
						// the flag, not on the code.
						startActivityForResult(i, 10);
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
	}

	/**
	 * Builds the permission list for the SDK level and requests it under code 10. From R, only
	 * ACTIVITY_RECOGNITION is requested. When the system wants a rationale for it, no request is
	 * made: the app info dialog is shown instead or, on a return from there, the flag is cleared.
	 */
	public final void requestActivityPermissions() {
		String[] permissions;
		if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
			permissions = new String[]{
					Manifest.permission.ACTIVITY_RECOGNITION
			};
			if (shouldShowRequestPermissionRationale(Manifest.permission.ACTIVITY_RECOGNITION)) {
				if (!awaitingSettingsReturn) {
					showBackgroundPermissionDialog();
				} else {
					awaitingSettingsReturn = false;
				}
				return;
			}
		} else if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
			permissions = new String[]{
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_BACKGROUND_LOCATION,
					Manifest.permission.ACTIVITY_RECOGNITION
			};
			if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
					&& !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
					&& !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
					&& !shouldShowRequestPermissionRationale(Manifest.permission.ACTIVITY_RECOGNITION)) {
				// The rationale result is not used
			}
		} else {
			permissions = new String[]{
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION
			};
			if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
					&& !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// The rationale result is not used
			}
		}
		// Every path uses 10, the only request code that onRequestPermissionsResult handles
		// itself.
		int requestCode = 10;
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	/**
	 * Yes proceeds to initializeLorvivel even though a permission is missing; No only closes the
	 * dialog and leaves the screen disconnected.
	 */
	public final void showLocationDeniedDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.lorvivel_title)
				.setMessage(R.string.location_permission_not_granted)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						initializeLorvivel();
					}
				})
				.setNegativeButton(R.string.button_no, null)
				.show();
	}

	/**
	 * Pushes settings into the views. The bluetooth voice checkbox is the exception: it comes
	 * straight from LORVIVEL_PREFS and defaults to true when the key was never written.
	 */
	public final void updateSettingsViews() {
		UiHelper.animateLayoutChange(notificationsPanel, null);

		enableNotificationsButton.setActivated(settings.enable);

		voiceCheckBox.setChecked(settings.voice);
		{
			// This local named settings hides the field only inside this block; after the block,
			// settings again means the field.
			final SharedPreferences settings = getSharedPreferences("LORVIVEL_PREFS", Context.MODE_PRIVATE);
			boolean live = settings.getBoolean("assistant_voice_over_bluetooth", true);
			bluetoothVoiceCheckBox.setChecked(live);
		}
		{
			beforeBedCheckBox.setChecked(settings.beforeBed);
			wokeUpCheckBox.setChecked(settings.wokeUp);
		}

		leavingHomeCheckBox.setChecked(settings.leavingHome);
		drivingCheckBox.setChecked(settings.driving);
		activitiesCheckBox.setChecked(settings.activities);
		dailySummaryCheckBox.setChecked(settings.dailySummary);

		airportCheckBox.setChecked(settings.airport);
		gymCheckBox.setChecked(settings.gym);
		workoutCheckBox.setChecked(settings.workout);
		restaurantCheckBox.setChecked(settings.restaurant);
		activityZoneCheckBox.setChecked(settings.activityZone);

		// Follows the button that was just set from settings.enable, so the panel is hidden
		// whenever notifications are off.
		notificationsPanel.setVisibility(enableNotificationsButton.isActivated() ? View.VISIBLE : View.GONE);

		{
			xm0.h0(this, drivingCheckBox);
			xm0.h0(this, activitiesCheckBox);

			xm0.h0(this, airportCheckBox);
			xm0.h0(this, gymCheckBox);
			xm0.h0(this, workoutCheckBox);
			xm0.h0(this, restaurantCheckBox);
			xm0.h0(this, activityZoneCheckBox);
		}
	}

	/**
	 * Switches the panels and the connect button label between the two states. The activity
	 * logging button is refreshed in both states, while the other settings views are refreshed
	 * only when connected.
	 */
	public final void setConnectedState(boolean isConnected) {
		{
			// Re-enabled on every call; the runnable passed to SpeechLanguageCheck.checkLanguage disables it again and changes
			// its label.
			voiceCheckBox.setEnabled(true);
			if (textToSpeech == null) {
				// Created at most once per activity instance. onInit can arrive after onDestroy
				// has cleared the field, which the null check inside covers.
				textToSpeech = new TextToSpeech(LorvivelSetupActivity.this, new OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status == TextToSpeech.SUCCESS) {
							if (textToSpeech == null) {
								return;
							}
							SpeechLanguageCheck.checkLanguage(textToSpeech, null, new Runnable() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											voiceCheckBox.setText(getString(R.string.assistant_voice_not_supported_label));
											voiceCheckBox.setEnabled(false);
										}
									});
								}
							});
						}
					}
				});
			}
		}

		// When connected, the connect button becomes OK, and its click handler then saves the
		// settings instead of connecting.
		setupPanel.setVisibility(isConnected ? View.GONE : View.VISIBLE);
		settingsPanel.setVisibility(isConnected ? View.VISIBLE : View.GONE);
		connectButton.setText(isConnected ? R.string.button_ok : R.string.lorvivel_connect_action);

		simulateButton.setVisibility(View.GONE);
		subscribeButton.setVisibility(View.GONE);
		unsubscribeButton.setVisibility(View.GONE);
		journalButton.setVisibility(View.GONE);

		devUserIdText.setVisibility(View.GONE);
		devEventPrefixText.setVisibility(View.GONE);

		activityLoggingButton.setActivated(settings.activitiesLog);

		if (isConnected) {		
			updateSettingsViews();
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the app info screen for background permissions lands here,
		// not in onRequestPermissionsResult(...)
		if (awaitingSettingsReturn) {
			// Any result code leads to a re-check, because the granted permissions themselves
			// decide between connecting and the denied dialog.
			checkLocationPermissions();
		}
	}

	@Override
    public final void onResume() {
        super.onResume();

        // PreferenceHelper is initialized here before the dark mode flag is read on the next line.
        PreferenceHelper.initialize(this, true);

        UiHelper.applyTheme(mainPanel, PreferenceHelper.isDarkModeEnabled());

		PrefsHelper prefs = new PrefsHelper(this, "LORVIVEL_PREFS");
		// Every setting defaults to true when its key has never been written, so a first visit
		// shows every option enabled.
		settings.enable = prefs.getBoolean("PREF_NOTIFICATIONS_ENABLED", true);
		settings.activitiesLog = prefs.getBoolean("PREF_LOG_ACTIVITIES_ENABLED", true);
		settings.dailySummary = prefs.getBoolean("PREF_DAILY_SUMMARY_ENABLED", true);
		settings.voice = prefs.getBoolean("PREF_VOICE_ENABLED", true);

		settings.beforeBed = prefs.getBoolean("PREF_BEFORE_BED_ENABLED", true);
		settings.wokeUp = prefs.getBoolean("PREF_WOKE_UP_ENABLED", true);

		settings.leavingHome = prefs.getBoolean("PREF_LEAVING_HOME_ENABLED", true);
		settings.driving = prefs.getBoolean("PREF_DRIVING_ENABLED", true);
		settings.activities = prefs.getBoolean("PREF_WALKING_RUNNING_ENABLED", true);

		settings.airport = prefs.getBoolean("PREF_NOTIFY_AIRPORT_ENABLED", true);
		settings.restaurant = prefs.getBoolean("PREF_NOTIFY_RESTAURANT_ENABLED", true);
		settings.gym = prefs.getBoolean("PREF_NOTIFY_GYM_ENABLED", true);
		settings.workout = prefs.getBoolean("PREF_NOTIFY_WORKOUT_ENABLED", true);
		settings.activityZone = prefs.getBoolean("PREF_NOTIFY_ACTIVE_ZONE_ENABLED", true);

		// Runs on every resume, so returning from login, from the app info screen or from a
		// permission prompt redraws the panels for the current connection state.
		setConnectedState(LorvivelManager.isConnected(this));
    }	

	@Override
	public final void onStart() {
		super.onStart();

		// Reports the start to the shared activity tracker; onStop reports the matching pause.
		MainApplication.activityTracker.activityStarted();
	}

	@Override
	public final void onStop() {
		super.onStop();

		MainApplication.activityTracker.activityPaused();
	}

	@Override
	public final void onDestroy() {
		// The engine is shut down before super.onDestroy. A failure is swallowed, and the field is
		// cleared either way, so a late onInit finds null and returns.
		if (textToSpeech != null) {
			try {
				textToSpeech.shutdown();
			} catch (Exception ignored) {
				Log.getStackTraceString(ignored);
			} finally {
				textToSpeech = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only grantResults[0] decides: that is ACTIVITY_RECOGNITION from R, and coarse location
		// below R. An empty array, as the platform gives when the request is interrupted, counts
		// as denied.
		if (requestCode == 10) {
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				showLocationDeniedDialog();
			} else {
				// From R, a grant opens the background dialog instead of connecting. After
				// returning from app info, onActivityResult runs checkLocationPermissions, which
				// connects only if all three location permissions are granted.
				if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
					if (!awaitingSettingsReturn) {
						showBackgroundPermissionDialog();
					} else {
						awaitingSettingsReturn = false;
					}
				} else {
					initializeLorvivel();
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
