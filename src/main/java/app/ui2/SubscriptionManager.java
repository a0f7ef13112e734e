/*
 * Links subscription state to Google Play Billing. It loads the last server subscription saved in
 * "subscription.prefs" and connects a BillingClient that reports purchases back to this object. It
 * fetches plans and the active subscription from the server, queries matching SKU details,
 * launches purchase or replacement flows, acknowledges new purchases and sends pending ones to the
 * server. launchBillingFlow looks up plansById and skuDetailsById and first waits for the
 * connection, so the plans must be loaded before it. Static helpers build status text and HTML,
 * persist the subscription, and route the user to the subscriptions screen or a login dialog.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.Gson;
import com.garrotix.activities.SubscriptionsActivity;
import com.garrotix.comm.CredentialsManager;
import com.garrotix.comm.dto.ServerSubscription;
import com.garrotix.comm.dto.Subscription;
import com.garrotix.comm.dto.SubscriptionPlan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import api.DiarySync;
import app.compat.ActionRunnable2;
import app.prefs.PrefsHelper;
import app.input.ContentCommitCallback;
import app.insulin.PreferenceHelper;
import app.listeners.ActionRunnable;
import app.prefs.TaggedHolder;

/**
 * Manages subscriptions.
 */
public final class SubscriptionManager implements PurchasesUpdatedListener {
    /**
     * Static flag shared by all instances; while it is true, syncSubscription returns at once.
     */
    public static volatile boolean updating = false;
    // Purchase listener
    public ActionRunnable completion;
    public final Context context;
    // Current subscription
    public ServerSubscription subscription;
    public DiarySync serverBridge;
    // Subscriptions
    public ArrayList plans;
    public HashMap plansById;
    public HashMap skuDetailsById;
    public HashMap pendingSkus;
    public HashMap offerMap;
    /**
     * Set by waitForConnection after 30 s without a ready client. Once it is true, later waits
     * stop at their first check and launchBillingFlow refuses to start.
     */
    public volatile boolean timedOut = false;
    /**
     * Must become true, together with billingClient.isReady(), before waitForConnection stops
     * waiting.
     */
    public volatile boolean ready = false;
    /**
     * Existing purchase, if any. When set, refreshPlans also queries its SKU, launchBillingFlow
     * replaces it instead of starting a new purchase, and syncSubscription sends it to the server.
     */
    public PurchaseInfo pendingPurchase;
    public String externalCode;
    public BillingClient billingClient;
    /**
     * True when a completion callback was given; onPurchasesUpdated ignores every update
     * otherwise.
     */
    public boolean hasCallback = false;
    public SubscriptionManager(Context c) {
        this(c, false, null);
    }

    /**
     * With skipInit true, the instance only loads the saved subscription. serverBridge and
     * billingClient stay null, so the billing and server methods cannot be used on it.
     */
    public SubscriptionManager(Context c, boolean skipInit, ActionRunnable completion) {
        this.completion = completion;
        this.hasCallback = completion != null;
        this.context = c;
        // Load saved subscription from local prefs
        final SharedPreferences prefs = c.getSharedPreferences("subscription.prefs", Context.MODE_PRIVATE);
        final String serInfo = prefs.getString("subscription", null);
        // With no saved value the string is null and Gson returns null, so subscription starts out
        // null.
        this.subscription = new Gson().fromJson(serInfo, ServerSubscription.class);
        // Skip billing setup when requested
        if (skipInit)
            return;
        this.serverBridge = new DiarySync(c);
        // Init billing client
        Context applicationContext = c.getApplicationContext();
        // Pending purchases of one-time products must be enabled, or build() throws
        // IllegalArgumentException; this manager is the purchases-updated listener.
        this.billingClient = BillingClient.newBuilder(applicationContext)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // The connection completes asynchronously and BillingStateListener receives the result
        // later, which is why launchBillingFlow calls waitForConnection first.
        this.billingClient.startConnection(new BillingStateListener(this));
    }

