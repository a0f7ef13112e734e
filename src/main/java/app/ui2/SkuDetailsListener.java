package app.ui2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Receives the products queried by SubscriptionManager.refreshPlans. On success the details are
 * stored by product id, and the plans, plan map and offer map built for the query replace the
 * manager's. Products marked "-" in the offer map are original ids: their price goes to
 * pendingSkus. Every other product gets a PurchaseInfo in the offer map, filled once it is bought.
 * The latch is released in every case.
 */
public final class SkuDetailsListener implements SkuDetailsResponseListener {
    public final SubscriptionManager owner;
    public final HashMap plansById;
    public final HashMap offerMap;
    public final ArrayList plans;
    public final CountDownLatch latch;

    public SkuDetailsListener(SubscriptionManager owner, HashMap plansById, HashMap offerMap, ArrayList plans, CountDownLatch latch) {
        this.owner = owner;
        this.plansById = plansById;
        this.offerMap = offerMap;
        this.plans = plans;
        this.latch = latch;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
        try {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null) {
                return;
            }
            HashMap detailsById = new HashMap();
            HashMap originalPrices = new HashMap();
            for (SkuDetails item : details) {
                String sku = item.getSku();
                detailsById.put(sku, item);
                if ("-".equals(offerMap.get(sku))) {
                    originalPrices.put(sku, item.getPrice());
                } else if (offerMap.get(sku) == null) {
                    offerMap.put(sku, new PurchaseInfo());
                }
            }
            owner.skuDetailsById = detailsById;
            owner.pendingSkus = originalPrices;
            owner.plansById = plansById;
            owner.offerMap = offerMap;
            owner.plans = plans;
        } finally {
            latch.countDown();
        }
    }
}
