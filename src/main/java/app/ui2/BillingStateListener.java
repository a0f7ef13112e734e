package app.ui2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Connection listener of a SubscriptionManager's billing client. The manager counts as ready only
 * after a successful setup; a failed setup (for example no store on the device) or a lost
 * connection leaves it not ready, so waitForConnection times out.
 */
public final class BillingStateListener implements BillingClientStateListener {
    public final SubscriptionManager owner;

    public BillingStateListener(SubscriptionManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onBillingSetupFinished(BillingResult result) {
        owner.ready = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public final void onBillingServiceDisconnected() {
        owner.ready = false;
    }
}