    /**
     * Plain-text status for the subscriptions screen. Premium-free plans get one string for the
     * TRIAL group and another chosen by isContributor. The free type gets its own string, and
     * other plans get a string built from the expiration date in the user's date format.
     */
    public static String getStatusText(SubscriptionsActivity activity, ServerSubscription subscription) {
        SimpleDateFormat formatter = new SimpleDateFormat(PreferenceHelper.getDateFormat());
        String statusText = null;
        if (subscription.plan.isPremiumFree()) {
            String planGroup = subscription.plan.getPlanGroup();
            if (planGroup.equals("TRIAL")) {
                statusText = activity.getString(2131887979);
            } else {
                int resId = subscription.plan.isContributor()
                        ? 2131887974
                        : 2131887987;
                statusText = activity.getString(resId);
            }
        } else if (subscription.plan.type.equalsIgnoreCase("free")) {
            statusText = activity.getString(2131887978);
        } else {
            Subscription current = subscription.subscription;
            if ("ACTIVE".equalsIgnoreCase("CANCELED")) {
                statusText = activity.getString(2131887976, formatter.format(new Date(subscription.subscription.expiration_time)))
                        + "<br/><strong>"
                        + activity.getString(2131886512)
                        + "</strong>";
            } else {
                Subscription latest = subscription.subscription;
                statusText = "ACTIVE".equalsIgnoreCase("ACTIVE")
                        ? activity.getString(2131887984, formatter.format(new Date(subscription.subscription.expiration_time)))
                        : activity.getString(2131887980);
            }
        }
        return statusText;
    }

    /**
     * Builds a bold, colored HTML label in two steps: the subscription and the ad state pick a
     * status code, checked in order, then the switch picks a color and string for that code.
     * Example: a null subscription with ads consented and ready gives 4, while the same
     * subscription without ads stays at 0 and keeps the default label. A free plan gives 1 only
     * while the ads are not both consented and ready.
     */
    public static String getStatusHtml(Context context, ServerSubscription subscription, boolean addPrefix) {
        int status = 0; // Unknown
        String statusString;
        if (subscription != null && subscription.plan.type.equals("free") && !(AdsManager.consentGranted && AdsManager.ready)) {
            status = 1; // Basic
        } else if (subscription != null && subscription.plan.isPremiumFree() && subscription.plan.isContributor()) {
            status = 3; // Contributor
        } else if (subscription != null && subscription.plan.isPremiumFree()) {
            String planGroup = subscription.plan.getPlanGroup();
            if (planGroup.equals("TRIAL")) {
                status = 6; // Trial
            } else {
                status = 5; // Premium
            }
        } else if (subscription != null && subscription.plan.type.equals("paid")) {
            status = 2; // Premium
        } else if (AdsManager.consentGranted && AdsManager.ready) {
            status = 4; // Basic with ads
        }

        // Default label for status 0; every other code replaces it in the switch.
        statusString = "<b><font color=\"" +
                UiHelper.getHexColor(context, 2131099655) +
                "\">" + context.getString(2131887441) + "</font></b>";
        switch (status) {
            case 1: // Basic
                statusString = "<b><font color=\"" +
                        UiHelper.getHexColor(context, 2131099779) +
                        "\">" + context.getString(2131887977) + "</font></b>";
                break;
            case 2: // Premium
            case 5: // Premium
                statusString = "<b><font color=\"" +
                        UiHelper.getHexColor(context, 2131100555) +
                        "\">" + context.getString(2131887987) + "</font></b>";
                break;
            case 3: // Contributor
                statusString = "<b><font color=\"" +
                        UiHelper.getHexColor(context, 2131100555) +
                        "\">" + context.getString(2131887973) + "</font></b>";
                break;
            case 4: // Basic + Ads
                statusString = "<b><font color=\"" +
                        UiHelper.getHexColor(context, 2131099779) +
                        "\">" + context.getString(2131886908) + "</font></b>";
                break;
            case 6: // Trial
                statusString = "<b><font color=\"" +
                        UiHelper.getHexColor(context, 2131099779) +
                        "\">" + context.getString(2131887979) + "</font></b>";
                break;
        }
        // With addPrefix set, the label becomes the argument of a format string resource.
        if (addPrefix) {
            statusString = context.getString(2131886124, statusString);
        }
        return statusString;
    }

    /**
     * The stored JSON is read back by the constructor from the same "subscription.prefs" file and
     * "subscription" key.
     */
    public static void saveSubscription(Context context, ServerSubscription subscription) {
        String json = new Gson().toJson(subscription);
        TaggedHolder editor = PrefsHelper.edit(context, "subscription.prefs");
        if (json != null) {
            editor.putStringIfEnabled("subscription", json, true);
        } else {
            editor.removePref("subscription");
        }
        editor.commitEdits();
    }

