/*
 * Builds the synchronization settings screen and keeps each service checkbox, its stored boolean
 * and its summary text in agreement as linking to Dropbox, Google Drive, Google Fit and FatSecret
 * succeeds or fails. onCreate inflates the preference XML and gives each service checkbox its own
 * change listener, which starts or tears down the link. Results that arrive later come back
 * through callbacks, through onResume and through the static pending flag on GoogleDriveHelper.
 * They then commit the stored boolean, set the checkbox and refresh the summary through the
 * set...Summary methods. The fragment's own onPreferenceChange and reloadSummaries only recompute
 * summaries from PreferenceHelper and the helpers.
 */
package com.garrotix.activities.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.garrotix.R;
import com.garrotix.activities.Preferences;
import app.insulin.PreferenceHelper;
import com.lorvivel.wtf.FatSecretHelper;
import com.lorvivel.wtf.DropboxHelper;
import com.lorvivel.wtf.GoogleDriveHelper;
import com.lorvivel.wtf.GoogleFitHelper;
import com.lorvivel.wtf.PermissionHelper;
import com.lorvivel.wtf.AppHelper;
import com.lorvivel.wtf.ArrayHelper;

public class SynchronizationFragment extends Preferences.PreferencesBaseFragment implements Preference.OnPreferenceChangeListener {

    static final String TAG = "SynchronizationFragment";
    CheckBoxPreference m_checkboxDropboxPref = null;
    /**
     * Set by the Dropbox checkbox listener when a link flow starts, then read and cleared in
     * onResume, so the authentication is completed once per started link, when the fragment is
     * resumed.
     */
    boolean m_startedDropboxLink = false;
    CheckBoxPreference m_checkboxGDrivePref = null;
    CheckBoxPreference m_checkboxGoogleFitPref;
    private CheckBoxPreference m_checkboxFatSecretPref;
    private CheckBoxPreference m_checkboxSuggesticPref;
    private CheckBoxPreference m_autoSyncPref;

    /**
     * Creates a new FatSecretHelper on every call and picks the linked or not-linked text from its
     * isLinked result alone; the checkbox state is not consulted.
     */
    private void setFatSecretSummary() {
        Preference pref = this.findPreference("pref_use_fatsecret");
        FatSecretHelper helper = new FatSecretHelper(getActivity());
        if (helper.isLinked()) {
            pref.setSummary(getString(R.string.pref_category_use_fatsecret_summary_linked));
        } else {
            pref.setSummary(R.string.pref_category_use_fatsecret_summary_not_linked);
        }
    }

    /**
     * Runs on the UI thread from the authentication listener set in onResume. On failure the
     * stored "pref_use_dropbox" is committed as false before the checkbox is unticked, so the
     * saved value and the screen both drop the link the user had ticked.
     */
    @SuppressLint("CommitPrefEdits")
    void finishDropboxAuthentication(boolean success) {
        if (success) {
            setDropboxSummary(true);
        } else {
            setDropboxSummary(false);
            // unselect the check box
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("pref_use_dropbox", false);
            editor.commit();
            CheckBoxPreference dropbox = (CheckBoxPreference) this.findPreference("pref_use_dropbox");
            dropbox.setChecked(false);
        }
    }

