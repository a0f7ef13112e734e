/*
 * Subscription details screen. onCreate looks up the plan, price, message, error and progress
 * views, wires the update, logout and help listeners, and creates a SubscriptionManager, whose
 * connection onDestroy ends. Each onResume clears the texts, shows the progress bar and then calls
 * loadSubscription unless skipNextLoad is set. loadSubscription either shows an offline error at
 * once or starts an asynchronous load whose result goes to a CallbackDispatcher. showSubscription
 * fills the plan group, price and status text from a ServerSubscription and records in paidPlan
 * whether the plan is paid.
 */
package com.garrotix.activities;

import androidx.core.content.ContextCompat;

import app.callback.CallbackDispatcher;
import app.listeners.ActionRunnable;
import app.listeners.SubscriptionClickListener;
import app.ui2.AdsManager;
import app.ui2.AnalyticsUtils;
import app.ui2.SubscriptionManager;
import app.ui2.UiHelper;
import app.insulin.PreferenceHelper;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.garrotix.MainApplication;
import com.garrotix.R;
import com.garrotix.comm.dto.ServerSubscription;
import com.garrotix.fragments.SubscriptionPlanView;

import com.garrotix.activities.BaseActivity;


public class SubscriptionsActivity extends BaseActivity {

    /**
     * showSubscription sets this true for a non-free plan outside the TRIAL group and false for
     * TRIAL; free plans and null leave it unchanged.
     */
    public boolean paidPlan = false;
    public String pendingPlanId = null;
    /**
     * A one-shot flag: when set, onResume skips a single load and clears the flag.
     */
    public boolean skipNextLoad = false;

    public TextView priceText;
    public TextView descriptionText;
    public TextView messageText;
    public TextView planGroupText;
    public TextView footerText;
    public ContentLoadingProgressBar progressBar;
    public LinearLayout contentLayout;
    public LinearLayout errorLayout;
    public SubscriptionManager subscriptionManager;
    public SubscriptionPlanView planFree;
    public SubscriptionPlanView planStandard;
    public SubscriptionPlanView planPremium;
    public SubscriptionPlanView planTrial;
    public View noConnectionView;
    public View bottomView;
    public TextView helpText;
    public ViewGroup container;

    /**
     * Built at construction, so it exists before onCreate runs; code 3 selects its action, next to
     * codes 0 to 2 used for update, logout and help.
     */
    public final SubscriptionClickListener retryListener = new SubscriptionClickListener(this, 3);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Follow the dark mode preference (2 = night, 1 = day)
        getDelegate().setLocalNightMode(PreferenceHelper.isDarkModeEnabled() ? 2 : 1);

        // Runs before setContentView, so the layout is inflated after the language has been
        // applied.
        UiHelper.applyLanguage(this, "SubscriptionsActivity");
        PreferenceHelper.initialize(this, true);

        setContentView(R.layout.activity_subscriptions);