    /**
     * Three outcomes. A logged-in main account (user id above 0, no parent user) opens
     * SubscriptionsActivity. An account with a parent user gets an informational dialog. Everyone
     * else sees a login prompt with the given title and message.
     */
    public static void openSubscriptions(Context context, String title, String message) {
        // The instance is discarded; only what its constructor does matters before
        // ApiClient.loggedIn is read.
        new ApiClient(context);
        if (PreferenceHelper.getCurrentUserId() > 0 &&
                CredentialsManager.getCurrentParentUserId(PreferenceHelper.appContext) == 0 &&
                ApiClient.loggedIn) {
            context.startActivity(new Intent(context, SubscriptionsActivity.class));
        } else if (CredentialsManager.getCurrentParentUserId(PreferenceHelper.appContext) > 0) {
            UiHelper.showTitledDialog(context, context.getString(2131887442),
                    context.getString(2131888011));
        } else {
            UiHelper.showAlertDialog(context,
                    new LoginDialogListener(context, 0), title, message,
                    context.getString(2131887182), context.getString(2131886404), false);
        }
    }

    /**
     * After this call the client is no longer ready, so waitForConnection on this instance would
     * wait until its timeout.
     */
    public final void endConnection() {
        this.billingClient.endConnection();
    }

    /**
     * Asks Play Billing for the subscriptions the user owns; the answer arrives later on a
     * ContentCommitCallback that holds this manager.
     */
    public final void queryPurchases() {
        ContentCommitCallback callback = new ContentCommitCallback(this);
        // The billing library answers a disconnected client, and a query that times out, with a
        // failure result and an empty list.
        this.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), callback);
    }

    /**
     * Starts a new thread and returns at once; synchronized covers only starting the thread, not
     * the work the thread does.
     */
    public final synchronized void loadAsync(PurchaseListener listener) {
        new Thread(new ActionRunnable2(this, 21, listener, false)).start();
    }

    /**
     * A null purchase, as passed on the cancel path from onPurchasesUpdated, only runs the
     * completion callback. A purchase not yet acknowledged is acknowledged asynchronously, and
     * PurchaseResultHandler receives the SKU, the purchase, the user id with a "#" prefix and the
     * attempt count. An already acknowledged purchase is left alone. Only the first product of the
     * purchase is used as its SKU.
     */
    public final void handlePurchase(Purchase p, int attempt) {
        String sku = null;
        if (p == null) {
            sku = null;
        } else {
            sku = p.getProducts().get(0);
        }
        SubscriptionPlan plan = null;
        if (sku != null) {
            plan = (SubscriptionPlan) this.plansById.get(sku);
        }
        if (p != null) {
            if (!p.isAcknowledged()) {
                // serverBridge is null on instances built with skipInit, so this path needs the
                // full constructor.
                final String userId = "#" + this.serverBridge.api.userId;
                String token = p.getPurchaseToken();
                // build() throws IllegalArgumentException when the token is null.
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
                BillingClient bc = this.billingClient;
                PurchaseResultHandler handler = new PurchaseResultHandler(this, sku, p, userId, attempt);
                bc.acknowledgePurchase(params, handler);
            }
        } else {
            final ActionRunnable listener = this.completion;
            if (listener != null) {
                listener.run();
            }
        }
    }

    /**
     * Refreshes the plans and blocks while doing so, so it belongs off the main thread. It returns
     * early when billing is not ready or the user is not logged in. Otherwise it fetches the plans
     * and the active subscription, keeps only displayed plans keyed by google_external_id, and
     * waits on the latch until SkuDetailsListener answers the SKU query. Any failure goes to
     * ApiClient.handleError.
     */
    public final synchronized void refreshPlans() {
        try {
            DiarySync bridge = new DiarySync(this.context);
            SharedPreferences prefs = PreferenceHelper.prefs;
            final BillingClient billingClient = this.billingClient;
            if (!billingClient.isReady()) {
                return;
            }
            if (!ApiClient.loggedIn) {
                return;
            }
            List<SubscriptionPlan> fetchedPlans = this.fetchActiveSubscription(bridge);
            HashMap newPlansById = new HashMap();
            ArrayList fetchedPlanList = new ArrayList();
            for (SubscriptionPlan plan : fetchedPlans) {
                if (!plan.display) {
                    continue;
                }
                // Duplicate google_external_id values keep the last plan in the map, while the
                // list keeps both.
                newPlansById.put(plan.google_external_id, plan);
                fetchedPlanList.add(plan);
            }
            HashMap newOfferMap = new HashMap();
            ArrayList skuIds = new ArrayList();
            PurchaseInfo pendingPurchase = this.pendingPurchase;
            if (pendingPurchase != null) {
                // The pending purchase's SKU is queried first, so it is included even if no
                // displayed plan has that id.
                skuIds.add(pendingPurchase.sku);
            }
            // Add all plans
            for (SubscriptionPlan plan : (ArrayList<SubscriptionPlan>) fetchedPlanList) {
                skuIds.add(plan.google_external_id);
                String originalExternalId = plan.original_external_id;
                if (originalExternalId != null) {
                    skuIds.add(originalExternalId);
                    // Each original id is marked with "-" in the offer map, which goes to
                    // SkuDetailsListener together with the plan map and list.
                    newOfferMap.put(plan.original_external_id, "-");
                }
            }
            skuIds = new ArrayList(skuIds);

            final CountDownLatch latch = new CountDownLatch(1);
            BillingClient client = this.billingClient;
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(skuIds).build();
            client.querySkuDetailsAsync(params, new SkuDetailsListener(this, newPlansById, newOfferMap, fetchedPlanList, latch));
            // Wait
            latch.await();
        } catch (Exception e) {
            ApiClient.handleError(e, this.context);
        }
    }

    /**
     * True while premium features stay locked: unless the saved subscription is active and not of
     * the free type.
     */
    public final boolean hasPendingUpload() {
        if (this.subscription == null || this.subscription.subscription == null) {
            return true;
        }
        Subscription current = this.subscription.subscription;
        // Example: an active status with the free plan type returns true, and an active status
        // with any other type returns false.
        return !Subscription.STATUS_ACTIVE.equals(current.status) || SubscriptionPlan.TYPE_FREE.equals(current.plan_type);
    }

    /**
     * True only when a subscription is loaded and it carries a trial plan offered by the server.
     */
    public final boolean hasTrialPlan() {
        return this.subscription != null && this.subscription.availableTrialPlan != null;
    }

    public final boolean isPremium() {
        if (this.subscription != null) {
            Subscription current = this.subscription.subscription;
            if (!"paid".equals("free")) {
                Subscription latest = this.subscription.subscription;
                "paid".equals("no_ads");
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether pendingPurchase belongs to the signed-in user: by numeric user id when
     * position is set, otherwise by account name. pendingPurchase and serverBridge must both be
     * non-null.
     */
    public final boolean isCurrentPurchase() {
        PurchaseInfo purchase = this.pendingPurchase;
        Integer purchaseUserId = purchase.position;
        if (purchaseUserId != null) {
            return purchaseUserId.intValue() == this.serverBridge.api.userId;
        }
        return purchase.accountId.equals(this.serverBridge.api.accountName);
    }

    /**
     * Billing library callback. Only managers built with a completion callback react, and only to
     * a non-empty list. Response 0 (OK) handles the first purchase and response 1 (user canceled)
     * takes the cancel path. Other codes and any further purchases in the list are ignored.
     */
    public final void onPurchasesUpdated(BillingResult bR, List purchases) {
        final SubscriptionManager pResult = this;
        if (pResult.hasCallback && purchases != null) {
            int sResponseCode = 0;
            if (purchases.size() != 0) {
                Purchase purchase = (Purchase) purchases.get(0);
                String token = purchase.getPurchaseToken();
                sResponseCode = bR.getResponseCode();
                if (sResponseCode == 0 && purchases.size() > 0) {
                    pResult.handlePurchase(purchase, 0);
                } else if (bR.getResponseCode() == 1) {
                    // user cancelled
                    pResult.handlePurchase(null, 0);
                }
            }
        }
    }

    /**
     * Makes three server calls in order. It first gets the plans, with the user's external code
     * returned through the holder and saved in prefs. It then gets the active subscription and,
     * when a completion callback exists, the Google status, which replaces the inner subscription.
     * The result is saved before the plans are returned. Failures are not caught here and reach
     * the caller.
     */
    public final List fetchActiveSubscription(DiarySync bridge) throws JSONException {
        TaggedHolder holder = new TaggedHolder();
        List<SubscriptionPlan> plans = bridge.api.getSubscriptionPlans(holder);
        this.externalCode = (String) holder.value;
        // Save external code
        TaggedHolder editor = PrefsHelper.edit(context);
        editor.putStringIfEnabled("PREF_USER_EXTERNAL_CODE", this.externalCode, true);
        editor.commitEdits();
        // Fetch current subscription
        ApiClient api = bridge.api;
        JSONObject activeJson = api.getJson("/user/subscription/get_active_subscription");
        String activeText = activeJson.toString();
        activeJson.toString();
        // Overwrites the in-memory subscription, so later checks such as hasPendingUpload see the
        // server's answer.
        this.subscription = api.gson.fromJson(activeText, ServerSubscription.class);
        // Fetch the Google subscription status when a callback is set
        if (completion != null) {
            JSONObject googleJson = api.getJson("/user/subscription/get_google_active_subscription_status");
            String googleText = googleJson.toString();
            googleJson.toString();
            Subscription googleSubscription;
            googleSubscription = api.gson.fromJson(googleText, Subscription.class);
            this.subscription.subscription = googleSubscription;
        }
        SubscriptionManager.saveSubscription(context, this.subscription);
        return plans;
    }

    /**
     * Waits up to 30 s for the billing connection, then opens the purchase screen. context must be
     * an Activity, and skuDetailsById must already hold details for pid. Without a pending
     * purchase the flow is a new purchase; otherwise it replaces that purchase. The outcome
     * arrives through onPurchasesUpdated.
     */
    public final void launchBillingFlow(final String pid) throws Exception {
        BillingResult result;
        this.waitForConnection();
        if (this.timedOut) {
            throw new Exception("Cannot bind to payment service!");
        }
        SubscriptionPlan plan = (SubscriptionPlan) this.plansById.get(pid);
        final String userId = "#" + this.serverBridge.api.userId;
        if (this.pendingPurchase == null) {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            SkuDetails details = (SkuDetails) this.skuDetailsById.get(pid);
            builder.setSkuDetails(details);
            builder.setObfuscatedAccountId(userId);
            BillingFlowParams flowParams = builder.build();
            result = this.billingClient.launchBillingFlow((Activity) this.context, flowParams);
        } else {
            // With a pending purchase the flow replaces it, using replacement mode 1 (with time
            // proration). The old purchase token must be non-empty, or build() throws.
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            SkuDetails details = (SkuDetails) this.skuDetailsById.get(pid);
            builder.setSkuDetails(details);

            String oldToken = this.pendingPurchase.purchaseToken;
            // Set subscription data
            BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldToken)
                    .setSubscriptionReplacementMode(1)
                    .build();
            builder.setSubscriptionUpdateParams(updateParams);
            builder.setObfuscatedAccountId(userId);
            BillingFlowParams flowParams = builder.build();
            result = this.billingClient.launchBillingFlow((Activity) this.context, flowParams);
        }
        int responseCode = result.getResponseCode();
    }

    /**
     * Sends a pending purchase to the server. It skips when another sync is running, when the
     * purchase belongs to another user, when the saved subscription already points to that SKU or
     * token, or when the current plan is premium-free. On success the new subscription is saved
     * and a sync starts; on failure the saved subscription is cleared. The finally block resets
     * updating on every path, early returns included.
     */
    public final void syncSubscription() {
        if (updating) return;
        updating = true;
        try {
            DiarySync bridge = new DiarySync(context);
            if (pendingPurchase != null && isCurrentPurchase()) {
                // Check if current subscription is the same that pending purchase
                if (subscription != null &&
                        subscription.subscription.external_info.equals(pendingPurchase.sku)) {
                    return;
                }
                // Skip free premium plans
                if ((subscription == null || !subscription.plan.isPremiumFree()) && isCurrentPurchase()) {
                    // Check if current purchase is already subscribed
                    boolean alreadySubscribed = pendingPurchase != null
                            && subscription != null
                            && pendingPurchase.purchaseToken.equals(subscription.subscription.external_info);
                    if (!alreadySubscribed) {
                        try {
                            // Perform subscription
                            subscription = bridge.api.subscribeAndroid(
                                    pendingPurchase.sku, pendingPurchase.purchaseToken, pendingPurchase.purchase.getOrderId()
                            );
                            // Save subscription
                            saveSubscription(context, subscription);
                            // Trigger sync
                            bridge.sync(null, true, false, false, false, false, false);
                        } catch (Exception e) {
                            // Clear
                            saveSubscription(context, null);
                            // Trace
                            Log.getStackTraceString(e);
                        }
                    }
                }
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Polls every 100 ms until the client is ready and ready is true. Once more than 0x7530 ms
     * (30000 ms, about 300 polls) have passed, it sets timedOut and stops. An interrupt is only
     * printed and polling goes on. The method returns normally in both cases, so callers check
     * timedOut.
     */
    public final void waitForConnection() {
        SharedPreferences prefs = PreferenceHelper.prefs;
        final long start = System.currentTimeMillis();
        BillingClient bClient;
        while (!(bClient = this.billingClient).isReady() || !ready) {
            if (this.timedOut) {
                return;
            }
            try {
                Thread.sleep(100L);
                long curMillis = System.currentTimeMillis();
                if ((curMillis - start) > 0x7530L) {
                    this.timedOut = true;
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