    @Override
    public String getTitleCategoryKey() {
        return "pref_category_synchronization";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before the lookups below, because each looked-up
        // preference is cast and used without a null check.
        addPreferencesFromResource(R.xml.synchronization_preferences);
        hideTitleCategoryOnDualPane();
        AppHelper.initScreen(this.getClass().getName(), getActivity());

        // Loading account info up front lets setDropboxSummary show the account name rather than
        // the authorizing text for an already enabled link.
        if (PreferenceHelper.isDropboxEnabled()) {
            DropboxHelper.loadAccountInfo(getActivity());
        }

        m_checkboxDropboxPref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_use_dropbox");
        // Ticking starts the link flow and sets m_startedDropboxLink so onResume can finish it;
        // unticking unlinks at once. Returning true lets the checkbox keep the new value now, and
        // a failed link is undone later by finishDropboxAuthentication.
        m_checkboxDropboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Comparing through toString treats both a Boolean true and the string "true" as
                // checked; any other value counts as unticked.
                boolean isChecked = newValue.toString().equals("true");
                if (isChecked) {
                    m_startedDropboxLink = true;
                    DropboxHelper.startLink(getActivity());
                } else {
                    DropboxHelper.unlink(getActivity());
                }
                return true;
            }
        });

        m_checkboxGDrivePref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_use_gdrive");
        // Ticking may start authorization with a completion callback; unticking only unlinks,
        // leaving the summary to the fragment's other refresh paths.
        m_checkboxGDrivePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = newValue.toString().equals("true");

                final GoogleDriveHelper googleDrive = new GoogleDriveHelper(getActivity());
                if (isChecked) {
                    // When the permission helper returns true, this listener starts no
                    // authorization; the work below runs only when it returns false.
                    if (!PermissionHelper.requestPermissionsIfNeeded(getActivity(), new String[]{"android.permission.GET_ACCOUNTS"}, 66)) {
                        final View view = getView();
                        // The completion callback clears the shared pending flag, unlinks when no
                        // link resulted, and posts the summary refresh through view.post so it
                        // runs on the UI thread; with no view the summary is not refreshed.
                        if (!googleDrive.authorize(getActivity(), new Runnable() {

                            @Override
                            public void run() {
                                GoogleDriveHelper.authorizationPending = false;

                                if (!googleDrive.isLinked()) {
                                    googleDrive.unlink();
                                }

                                if (view != null) {
                                    view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean isLinked = googleDrive.isLinked();
                                            setGDriveSummary(isLinked);
                                        }
                                    });
                                }
                            }
                        }) && view != null) {
                            // authorization not started, keep the check box in line with the pending flag
                            view.post(new Runnable() {
                                @SuppressLint("CommitPrefEdits")
                                @Override
                                public void run() {
                                    // This runs after the listener has returned true, so it
                                    // overrides the accepted value: with authorizationPending
                                    // false, "pref_use_gdrive" is committed as false and the box
                                    // is unticked again; with it true, both stay ticked.
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("pref_use_gdrive", GoogleDriveHelper.authorizationPending);
                                    editor.commit();
                                    m_checkboxGDrivePref.setChecked(GoogleDriveHelper.authorizationPending);
                                }
                            });
                        }
                    }
                } else {
                    googleDrive.unlink();
                }

                return true;
            }
        });

        m_checkboxGoogleFitPref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_use_google_fit");
        // Ticking asks the host activity's shared googleFit helper to connect, and the stored
        // value is written only by the callback that follows; unticking commits false, refreshes
        // the summary and disconnects.
        m_checkboxGoogleFitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = newValue.toString().equals("true");
                if (isChecked) {
                    GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                        @SuppressLint("CommitPrefEdits")
                        @Override
                        public void onConnected(Bundle bundle) {
                            // The commit comes before the getActivity check, so a connection that
                            // completes after the fragment has been detached still records Google
                            // Fit as enabled; only the screen updates are skipped.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("pref_use_google_fit", true);
                            editor.commit();

                            if (getActivity() == null) return;

                            // The helper's connecting state is ended before the summary refresh,
                            // because setGoogleFitSummary shows the authorizing text whenever
                            // GoogleFitHelper.isConnecting() returns true.
                            GoogleFitHelper.finishConnecting();

                            setGoogleFitSummary(true);
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    };

                    GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                        @SuppressLint("CommitPrefEdits")
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            // On failure, finishConnecting and the commit of false always run; the
                            // null context check only guards the checkbox and summary updates,
                            // which need an attached fragment.
                            Context context = getActivity();
                            GoogleFitHelper.finishConnecting();

                            // unselect the check box
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("pref_use_google_fit", false);
                            editor.commit();

                            if (context == null) return;

                            m_checkboxGoogleFitPref.setChecked(false);

                            setGoogleFitSummary(false);
                        }
                    };

                    // The host must be the Preferences activity or this cast throws;
                    // setGoogleFitSummary reads the account name from this same googleFit
                    // instance.
                    Preferences activity = (Preferences) getActivity();
                    activity.googleFit.connect(connectionCallbacks, connectionFailedListener);
                } else {
                    // unselect the check box
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("pref_use_google_fit", false);
                    editor.commit();

                    setGoogleFitSummary(false);

                    Preferences activity = (Preferences) getActivity();
                    activity.googleFit.disconnect();
                }

                return true;
            }
        });

        m_checkboxFatSecretPref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_use_fatsecret");
        // Ticking only starts FatSecret authorization and leaves the summary alone on that path;
        // unticking clears the stored credentials and refreshes the summary.
        m_checkboxFatSecretPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                FatSecretHelper helper = new FatSecretHelper(getActivity());

                boolean isChecked = newValue.toString().equals("true");
                if (isChecked) {
                    helper.authorize();
                } else {
                    // clear fatsecret authentication info on disable
                    Context context = helper.context;
                    // The token and secret are removed from the separate "com.garrotix.FatSecret"
                    // preferences file, not from sharedPreferences; apply changes the in-memory
                    // values at once and writes to disk in the background.
                    SharedPreferences preferences = context.getSharedPreferences("com.garrotix.FatSecret", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("com.garrotix.FATSECRET_TOKEN");
                    editor.remove("com.garrotix.FATSECRET_SECRET");
                    editor.apply();
                    helper.token = null;
                    helper.secret = null;

                    setFatSecretSummary();
                }
                return true;
            }
        });

        m_autoSyncPref = (CheckBoxPreference) getPreferenceManager().findPreference("pref_enable_auto_sync");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // When the base class reports true, handling ends here and none of the key checks below
        // run for that change.
        if (super.onPreferenceChange(preference, newValue)) {
            return true;
        }

        // newValue is not used here; each summary comes from PreferenceHelper or the helpers.
        if (preference.getKey().equals("pref_use_dropbox")) {
            // The keys are tested one after another without else; since they are distinct strings,
            // at most one branch runs for a given preference.
            setDropboxSummary(PreferenceHelper.isDropboxEnabled());
        }
        if (preference.getKey().equals("pref_use_gdrive")) {
            setGDriveSummary(PreferenceHelper.isGoogleDriveEnabled());
        }
        if (preference.getKey().equals("pref_use_google_fit")) {
            setGoogleFitSummary(PreferenceHelper.isGoogleFitEnabled());
        }
        if (preference.getKey().equals("pref_use_fatsecret")) {
            setFatSecretSummary();
        }
        if (preference.getKey().equals("pref_data_autobackup_interval")) {
            updateAutoBackupSummary(sharedPreferences);
        }
        if (preference.getKey().equals("pref_enable_auto_sync")) {
            updateEnableAutoSync();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();

        if (m_startedDropboxLink == true) {
            // finish up any dropbox authentication
            DropboxHelper.setAuthenticationListener(new DropboxHelper.AuthenticationListener() {
                @SuppressLint("CommitPrefEdits")
                @Override
                public void onAuthenticationFinished(final boolean success) {
                    final Activity activity = getActivity();
                    // With a host activity the result goes to finishDropboxAuthentication on the
                    // UI thread; without one only a failure is recorded, by committing false,
                    // since there is no checkbox or summary to update.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishDropboxAuthentication(success);
                            }
                        });
                    } else {
                        if (!success) {
                            // unselect the check box
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("pref_use_dropbox", false);
                            editor.commit();
                        }
                    }
                }
            });
            DropboxHelper.loadAccountInfo(getActivity());
            DropboxHelper.completeAuthentication(getActivity());
            // Cleared so a later resume without a newly started link does not repeat the
            // completion.
            m_startedDropboxLink = false;
        }
        // authorizationPending is static and shared with the Drive listener in onCreate. While
        // authorization is still in progress, a background thread waits and then reconciles;
        // otherwise the summary is set straight from isLinked.
        if (GoogleDriveHelper.authorizationPending) {
            boolean waitingForPermission = GoogleDriveHelper.isAuthorizationInProgress();
            if (waitingForPermission) {
                // wait for authentication to finish
                new Thread(new Runnable() {

                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void run() {
                        try {
                            // Polls every 100 ms until authorization ends; an interruption ends
                            // the thread without reconciling and leaves authorizationPending as it
                            // was.
                            while (GoogleDriveHelper.isAuthorizationInProgress()) {
                                Thread.sleep(100);
                            }

                            // Uses the activity captured when onResume ran rather than
                            // getActivity, which can return null by the time the wait ends.
                            final GoogleDriveHelper googleDrive = new GoogleDriveHelper(activity);

                            final View view = getView();
                            // With no view nothing can be posted to the UI thread, so only the
                            // stored value and the link are cleaned up, and only when no link was
                            // made; a successful link is left as stored.
                            if (view == null) {
                                // if we couldn't get the view, just unselect
                                if (!googleDrive.isLinked()) {
                                    // unselect the check box
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putBoolean("pref_use_gdrive", false);
                                    editor.commit();
                                    googleDrive.unlink();
                                }
                            } else {
                                // Posting through the view moves the summary and checkbox changes
                                // onto the UI thread; a missing link is committed as false,
                                // unticked and unlinked.
                                view.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (googleDrive.isLinked()) {
                                            setGDriveSummary(true);
                                        } else {
                                            setGDriveSummary(false);
                                            // unselect the check box
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putBoolean("pref_use_gdrive", false);
                                            editor.commit();
                                            m_checkboxGDrivePref.setChecked(false);
                                            googleDrive.unlink();
                                        }
                                    }
                                });
                            }

                            // Cleared only after the wait and the reconcile step have been set up,
                            // on this background thread.
                            GoogleDriveHelper.authorizationPending = false;
                        } catch (InterruptedException e) {
                        }
                    }
                }).start();
            } else {
                GoogleDriveHelper googleDrive = new GoogleDriveHelper(activity);
                setGDriveSummary(googleDrive.isLinked());
            }
        }

        ((CheckBoxPreference) this.findPreference("pref_enable_auto_sync")).setEnabled(PreferenceHelper.isAutoSyncAllowed());
    }

    @Override
    public void reloadSummaries() {
        setDropboxSummary(PreferenceHelper.isDropboxEnabled());

        GoogleDriveHelper googleDrive = new GoogleDriveHelper(getActivity());
        setGDriveSummary(PreferenceHelper.isGoogleDriveEnabled() && googleDrive.isLinked());

        setGoogleFitSummary(PreferenceHelper.isGoogleFitEnabled());

        setFatSecretSummary();

        updateAutoSyncPreference();

        updateAutoBackupSummary(sharedPreferences);

        updateEnableAutoSync();
    }

    /**
     * When linked but the account name is still null after loadAccountInfo, the authorizing text
     * is shown; otherwise the name is wrapped in angle brackets, so an account name "name" appears
     * as "<name>" inside the linked summary format.
     */
    public void setDropboxSummary(boolean isLinked) {
        Preference pref = this.findPreference("pref_use_dropbox");
        if (isLinked) {
            if (DropboxHelper.getAccountName() == null) {
                // load the account name if it is missing
                DropboxHelper.loadAccountInfo(getActivity());
            }
            String summary = DropboxHelper.getAccountName() == null ? getString(R.string.authorizing) : getString(R.string.pref_category_sync_summary_linked, "<" + DropboxHelper.getAccountName() + ">");
            pref.setSummary(summary);
        } else {
            pref.setSummary(R.string.pref_category_use_dropbox_summary_not_linked);
        }
    }

    /**
     * While authorization is in progress or pending, only the text changes and the checkbox is
     * left alone; otherwise the checkbox is forced to isLinked as well. A missing account name
     * shows the not_available string in place of "<name>".
     */
    public void setGDriveSummary(boolean isLinked) {
        Preference pref = this.findPreference("pref_use_gdrive");
        if (GoogleDriveHelper.isAuthorizationInProgress() || GoogleDriveHelper.authorizationPending) {
            pref.setSummary(R.string.authorizing);
        } else {
            if (isLinked) {
                GoogleDriveHelper googleDrive = new GoogleDriveHelper(getActivity());
                pref.setSummary(getString(R.string.pref_category_sync_summary_linked, googleDrive.getAccountName() != null ? "<" + googleDrive.getAccountName() + ">" : getString(R.string.not_available)));
            } else {
                pref.setSummary(R.string.pref_category_use_gdrive_summary_not_linked);
            }

            m_checkboxGDrivePref.setChecked(isLinked);
        }
    }

    /**
     * Reads the googleFit helper by casting the host to Preferences, so it must only run while
     * attached to that activity; the connecting state takes priority over isLinked.
     */
    public void setGoogleFitSummary(boolean isLinked) {
        Preference pref = this.findPreference("pref_use_google_fit");
        GoogleFitHelper googleFit = ((Preferences) getActivity()).googleFit;

        if (GoogleFitHelper.isConnecting()) {
            pref.setSummary(R.string.authorizing);
        } else if (isLinked) {
            String s = getString(R.string.pref_category_sync_summary_linked, googleFit.getAccountName() != null ? "<" + googleFit.getAccountName() + ">" : getString(R.string.not_available));
            pref.setSummary(s);
        } else {
            pref.setSummary(R.string.pref_category_use_google_fit_summary_not_linked);
        }
    }

    /**
     * Maps the stored value to its display text by position: the value's index in the values array
     * picks the entry at the same index, so both arrays must have the same length and order. A
     * missing value falls back to "WEEKLY".
     */
    void updateAutoBackupSummary(SharedPreferences pref) {
        String currentValue = pref.getString("pref_data_autobackup_interval", "WEEKLY");
        int index = ArrayHelper.indexOfValue(getActivity(), R.array.pref_data_autobackup_interval_values, currentValue);
        String summary = getActivity().getResources().getStringArray(R.array.pref_data_autobackup_interval_entries)[index];

        Preference pref1 = this.findPreference("pref_data_autobackup_interval");

        pref1.setSummary(summary);
    }

    @SuppressLint("CommitPrefEdits")
    void updateAutoSyncPreference() {
    }

    /**
     * A missing key counts as enabled, because of the default true.
     */
    void updateEnableAutoSync() {
        boolean autoSyncEnabled = this.sharedPreferences.getBoolean("pref_enable_auto_sync", true);
        findPreference("pref_enable_auto_sync").setSummary(getString(autoSyncEnabled ? R.string.auto_sync_enabled_label : R.string.auto_sync_disabled_label));
    }
}