        // Android 15+ draws edge-to-edge: set the system bar appearance and offset the side sheet by the insets
        View rootLayout = this.findViewById(android.R.id.content);
        // Requires both a device on API 35 or later and an app that targets 35 or later.
        if ( rootLayout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM ) {
            Window window = getWindow();
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat barsController = WindowCompat.getInsetsController(window, decorView);
            barsController.setAppearanceLightStatusBars(false);

            View sideSheet = this.findViewById(R.id.side_sheet);

            // 96 dp converted to pixels, with the cast dropping any fraction: density 2.0 gives
            // 192 px and density 1.5 gives 144 px.
            int itemHeight = (int) (96 * this.getResources().getDisplayMetrics().density);
            // The listener is given the side sheet's id and that height, but it is attached to the
            // content root rather than to the side sheet.
            app.ui2.WindowInsetsPaddingListener sideSheetListener = new app.ui2.WindowInsetsPaddingListener(sideSheet.getId(), itemHeight);
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, sideSheetListener);
        }

        this.setTitle(this.getResources().getString(R.string.tvPlan_Detail_Title));

        container = (ViewGroup) this.findViewById(R.id.container_pager_host);
        ScrollView contentScrollView = findViewById(R.id.content_scroll_view);

        bottomView = findViewById(R.id.bottom_pager_margin);
        UiHelper.setHorizontalPadding(this, bottomView);

        contentLayout = (LinearLayout) findViewById(R.id.content_pager);

        errorLayout = (LinearLayout) findViewById(R.id.layout_invalid_subscription);

        planGroupText = findViewById(R.id.tvPlan_Group);
        priceText = findViewById(R.id.txt_Price);
        descriptionText = findViewById(R.id.txt_Description);

        TextView btnUpdateTv = findViewById(R.id.btn_Update);
        // Codes 0, 1 and 2 select the update, logout and help actions of the shared listener
        // class.
        btnUpdateTv.setOnClickListener(new SubscriptionClickListener(this, 0));
        TextView btnLogoutTv = findViewById(R.id.btn_Logout);
        btnLogoutTv.setOnClickListener(new SubscriptionClickListener(this, 1));
        helpText = findViewById(R.id.tvPlan_help);
        helpText.setOnClickListener(new SubscriptionClickListener(this, 2));

        planFree = findViewById(R.id.btn_FreePlan);
        planStandard = findViewById(R.id.btn_StandardPlan);
        planPremium = findViewById(R.id.btn_PremiumPlan);
        planTrial = findViewById(R.id.btn_TrialPlan);

        messageText = findViewById(R.id.tvSubscriptionMessage);

        noConnectionView = findViewById(R.id.layout_no_connection);

        footerText = findViewById(R.id.txtFooter);

        progressBar = findViewById(R.id.loading_indicator);
        Drawable mDrawable = progressBar.getIndeterminateDrawable();
        // Tints the spinner; SRC_IN keeps the drawable's shape and replaces its colour.
        mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.progressbar_2), PorterDuff.Mode.SRC_IN);

        // Created once per activity instance and released in onDestroy; loadSubscription reads its
        // cached subscription when showing errors.
        subscriptionManager = new SubscriptionManager(this, false, new ActionRunnable(this, 17));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // onCreate always creates the manager, so it is set here.
        subscriptionManager.endConnection();
    }

    /**
     * Runs from onResume after the progress state has been set. Offline, it switches to the error
     * layout with the manager's cached subscription; otherwise it starts the load with callback
     * code 27.
     */
    public final void loadSubscription() {

        if (!PreferenceHelper.isNetworkConnected(this)) {
            progressBar.setVisibility(View.INVISIBLE);

            errorLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
            noConnectionView.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            helpText.setVisibility(View.GONE);

            // The cached subscription may be null, in which case showSubscription leaves the texts
            // that onResume cleared.
            showSubscription(subscriptionManager.subscription);
            messageText.setText(getString(R.string.err_network_not_connected));
            return;
        }

        try {
            // Any exception from starting the load is caught, logged and shown in the error
            // layout in place of the progress indicator set in onResume.
            subscriptionManager.loadAsync(new CallbackDispatcher(this, 27));

        } catch (Exception ex) {
            // The full stack trace is logged under the activity's tag before the error is shown.
            String stracktraceString = Log.getStackTraceString(ex);
            Log.e("SubscriptionsActivity", stracktraceString);

            progressBar.setVisibility(View.INVISIBLE);
            errorLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
            messageText.setVisibility(View.VISIBLE);
            showSubscription(subscriptionManager.subscription);
            // Shows the exception's localized message as the error text.
            messageText.setText(ex.getLocalizedMessage());
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        AnalyticsUtils.handleDialog(this);
        MainApplication.activityTracker.activityStarted();
    }

    @Override
    public final void onStop() {
        super.onStop();

        AnalyticsUtils.handleFragment(this);
        // Paired with activityStarted in onStart.
        MainApplication.activityTracker.activityPaused();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The return value is ignored; only the call's effect is wanted.
        PreferenceHelper.hasPendingUpload(this);

        // Clears values from an earlier resume so they don't show while the new load runs.
        priceText.setText("");
        descriptionText.setText("");
        planGroupText.setText("");
        messageText.setText("");

        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.INVISIBLE);
        messageText.setVisibility(View.INVISIBLE);

        // When the flag is set, exactly one load is skipped and the flag is reset, so the next
        // resume loads again.
        if (!skipNextLoad) {
            loadSubscription();
        } else {
            skipNextLoad = false;
        }
    }

    public final void showSubscription(ServerSubscription serverSubscription) {

        String price = "";

        // A null subscription matches neither branch and changes nothing. A non-free plan shows
        // the trial label for the TRIAL group and the paid label for any other group.
        if ( serverSubscription != null && !serverSubscription.plan.type.equals("free") ) {
            if ( serverSubscription.plan.getPlanGroup().equals("TRIAL") ) {
                paidPlan = false;
                planGroupText.setText(getString(R.string.tvPlan_Group, getString(R.string.Plan_Group_Trial)));
            } else {
                paidPlan = true;
                planGroupText.setText(getString(R.string.tvPlan_Group, getString(R.string.Plan_Group_Paid)));
            }

            // Premium-free plans keep the empty price, while other plans show the subscription's
            // price string.
            if ( !serverSubscription.plan.isPremiumFree() ) {
                price = serverSubscription.subscription.price;
            }

            priceText.setText(price);
            descriptionText.setText(UiHelper.toSpanned(SubscriptionManager.getStatusText(this, serverSubscription)));

        } else if ( serverSubscription != null && serverSubscription.plan.type.equals("free") ) {
            priceText.setText(price);
            descriptionText.setText(UiHelper.toSpanned(SubscriptionManager.getStatusText(this, serverSubscription)));

            // The free group label is set only when AdsManager.ready is true; otherwise the group
            // text stays as cleared.
            if ( AdsManager.ready ) {
                planGroupText.setText(getString(R.string.tvPlan_Group, getString(R.string.Plan_Group_Free)));
            }
        }
    }
}
