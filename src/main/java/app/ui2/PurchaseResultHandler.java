/*
 * Handles the acknowledgement result for one purchase. Success records the purchase and runs the
 * owner's completion on a new thread, and known final failures run the completion at once. Other
 * failures retry through the owner with a rising attempt count.
 */
package app.ui2;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import app.compat.ActionRunnable2;
import app.listeners.ActionRunnable;

public final class PurchaseResultHandler implements AcknowledgePurchaseResponseListener {
    public final SubscriptionManager owner;
    public final String productId;
    public final Purchase purchase;
    public final String extra;
    public final int attempt;

    public PurchaseResultHandler(SubscriptionManager owner, String productId, Purchase purchase, String extra, int attempt) {

        this.owner = owner;
        this.productId = productId;
        this.purchase = purchase;
        this.extra = extra;
        this.attempt = attempt;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult result) {
        int responseCode = result.getResponseCode();
        if (responseCode == 0) {
            AnalyticsUtils.logEvent(owner.context, "Subscription", "Subscribed", productId, 1L);

            // The offer map must hold an entry for productId, since the looked-up info is parsed
            // straight away.
            owner.pendingPurchase = (PurchaseInfo) owner.offerMap.get(productId);
            PurchaseInfo info = owner.pendingPurchase;
            info.parse(purchase, extra);

            AdsManager.adsEnabled = false;

            // The completion is cleared on the owner before being handed to the new thread, so it
            // is passed on only once.
            final ActionRunnable completion = owner.completion;
            owner.completion = null;
            new Thread(new ActionRunnable2(owner, 22, completion, false)).start();
            return;
        }

        // Billing codes for user cancel (1), developer error (5), unsupported feature (-2), item
        // already owned (7) and item not owned (8) are not retried.
        if (responseCode == 5
                || responseCode == -2
                || responseCode == 7
                || responseCode == 8
                || responseCode == 1
        ) {
            final ActionRunnable completion = owner.completion;
            if (completion != null) {
                completion.run();
            }
        } else {
            // Starting from attempt 0, handlePurchase is called again after a 1 s pause on this
            // thread for attempts 1 through 10; a failure at attempt 10 shows the toast instead.
            if (attempt < 10) {
                try {
                    Thread.sleep(1000L);
                    owner.handlePurchase(purchase, attempt + 1);
                } catch (InterruptedException ignored) {
                }
            } else {
                UiHelper.showToastOnMain(owner.context, "Unexpected error during purchase. Please contact the support!");
                final ActionRunnable completion = owner.completion;
                if (completion != null) {
                    completion.run();
                }
            }
        }
    }
}
