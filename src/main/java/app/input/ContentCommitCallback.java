package app.input;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

import app.ui2.SubscriptionManager;

/**
 * Receives the owned subscriptions queried by SubscriptionManager.queryPurchases and hands them on
 * as a purchases update, so a purchase found this way is handled like one reported by the store.
 */
public final class ContentCommitCallback implements PurchasesResponseListener {
    public final SubscriptionManager owner;

    public ContentCommitCallback(SubscriptionManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        owner.onPurchasesUpdated(result, purchases);
    }
}
