package com.garrotix.activities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.garrotix.R;
import com.garrotix.receivers.NetworkBroadcastReceiver;
import com.garrotix.receivers.RemindersBroadcastReceiver;
import com.garrotix.utils.ActivityTracker;
import api.ApiClient;
import app.ui2.AdsManager;
import app.insulin.PreferenceHelper;
import com.lorvivel.wtf.DebugTools;
import com.lorvivel.wtf.DrawerHelper;
import com.lorvivel.wtf.ServiceHelper;
import app.ui2.UiHelper;

/**
 * The type Base activity.
 */
public abstract class BaseActivity extends AppCompatActivity implements CapabilityClient.OnCapabilityChangedListener, DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener {
    /**
     * The Session closing.
     */
    static boolean sessionClosing = false;

    /**
     * The Locked.
     */
    public static boolean locked = false;

    /**
     * The Current user name.
     */
    public static String currentUserName;

    /**
     * The Current user key.
     */
    public static String currentUserKey;

    /**
     * The Shared preferences.
     */
    public SharedPreferences preferences;
    /**
     * The Ad view.
     */
    AdView adView;
    /**
     * The Toolbar.
     */
    public Toolbar toolbar;
    /**
     * The Featue active.
     */
    boolean featueActive = false;

    /**
     * The Drawer helper.
     */
    DrawerHelper drawerHelper = null;

    /**
     * The Service helper.
     */
    protected ServiceHelper serviceHelper = null;

    /**
     * The Root view.
     */
    protected View rootView = null;

    private TextView userInfoView;

    public static boolean refreshPending = false;

    ViewGroup layoutRoot;

    /**
     * Gets log tag.
     *
     * @return the log tag
     */
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    /**
     * Bind user info view.
     *
     * @param viewID the view id
     */
    void bindUserInfoView(int viewID) {
        userInfoView = (TextView) findViewById(viewID);
    }

    /**
     * On sgv received.
     *
     * @param id   the id
     * @param type the type
     * @param sgv  the sgv
     * @param dir  the dir
     */
    public void onGlucoseReceived(long id, long type, float sgv, String dir) {
    }

    /**
     * Sync started.
     */
    public void onSyncStarted() {
    }

    /**
     * Sync completed.
     */
    public void onSyncFinished() {
    }

    /**
     * Basal changed.
     */
    public void onBasalChanged() {
    }

    /**
     * Sets toolbar.
     *
     * @param bar the bar
     */
    public void setToolbar(Toolbar bar) {
        this.toolbar = bar;
        setSupportActionBar(toolbar);
    }

    /**
     * On content view set.
     *
     * @param v the v
     */
    void onContentViewReady(View v) {
    }

    /**
     * Apply window insets.
     *
     * @param viewGroup the view group
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void applyWindowInsets(ViewGroup viewGroup) {
        UiHelper.applyWindowInsets(viewGroup);
    }

    /**
     * Sets title for orientation.
     *
     * @param title  the title
     * @param space  the space
     */
    public void setTitleForOrientation(CharSequence title, boolean space) {
        Configuration config = getResources().getConfiguration();
        // In portrait with space set, the title becomes a single space. Otherwise the full title
        // is shown.
        if (space && config.orientation == Configuration.ORIENTATION_PORTRAIT)
            setTitle(" ");
        else
            setTitle(title);
    }

    /**
     * On sync result.
     *
     * @param results the results
     */
    public void onSyncResult(String results) {
    }

    /**
     * Show loading.
     *
     * @param b     the b
     */
    public void setAdLoading(boolean b) {
        adjustLoadingCount(b, true);
    }

    public void adjustLoadingCount(boolean b, boolean updateContent) {
        if (!AdsManager.adsEnabled || adView == null) return;
        // A true argument lowers the count and false raises it, and the count never drops below 0.
        // For example, onPause raises it 0 to 1 and hides the ad; onResume lowers it back to 0 and
        // shows the ad. Nothing is counted when ads are off or no ad view is bound, so isBusy then
        // stays false.
        busyCount += (b) ? -1 : 1;
        if (busyCount < 0) busyCount = 0;
        if (updateContent && adView != null)
            adView.setVisibility((busyCount != 0) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Bind ad view.
     *
     */
    void bindAdView(int viewId) {
        adView = (AdView) findViewById(viewId);
        AdsManager.setup(this, adView);
    }

    protected void watchLayoutChanges(ViewGroup container) {
        // The listener is attached at most once. The flag and contentContainer are set together,
        // and onDestroy relies on that to detach from the same container.
        if (layoutListenerAdded) return;
        layoutRoot = container;
        container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        layoutListenerAdded = true;
    }

    /**
     * On ads toggled.
     *
     * @param show the show
     */
    public void onAdsToggled(boolean show) {
    }

    void markRefreshPending() {
        refreshPending = true;
    }

    /**
     * Setup drawer.
     *
     * @param menuID the menu id
     */
    void setupDrawer(int menuID) {
        setContentView(R.layout.main_drawer);
        setToolbar((Toolbar) findViewById(R.id.toolbar));
        drawerHelper = new DrawerHelper(this, menuID);
        toolbar.setLogo(null);
    }

    /**
     * Register sync receiver.
     */
    void registerSyncReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garrotix.SYNC_STARTED");
        filter.addAction("com.garrotix.SYNC_COMPLETED");
        filter.addAction("com.garrotix.NEW_DATA");
        filter.addAction("com.garrotix.BASAL_CHANGED");
        filter.addAction("com.garrotix.NEW_GLUCOSE_FROM_DEVICE");
        // RECEIVER_NOT_EXPORTED exists only from API 33. It keeps these actions from being
        // delivered by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncReceiver, filter);
        }
        // onPause checks this flag so it never unregisters a receiver that is not registered,
        // which would throw.
        receiverRegistered = true;
    }

    BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) return;
            Bundle extras = intent.getExtras();
            // The action is first mapped to a code. Unknown actions keep -1 and fall through to
            // default with no callback.
            int act = -1;
            switch(action){
                case "com.garrotix.SYNC_STARTED":
                    act = 2;
                    break;
                case "com.garrotix.SYNC_COMPLETED":
                    act = 3;
                    break;
                case "com.garrotix.NEW_DATA":
                    act = 1;
                    break;
                case "com.garrotix.BASAL_CHANGED":
                    act = 4;
                    break;
                case "com.garrotix.NEW_GLUCOSE_FROM_DEVICE":
                    act = 0;
                    break;
            }
            switch(act){
                case 0:
                    // With no extras, the values are id -1, time 0, sgv 0 and an empty direction.
                    // A key missing from a present bundle reads 0 or null. The "t" time value goes
                    // into the parameter declared as type.
                    long idXDrip = (extras != null) ? extras.getLong("entry_id") : -1;
                    long time = (extras != null) ? extras.getLong("t") : 0;
                    float sgv = (extras != null) ? extras.getFloat("g") : 0;
                    String direction = (extras != null) ? extras.getString("note") : "";
                    onGlucoseReceived(idXDrip, time, sgv, direction);
                    break;
                case 1:
                    // The result is null when the broadcast carries no extras.
                    String result = (extras != null) ? extras.getString("syncResult") : null;
                    onSyncResult(result);
                    break;
                case 2:
                    onSyncStarted();
                    break;
                case 3:
                    onSyncFinished();
                    break;
                case 4:
                    onBasalChanged();
                    break;
                default:

                    break;
            }
        }
    };

    /**
     * Unregister sync receiver.
     */
    void unregisterSyncReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(syncReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Gets toolbar.
     *
     * @return the toolbar
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Fit content in middle.
     *
     * @param content the content
     */
    public void fitContentInMiddle(View content) {
        UiHelper.setHorizontalPadding(this, content);
    }

    /**
     * Is drawer enabled boolean.
     *
     * @return the boolean
     */
    public boolean isDrawerEnabled() {
        return false;
    }

    /**
     * Is busy boolean.
     *
     * @return the boolean
     */
    public boolean isBusy() {
        return busyCount > 0;
    }

    /**
     * Uses application context boolean.
     *
     * @return the boolean
     */
    boolean usesApplicationContext() {
        return true;
    }

    private boolean receiverRegistered = false;

    private boolean nfcActive = false;
    public int busyCount = 0;

    NetworkBroadcastReceiver networkReceiver = null;

    public void onConnectivityChanged() {
        updateUserInfo();
    }

    /**
     * Update user info.
     */
    public void updateUserInfo() {

        TextView tv = (TextView) findViewById(R.id.user_info);
        // A view bound earlier wins. The layout's user_info view is then hidden so only one info
        // box shows.
        if (userInfoView == null)
            userInfoView = tv;
        else if (tv != null)
            tv.setVisibility(View.GONE);
        if (userInfoView == null) return;

        userInfoView.setVisibility(View.VISIBLE);
        userInfoView.setTag(R.integer.fontScaleId, "keepfont");

        // The box is shown only for a positive user id. Otherwise it is hidden.
        if ((PreferenceHelper.getCurrentUserId() > 0)) {

            // Show the info box
            userInfoView.setVisibility(View.VISIBLE);

            ApiClient userHelper = new ApiClient(this);

            // A blank configured name falls back to the account name.
            String userName = (PreferenceHelper.getFullName().trim().isEmpty() ?
                    userHelper.accountName : PreferenceHelper.getFullName());

            String status = getString(R.string.connected_label);
            boolean problem = false;
            boolean autoSyncOff = false;
            // Only the first matching state is shown: offline, then not logged in, then auto sync
            // off. Offline and not logged in give white text on red. Auto sync off gives red text.
            // A connected user gets dark green.
            if (!PreferenceHelper.isNetworkConnected(this)) {
                status = getString(R.string.user_info_offline_message);
                problem = true;
            } else if (!ApiClient.loggedIn) {
                status = getString(R.string.not_logged_in_message);
                problem = true;
            } else if (!PreferenceHelper.isAutoSyncEnabled()) {
                status = getString(R.string.auto_sync_status_off_label);
                autoSyncOff = true;
            }
            status = " (" + status + ")";

            String logged_as = getString(R.string.user_profile);
            userInfoView.setText(UiHelper.toSpanned(logged_as + ": <b>" + userName + "</b> " + status));

            userInfoView.setTextColor(ContextCompat.getColor(this, autoSyncOff ? R.color.RED : (problem ? R.color.WHITE : R.color.DARK_GREEN)));
            userInfoView.setBackgroundColor(ContextCompat.getColor(this, autoSyncOff ? R.color.main_menu_separator_color : (problem ? R.color.RED : R.color.main_menu_separator_color)));
        } else
            userInfoView.setVisibility(View.GONE);

    }

    /**
     * Refresh if pending.
     */
    public void refreshIfPending() {
        // Once marked, every later back press requests an interstitial until the news sponsor link
        // clears refreshPending.
        if (refreshPending) {
            AdsManager.showInterstitial(this);
        }
    }

    /**
     * Logout and exit.
     */
    public void logoutAndExit() {
        // sessionClosing is static. Every BaseActivity or ActionHandlerActivity that resumes in
        // the next 2000 ms finishes itself, which unwinds the back stack. Clearing it afterwards
        // lets later launches work.
        sessionClosing = true;
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sessionClosing = false;
            }
        }, 2 * 1000);
        finish();
    }

    /**
     * Register wear listeners.
     */
    public void registerWearListeners() {
        Wearable.getDataClient(this).addListener(this);
        Wearable.getMessageClient(this).addListener(this);
        Wearable.getCapabilityClient(this)
                .addListener(this, Uri.parse("wear://"), CapabilityClient.FILTER_REACHABLE);
        Log.d(getScreenName(), "GoogleApiClient enabled");
    }

    /**
     * Unregister wear listeners.
     */
    void unregisterWearListeners() {
        Wearable.getDataClient(this).removeListener(this);
        Wearable.getMessageClient(this).removeListener(this);
        Wearable.getCapabilityClient(this).removeListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        refreshIfPending();
    }

    protected void onKeyboardHeightChanged(int height){
    }

    protected void onKeyboardHidden(){
    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerHelper != null)
            drawerHelper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets always rotate. Phones stay portrait unless a subclass enables the drawer,
        // because isDrawerEnabled returns false here.
        if (UiHelper.isLargeScreen(this))
            UiHelper.unlockOrientation(this);
        else if (!isDrawerEnabled())
            UiHelper.lockPortrait(this);
        else
            UiHelper.unlockOrientation(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        featueActive = UiHelper.isFeatureActive(getScreenName(), this);
        // Init must run before setFeatureActive and the isAlarmsEnabled check read PreferenceHelper.
        PreferenceHelper.initialize(this, false);
        PreferenceHelper.setFeatureActive(featueActive);

        if (PreferenceHelper.isAlarmsEnabled()) {
            RemindersBroadcastReceiver.scheduleUsageReminder(this);
        }

        if (featueActive) DebugTools.init(this);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onDestroy() {
        AdsManager.destroy(adView);

        super.onDestroy();

        if (layoutListenerAdded) {
            // removeOnGlobalLayoutListener exists only from API 16. The older name is used below
            // that.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                layoutRoot.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                //noinspection deprecation
                layoutRoot.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }


    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a drawer, every menu item is reported as unhandled.
        return drawerHelper != null && drawerHelper.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        AdsManager.pause(adView);
        // This pairs with setAdLoading(true) in onResume. It is skipped while a session is
        // closing.
        if (!sessionClosing) setAdLoading(false);

        unregisterSyncReceiver();

        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            // Nulling the receiver ensures it is unregistered only once. onResume creates a fresh
            // one each time.
            networkReceiver = null;
        }

        if (nfcActive) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
            nfcActive = false;
        }

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerHelper != null)
            drawerHelper.syncState();
        if (showHomeButton && getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void onResumeHook() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning here skips all the setup below, including receiver registration. onPause copes
        // with that through its flags and null checks.
        if (sessionClosing) {
            finish();
            return;
        }

        featueActive = UiHelper.isFeatureActive(getScreenName(), this);
        PreferenceHelper.initialize(this, false);
        UiHelper.applySettings(this);

        if (drawerHelper != null) {
            drawerHelper.onResume();
            drawerHelper.refresh();
        }

        onResumeHook();

        updateUserInfo();
        AdsManager.resume(adView);
        setAdLoading(true);

        networkReceiver = new NetworkBroadcastReceiver();
        networkReceiver.connectivityListener = this;
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (usesApplicationContext()) {
            // The service is started only on API 18 and above. Activities that override
            // usesApplicationContext to return false stop it instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ServiceHelper.start(getApplicationContext());
            }
        } else {
            ServiceHelper.stop();
        }

        if (PreferenceHelper.isLibreNfcAvailable()) {
            NFCConnectionActivity.enableNfcForeground(this);
            nfcActive = true;
        }

        registerSyncReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        ActivityTracker.activityStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.activityStopped(this);
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            int mNavigationBarHeight = 0;
            int mStatusBarHeight = 0;

            // getIdentifier returns 0 when the dimension is absent, so that height stays 0.
            int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0)
                mNavigationBarHeight = getResources().getDimensionPixelSize(id);

            id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0)
                mStatusBarHeight = getResources().getDimensionPixelSize(id);

            final Rect r = new Rect();
            final View view = getWindow().getDecorView();
            view.getWindowVisibleDisplayFrame(r);

            //Then calculate the keyboard (or some other thing that takes up the screen)
            final View rootView = layoutRoot.getRootView();
            // The keyboard height is the root height minus the bars and the visible frame. With
            // root 2000, status bar 60, navigation bar 120 and a visible frame of 1820, the result
            // is 0 and counts as hidden. A visible frame of 1100 gives a keyboard height of 720.
            int keyboardHeight = rootView.getHeight() - (mStatusBarHeight + mNavigationBarHeight + r.height());

            if (keyboardHeight <= 0 )
                BaseActivity.this.onKeyboardHidden();
            else
                BaseActivity.this.onKeyboardHeightChanged(keyboardHeight);

        }
    };

    boolean layoutListenerAdded = false;

    /**
     * Set while a screen should skip its resume work (read by the dashboard).
     */
    public static boolean skipResume = false;

    /**
     * Set when the calculator was opened to hand its result back to the caller.
     */
    public static boolean returnsResult = false;

    /**
     * Shows the floating action button of the drawer menu.
     */
    public static boolean fabEnabled = false;

    /**
     * An outside action waits to be launched with pendingAction and pendingSession.
     */
    public static boolean actionPending = false;

    public static String pendingAction = null;

    public static String pendingSession = null;

    /**
     * The bottom view that is hidden while the soft keyboard is open.
     */
    public View footerView;

    /**
     * The layout set by setContentLayout.
     */
    public View contentView;

    /**
     * Marks a top-level screen of the menu.
     */
    public boolean mainScreen = false;

    /**
     * Shows the toolbar's up button; read in onPostCreate.
     */
    public boolean showHomeButton = false;

    /**
     * Sets the screen's layout, takes its toolbar when it has one and reports the view through
     * onContentViewReady.
     *
     * @param layoutId the layout id
     */
    public void setContentLayout(int layoutId) {
        setContentView(layoutId);
        contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        if (bar != null) setToolbar(bar);
        onContentViewReady(contentView);
    }

    /**
     * Sets the container whose layout changes report the soft keyboard; call before onResume.
     *
     * @param viewId the view id
     */
    public void setRootLayout(int viewId) {
        watchLayoutChanges((ViewGroup) findViewById(viewId));
    }

    /**
     * Marks the drawer menu item of this screen.
     *
     * @param itemId the menu item id
     */
    public void selectMenuItem(int itemId) {
        if (drawerHelper != null) drawerHelper.selectItem(itemId);
    }

    /**
     * Returns to the outside app that opened this screen: its callback action is started with the
     * session, the pending state is cleared and this screen finishes.
     */
    public void navigateBack() {
        Intent intent = new Intent(pendingAction);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Session", pendingSession);
        startActivity(intent);
        onActionLaunched();
        actionPending = false;
        pendingAction = null;
        pendingSession = null;
        finish();
    }

    /**
     * Called after an outside action was launched.
     */
    public void onActionLaunched() {
    }

    /**
     * Called when the drawer menu views are bound.
     */
    public void finishSetup() {
    }

    /**
     * Whether the permissions a Bluetooth scan needs on this API level are granted: fine location
     * with BLUETOOTH_CONNECT and BLUETOOTH_SCAN from API 31, fine location from API 29, coarse
     * location before.
     *
     * @return the boolean
     */
    public boolean hasBluetoothPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        else
            permissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION"};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
