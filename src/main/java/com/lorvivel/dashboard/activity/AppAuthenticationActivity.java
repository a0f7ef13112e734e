/*
 * Runs an app-authorization flow as a stack of login screens in one container, with loginMode
 * recording which stage is shown. onCreate sizes the window, registers a non-exported receiver for
 * the flow's actions and calls advanceLoginFlow, which checks the launch extras and shows the
 * permissions screen, then the phone screen. Broadcasts drive the later steps: authentication
 * complete runs AuthTask, the phone actions push the confirm phone screen, and event definition
 * done finishes with success. Approval stores tokens, saves the app, starts the command service
 * and completes authentication. That ends in a broadcast to a companion package or a location
 * permission request and session start. Outcomes go back both by broadcast and by setResult.
 */
package com.lorvivel.dashboard.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.resources.authentication.AuthenticateData;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;
import com.garrotix.R;
import com.lorvivel.standalonesdk.util.SDKUtils;
import com.lorvivel.wtf.ResultListener;
import com.lorvivel.wtf.AuthRequest;
import com.lorvivel.wtf.AuthResponseData;
import com.lorvivel.wtf.AuthScreen;
import com.lorvivel.wtf.AuthSetup;
import com.lorvivel.wtf.RequestConfig;
import com.lorvivel.wtf.ApproveTask;
import com.lorvivel.wtf.AuthTask;
import com.lorvivel.wtf.CacheManager;
import com.lorvivel.wtf.EnvironmentHolder;
import com.lorvivel.wtf.ConfirmPhoneFragment;
import com.lorvivel.wtf.DeviceUtils;
import com.lorvivel.wtf.LocationHelper;
import com.lorvivel.wtf.PermissionsFragment;
import com.lorvivel.wtf.PhoneFragment;
import com.lorvivel.wtf.PreferenceStore;
import com.lorvivel.wtf.SdkInitHelper;
import com.lorvivel.wtf.SessionManager;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AppAuthenticationActivity extends AppCompatActivity implements AuthScreen {

    /**
     * Taken at construction; every screen is added to R.id.login_activity_fragments_container in
     * this manager and put on its back stack, which onBackPressed walks.
     */
    public FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Assigned only in setAuthorizedApp, so it is null until then; finishWithSuccess iterates it
     * and the auth requests serialise it, so setAuthorizedApp must run before either.
     */
    public ArrayList<Permission> permissions;
    /**
     * Starts at Init so the first advanceLoginFlow call validates the launch extras; showFragment,
     * changeMode, onBackPressed and the phone step then move it.
     */
    public BaseLoginFragment.Mode loginMode = BaseLoginFragment.Mode.Init;

    /**
     * Dispatches on the action of each broadcast matched by the filter from onCreate, comparing
     * actions without regard to case.
     */
    public BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE")) {
                // The secret, hash key and external id come from the activity's launch Intent, not
                // the broadcast, while the app id comes from authorizedApp, which must be set by
                // now.
                final Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // Send request to AuthTask
                    final AuthRequest authRequest = new AuthRequest(authorizedApp.mAppId,
                                                                    extras.getString("com.lorvivel.android.EXTRA_APP_SECRET"),
                                                                    extras.getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"),
                                                                    "android",
                                                                    Permission.getPermissionArrayForAuthentication(permissions),
                                                                    extras.getString("com.lorvivel.android.EXTRA_EXTERNAL_ID", null));
                    // Results go to ActivityAuthCallback, which either requests permission
                    // approval or stores the tokens and completes authentication.
                    new AuthTask(new RequestConfig(AppAuthenticationActivity.this,
                                                EnvironmentHolder.getEnvironment(getApplicationContext()),
                                                1, null,
                                                new ActivityAuthCallback(AppAuthenticationActivity.this)),
                                 authRequest).execute();
                }
                else {
                    // Without launch extras the request cannot be rebuilt, so the flow ends with
                    // code 28, which finishWithError broadcasts and sets as the result.
                    Logger.getInstance(AppAuthenticationActivity.this)
                          .write(Logger.Level.ERROR,
                             Logger.Category.AUTHENTICATION,
                             Logger.Type.DEFAULT,
                             "AppAuthenticationActivity",
                             "onUserLoggedIn()",
                             "Intent.getExtras return null - no Bundle is associated with this Activity - " +
                             "cannot complete login process.");
                    SDKUtils.errorCodeToString(28);
                    finishWithError(28);
                }
            }
            else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE")) {
                // Hides the progress indicator of the screen on top before the confirm phone
                // screen is stacked over it.
                resetFragment();

                Bundle args = new Bundle();
                args.putString("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN", intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"));
                // The identifying token is passed as the new screen's confirmation token when it
                // is non-empty.
                showConfirmPhone(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_IDENTIFYING_TOKEN"));
            }
            else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION")) {
                // When the confirm phone screen is already on top and the mode agrees, the token
                // is given to that fragment instead of pushing a second copy.
                if (fragmentManager.findFragmentById(R.id.login_activity_fragments_container) instanceof ConfirmPhoneFragment &&
                    loginMode == BaseLoginFragment.Mode.ConfirmPhone) {
                    ConfirmPhoneFragment confirmPhoneFragment = (ConfirmPhoneFragment) fragmentManager.findFragmentById
                            (R.id.login_activity_fragments_container);
                    confirmPhoneFragment.confirmationToken = intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN");
                } else {
                    resetFragment();
                    showConfirmPhone(intent.getStringExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN"));
                }
            }
            else if (action.equalsIgnoreCase("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE")) {
                // Finishes only when the broadcast names the authorized app's package; broadcasts
                // for any other package, or before authorizedApp is set, are ignored.
                if (authorizedApp != null
                    && authorizedApp.mPackageName.equals(intent.getStringExtra("com.lorvivel.android.EXTRA_PACKAGE")))
                {
                    // We have finished sending all event definitions -> we can return the flow to the caller App
                    finishWithSuccess();
                }
            }else if(action.equalsIgnoreCase("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED")){
                // A failure is handed to whichever login screen is on top; with an empty container
                // nothing happens.
                final BaseLoginFragment fragment = (BaseLoginFragment) fragmentManager.findFragmentById(R.id
                        .login_activity_fragments_container);
                if (fragment != null) {
                    fragment.handleIntent(intent);
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_login_activity);

        Intent intent = getIntent();
        if (intent != null) {
            // On phones the window takes the full width and 85% of the height, anchored at the
            // bottom; a screen 2000 px tall gives a 1700 px window. Tablets keep the layout's own
            // size.
            if (!DeviceUtils.isTablet(this)) {
                final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                double height = displayMetrics.heightPixels * .85;
                getWindow().getAttributes().gravity = Gravity.BOTTOM;
                getWindow().setLayout(displayMetrics.widthPixels, (int) (height));
            }
            IntentFilter loginCompleteFilter = new IntentFilter(new IntentFilter("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE"));
            loginCompleteFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_FAILED");
            loginCompleteFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_PHONE");
            loginCompleteFilter.addAction("com.lorvivel.android.ACTION_AUTHENTICATION_CONFIRMATION");
            loginCompleteFilter.addAction("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
            // Not exported, so only broadcasts from within this app are delivered; onDestroy
            // unregisters it.
            registerReceiver(authReceiver, loginCompleteFilter, Context.RECEIVER_NOT_EXPORTED);

            // loginMode is still Init here, so this validates the extras and shows the permissions
            // screen, or finishes.
            advanceLoginFlow();
        }
        else {
            Logger.log(getApplicationContext(),
                     Logger.Level.ERROR,
                     Logger.Category.AUTHENTICATION,
                     Logger.Type.EXCEPTION,
                     "AppAuthenticationActivity",
                     "onCreate()",
                     "Malformed Intent");

            // With no launch Intent the activity closes without setting a result or broadcasting.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(authReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults)
    {
        // Only request code 1789 is inspected; for it, each granted fine location permission
        // starts location updates and clears its pending state notification, while denials change
        // nothing.
        if (requestCode == 1789) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        LocationHelper.getInstance();
                        LocationHelper.startLocationUpdates(AppAuthenticationActivity.this);
                        StateAlertManager.getInstance().removeNotification(AppAuthenticationActivity.this,
                                                                           Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
            }
        }

        // Runs for every request code, granted or denied, so the host app's session starts
        // whatever the user answered.
        notifyAppAuthorized();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public void onBackPressed() {

        // The top screen's canProceed is called first, but its result does not change what the
        // back press does.
        final Fragment topFragment = fragmentManager.findFragmentById(R.id.login_activity_fragments_container);
        if (topFragment != null && topFragment instanceof BaseLoginFragment) {
            ((BaseLoginFragment) topFragment).canProceed();
        }

        // With a single entry, going back leaves the first screen, so the flow is cancelled: code
        // 5 is broadcast as a failure and set as the result.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (fragmentManager.getBackStackEntryCount() == 1) {
                SdkInitHelper.trace();
                SdkInitHelper.trace();
                Intent broadcastIntent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
                broadcastIntent.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", 5);
                sendBroadcast(broadcastIntent);

                setResult(5);
                finish();
                return;
            }
            else if (fragmentManager.getBackStackEntryCount() == 2 && loginMode == BaseLoginFragment.Mode.SDKChangePhone) {
                fragmentManager.popBackStackImmediate();
                Bundle bundle = new Bundle();
                bundle.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", getIntent().getExtras().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
                showFragment(new PhoneFragment(), BaseLoginFragment.Mode.LoginPhone, bundle);
                return;
            }

            // Otherwise the mode steps back to match the screen the pop below will reveal; for
            // example ConfirmPhone becomes LoginPhone, and LoginPhone or CreateAccount become
            // SDKPermissionsScreen.
            switch (loginMode) {
                case LoginPhone:
                    loginMode = BaseLoginFragment.Mode.SDKPermissionsScreen;
                    break;

                case ConfirmPhone:
                    loginMode = BaseLoginFragment.Mode.LoginPhone;
                    List<Fragment> fragments = fragmentManager.getFragments();
                    if (fragments != null && !fragments.isEmpty()) {
                        for (int i = 0; i < fragments.size(); i++) {
                            Fragment fragment = fragments.get(i);
                            if (fragment instanceof PhoneFragment) {
                                break;
                            }
                        }
                    }
                    break;
                case CreateAccount:
                    loginMode = BaseLoginFragment.Mode.SDKPermissionsScreen;
                    break;
                case SDKChangePhone:
                    loginMode = BaseLoginFragment.Mode.LoginPhone;
                    break;
                default:
                    break;
            }

            // The pop runs synchronously, so the top screen has changed before this method
            // returns.
            fragmentManager.popBackStackImmediate();
        }
        else {
            // With an empty back stack the default back handling applies.
            super.onBackPressed();
        }
    }


    /**
     * The container must hold a BaseLoginFragment when this is called, since the top fragment is
     * cast to it.
     */
    public void resetFragment() {
        ((BaseLoginFragment) fragmentManager.findFragmentById(R.id.login_activity_fragments_container)).setProgressVisible
                (false);
    }

    /**
     * Starts a new session for the App when it is not a foreign App.
     */
    public void notifyAppAuthorized() {
        // foreign Apps are not handled here
        if (isForeignApp()) {
            // For a foreign app no session is started here.
            return;
        }

        SessionManager.getInstance();
        // The session is keyed by the authorized app's id, so authorizedApp must be set.
        SessionManager.startSession(getApplicationContext(), authorizedApp.mAppId);
    }

    /**
     * Ends the authentication process successfully.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    public void finishWithSuccess() {
        // Only a foreign app triggers the check and notification for disabled sensors.
        if (isForeignApp()) {
            // Gather all sensor info and notify disabled sensors
            SensorsManager.getInstance().notifyDisabledSensors(getApplicationContext());
        }

        SdkInitHelper.trace();
        SdkInitHelper.trace();
        // notify the SDK
        Intent broadcastIntent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");

        // Each permission is serialised to a JSON string so the list can travel as a plain extra
        // in the broadcast.
        ArrayList<String> permissionJsonList = new ArrayList<>();
        for (int i = 0; i < permissions.size(); i++) {
            permissionJsonList.add((permissions.get(i)).toJson().toString());
        }

        // The access token and app user id are read from preferences, where the authentication or
        // approval callback stored them before this runs.
        AuthenticateData authenticateData = new AuthenticateData(
                PreferenceStore.getInstance(AppAuthenticationActivity.this).getAccessToken(),
                PreferenceStore.getInstance(AppAuthenticationActivity.this).getAppUserId
                        (authorizedApp.mAppId),
                permissionJsonList);
        broadcastIntent.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", authenticateData);
        // The explicit component delivers this broadcast only to LorvivelReceiver.
        broadcastIntent.setComponent(new ComponentName(this, LorvivelReceiver.class));
        sendBroadcast(broadcastIntent);

        // Also return the token as the activity result
        Intent tokenIntent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL");
        // The activity result carries the same access token and user id as separate string extras
        // for the caller that launched this activity.
        tokenIntent.putExtra("com.lorvivel.android.EXTRA_TOKEN", authenticateData.getAccessToken());
        tokenIntent.putExtra("com.lorvivel.android.EXTRA_USER_LORVIVEL_ID", authenticateData.getLorvivelUserId());
        tokenIntent.setComponent(new ComponentName(this, LorvivelReceiver.class));

        // Report last authentication time
        PreferenceStore.getInstance(this).setLastAuthTime(System.currentTimeMillis());

        // RESULT_OK with the token intent reaches the activity that started this one for a result.
        setResult(Activity.RESULT_OK, tokenIntent);
        finish();
    }

    /**
     * The phone number comes from the first PhoneFragment in the manager whose input is non-empty,
     * falling back to the launch extra EXTRA_PHONE_NUMBER, which needs launch extras.
     */
    public void showConfirmPhone(String token) {
        Bundle bundle = new Bundle();//send phoneNumber to confirmPhone Fragment;
        List<Fragment> fragments = fragmentManager.getFragments();
        String phoneNumber = null;
        if (fragments != null && !fragments.isEmpty()) {
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (fragment instanceof PhoneFragment) {
                    String enteredPhone = null;
                    if (!TextUtils.isEmpty(((PhoneFragment) fragment).phoneInput.getText().toString())) {
                        enteredPhone = ((PhoneFragment) fragment).phoneInput.getText().toString();
                    }
                    if (!TextUtils.isEmpty(enteredPhone)) {
                        phoneNumber = enteredPhone;
                        break;
                    }
                }
            }
        }
        // fall back to the phone number passed in the Intent
        bundle.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", TextUtils.isEmpty(phoneNumber) ? getIntent().getExtras().getString
                ("com.lorvivel.android.EXTRA_PHONE_NUMBER") : phoneNumber);
        // A null or empty token is left out of the arguments; the CreateAccount stage calls this
        // with null.
        if (!TextUtils.isEmpty(token)) {
            bundle.putString("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", token);
        }
        showFragment(new ConfirmPhoneFragment(), BaseLoginFragment.Mode.ConfirmPhone, bundle);
    }

    /**
     * Advances the login process to the next stage.
     */
    @Override
    public void advanceLoginFlow() {
        // Each call moves the flow one stage: Init to SDKPermissionsScreen, SDKPermissionsScreen
        // to LoginPhone, CreateAccount to ConfirmPhone; any other mode does nothing.
        switch (loginMode) {
            case Init:
                Bundle extras = getIntent().getExtras();
                // Without launch extras the activity closes with no result and no broadcast.
                if (extras == null) {
                    finish();
                    return;
                }
                String appId = extras.getString("com.lorvivel.android.EXTRA_APP_ID");
                String hashKey = extras.getString("com.lorvivel.android.EXTRA_APP_HASH_KEY");
                String secret = extras.getString("com.lorvivel.android.EXTRA_APP_SECRET");
                String phoneNumber = extras.getString("com.lorvivel.android.EXTRA_PHONE_NUMBER");
                String externalId = extras.getString("com.lorvivel.android.EXTRA_EXTERNAL_ID", null);

                // App id, hash key, secret and phone number are all required; a missing or empty
                // one closes the activity. The external id is optional.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(hashKey) ||
                    TextUtils.isEmpty(secret) || TextUtils.isEmpty(phoneNumber))
                {
                    Logger.log(getApplicationContext(),
                             Logger.Level.ERROR,
                             Logger.Category.AUTHENTICATION,
                             Logger.Type.EXCEPTION,
                             "AppAuthenticationActivity",
                             "onCreate()",
                             "Malformed Intent");

                    finish();
                }
                else {
                    Bundle args = new Bundle();
                    args.putString("com.lorvivel.android.EXTRA_APP_ID", appId);
                    args.putString("com.lorvivel.android.EXTRA_APP_HASH_KEY", hashKey);
                    args.putString("com.lorvivel.android.EXTRA_APP_SECRET", secret);
                    args.putString("com.lorvivel.android.EXTRA_PHONE_NUMBER", phoneNumber);
                    if (!TextUtils.isEmpty(externalId)) {
                        args.putString("com.lorvivel.android.EXTRA_EXTERNAL_ID", externalId);
                    }

                    // The validated launch values go to the permissions screen as its arguments,
                    // and the mode becomes SDKPermissionsScreen.
                    showFragment(new PermissionsFragment(), BaseLoginFragment.Mode.SDKPermissionsScreen, args);
                }
                break;
            case CreateAccount:
                resetFragment();

                showConfirmPhone(null);
                break;
            case SDKPermissionsScreen:
                // Unlike showFragment, the phone screen is pushed without arguments and the mode
                // is set by hand afterwards.
                BaseLoginFragment phoneFragment = new PhoneFragment();
                FragmentTransaction phoneTransaction = fragmentManager.beginTransaction();
                phoneFragment.loginState = this;
                phoneTransaction.setCustomAnimations(R.anim.lorvivel_sdk_fade_in, R.anim.lorvivel_sdk_fade_out);
                phoneTransaction.add(R.id.login_activity_fragments_container, phoneFragment);
                phoneTransaction.addToBackStack(null);
                // The commit is allowed even after state is saved, as when a broadcast arrives in
                // the background, at the cost that the change may be lost if the activity is
                // recreated.
                phoneTransaction.commitAllowingStateLoss();
                loginMode = BaseLoginFragment.Mode.LoginPhone;
                break;
            default:
                break;
        }
    }

    /**
     * Each screen is added over the previous one, not replacing it, and put on the back stack, so
     * a back press reveals the earlier screen.
     */
    public void showFragment(BaseLoginFragment newFragment, BaseLoginFragment.Mode loginMode, Bundle args) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Screens call back into the flow through loginState, so it must be set before the
        // fragment is attached.
        newFragment.loginState = this;
        newFragment.setArguments(args);
        transaction.setCustomAnimations(R.anim.lorvivel_sdk_fade_in, R.anim.lorvivel_sdk_fade_out);
        transaction.add(R.id.login_activity_fragments_container, newFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        this.loginMode = loginMode;
    }

    /**
     * Get the authentication's current mode.
     *
     * @return The current mode.
     */
    @Override
    public BaseLoginFragment.Mode getMode() {
        return loginMode;
    }

    @Override
    public boolean changeMode(BaseLoginFragment.Mode newMode) {
        // Returns true only when the mode actually changes; setting the same mode again reports
        // false.
        if (loginMode != newMode) {
            loginMode = newMode;
            return true;
        }

        return false;
    }

    public AuthorizedAppData authorizedApp;

    @Override
    public void setAuthorizedApp(AuthorizedAppData authorizedApp) {
        this.authorizedApp = authorizedApp;
        // Both fields now point to the same permissions list, so changes made through either one
        // show in the other.
        this.permissions = authorizedApp.mPermissions;
    }

    @Override
    public AuthorizedAppData getAuthorizedApp() {
        return authorizedApp;
    }


    public boolean isForeignApp() {
        // An app counts as foreign when its package differs from this app's; with no authorized
        // app set, the answer is false.
        return authorizedApp != null && !authorizedApp.mPackageName.equals(getPackageName());
    }

    @Override
    public void finishWithError(int errorCode) {
        // The failure broadcast carries the error code in SDK_AUTHENTICATE_DATA, and the same
        // number becomes the activity's result code.
        SdkInitHelper.trace();
        SdkInitHelper.trace();
        Intent broadcastIntent = new Intent("com.lorvivel.android.SDK_AUTHENTICATE_FAILED");
        broadcastIntent.putExtra("com.lorvivel.android.SDK_AUTHENTICATE_DATA", errorCode);
        sendBroadcast(broadcastIntent);

        setResult(errorCode);
        finish();
    }

    @Override
    public void approvePermissions(final ArrayList<Permission> permissionsList) {
        // The credentials come from the launch extras and the permissions from the argument; here
        // the app id also comes from the extras, unlike the authentication-complete branch.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Send request to ApproveTask
            final AuthRequest authRequest = new AuthRequest(extras.getString("com.lorvivel.android.EXTRA_APP_ID"),
                                                            extras.getString("com.lorvivel.android.EXTRA_APP_SECRET"),
                                                            extras.getString("com.lorvivel.android.EXTRA_APP_HASH_KEY"),
                                                            "android",
                                                            Permission.getPermissionArrayForAuthentication(permissionsList),
                                                            extras.getString("com.lorvivel.android.EXTRA_EXTERNAL_ID", null));
            new ApproveTask(new RequestConfig(AppAuthenticationActivity.this,
                                           EnvironmentHolder.getEnvironment(getApplicationContext()),
                                           1, null,
                                           new ResultListener()
                                           {
                                               @Override
                                               public void onResultSuccess(BaseResponseData response, Object obj) {
                                                   Logger.log(getApplicationContext(),
                                                            Logger.Level.INFO,
                                                            Logger.Category.AUTHENTICATION,
                                                            Logger.Type.CALLBACK,
                                                            "AppAuthenticationActivity",
                                                            "onPermissionsApprovedByUser()",
                                                            "SUCCESS");

                                                   if (response instanceof AuthResponseData) {
                                                       AuthResponseData authResponse = (AuthResponseData) response;
                                                       if (authResponse.authData != null) {
                                                           // The same steps as ActivityAuthCallback's success
                                                           // branch, but with no check for an empty SDK token:
                                                           // the SDK token is stored for the host app only.
                                                           if (!isForeignApp()) {
                                                               PreferenceStore.getInstance(getApplicationContext())
                                                                              .setSdkToken(authResponse.authData.sdkToken);
                                                           }
                                                           PreferenceStore.getInstance(getApplicationContext())
                                                                          .setAccessToken(authResponse.authData.token);

                                                           // Clear the cache
                                                           CacheManager.getInstance(getApplicationContext()).clear();

                                                           // Saving must come before completeAuthentication,
                                                           // which reads the saved authorizedApp's package name
                                                           // and id.
                                                           saveAndStartCommandService(AppAuthenticationActivity.this);

                                                           completeAuthentication(AppAuthenticationActivity.this,
                                                                                  authResponse.authData.token,
                                                                                  authResponse.authData.sdkToken);
                                                       }
                                                   }
                                               }

                                               @Override
                                               public void onResultError(String error, Object obj) {
                                                   Logger.log(getApplicationContext(),
                                                            Logger.Level.ERROR,
                                                            Logger.Category.AUTHENTICATION,
                                                            Logger.Type.CALLBACK,
                                                            "AppAuthenticationActivity",
                                                            "onPermissionsApprovedByUser()",
                                                            StringUtils.concat("FAILED: ", error));

                                                   // ensure no token exists
                                                   PreferenceStore.getInstance(getApplicationContext()).setAccessToken(null);

                                                   // The host app's SDK token is cleared too, so no
                                                   // half-authorized state remains in preferences.
                                                   if (!isForeignApp()) {
                                                       PreferenceStore.getInstance(getApplicationContext()).setSdkToken((String) null);
                                                   }

                                                   BaseLoginFragment fragment = (BaseLoginFragment) fragmentManager
                                                           .findFragmentById(R.id.login_activity_fragments_container);

                                                   // A missing access token while the permissions
                                                   // screen is on top shows the permissions again for
                                                   // another try; any other error clears the session
                                                   // and finishes with code 2.
                                                   if (error.equalsIgnoreCase("access_token_missing") && fragment instanceof PermissionsFragment) {
                                                       ((PermissionsFragment) fragment).showPermissions(permissionsList);
                                                   }
                                                   else {
                                                       SessionManager.getInstance();
                                                       SessionManager.clearSession(AppAuthenticationActivity.this);
                                                       finishWithError(2);
                                                   }
                                               }
                                           }), authRequest).execute();
        }
        else {
            // Without launch extras this only logs; no request is sent and the activity stays
            // open.
            Logger.getInstance(this)
                  .write(Logger.Level.ERROR,
                     Logger.Category.AUTHENTICATION,
                     Logger.Type.DEFAULT,
                     "AppAuthenticationActivity",
                     "onPermissionsApprovedByUser()",
                     "Intent.getExtras return null - no Bundle is associated with this Activity - " +
                     "cannot complete authentication process.");
        }
    }

    public static void saveAndStartCommandService(AppAuthenticationActivity appAuthenticationActivity) {
        // The activity's permissions list is written back into authorizedApp so the persisted
        // record carries it.
        appAuthenticationActivity.authorizedApp.mPermissions = appAuthenticationActivity.permissions;
        AuthSetup.getInstance();
        AuthSetup.saveAuthorizedApp(appAuthenticationActivity, appAuthenticationActivity.authorizedApp);
        Intent commandServiceStart = new Intent(appAuthenticationActivity, CommandService.class);
        // CommandService is started with command 51 in EXTRA_COMMAND.
        commandServiceStart.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
        appAuthenticationActivity.startService(commandServiceStart);
    }

    public static void completeAuthentication(AppAuthenticationActivity appAuthenticationActivity,
                                               String appToken,
                                               String appUserId)
    {
        PackageManager pm = appAuthenticationActivity.getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
            // installed false.
            pm.getPackageInfo("com.lorvivel.weave", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            installed = false;
        }

        // Both the package being installed and the stored preference flag must be true.
        boolean isWeaveLoggedIn = installed &&
                                  PreferenceStore.getInstance(appAuthenticationActivity).preferences.getBoolean
                                          ("KEY_IS_WEAVE_LOGGED_IN", false);

        if (isWeaveLoggedIn) {
            Intent broadcastIntent = new Intent("com.lorvivel.android.ACTION_AUTHENTICATION_COMPLETE_BY_LORVIVEL_APP");
            broadcastIntent.putExtra("com.lorvivel.android.AUTHORIZED_APP", appAuthenticationActivity.authorizedApp.mPackageName);
            broadcastIntent.putExtra("com.lorvivel.android.EXTRA_TOKEN", appToken);
            // Both callers pass authData.sdkToken as appUserId, so this extra carries the SDK
            // token.
            broadcastIntent.putExtra("com.lorvivel.android.EXTRA_SDK_TOKEN", appUserId);
            broadcastIntent.putExtra("com.lorvivel.android.EXTRA_APP_ID", appAuthenticationActivity.authorizedApp.mAppId);
            // The component set next overrides the package and targets LorvivelReceiver.
            broadcastIntent.setPackage(appAuthenticationActivity.authorizedApp.mPackageName);
            broadcastIntent.setComponent(new ComponentName(appAuthenticationActivity, LorvivelReceiver.class));
            appAuthenticationActivity.sendBroadcast(broadcastIntent);

            // Only a foreign app finishes here; the host app's activity stays open.
            if (appAuthenticationActivity.isForeignApp()) {
                appAuthenticationActivity.finishWithSuccess();
            }
        }
        else {
            // When openPermissionDialog returns false the session starts at once. Otherwise
            // onRequestPermissionsResult calls notifyAppAuthorized when an answer arrives, for any
            // request code.
            if (!StateAlertManager.getInstance()
                                  .openPermissionDialog(appAuthenticationActivity,
                                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}))
            {
                appAuthenticationActivity.notifyAppAuthorized();
            }
        }
    }
}
