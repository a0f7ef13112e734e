/*
 * Handles clicks on the subscriptions screen by mode. Mode 0 hides the error layout and shows the
 * content again with an animated layout change. Mode 1 logs a cancellation event and opens the
 * market page. Mode 2 opens the free trial screen. Any other mode starts a purchase for the plan
 * named in the clicked view's tag.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.garrotix.activities.FreeTrialActivity;
import com.garrotix.activities.SubscriptionsActivity;
import com.garrotix.fragments.MainMenu;

import api.ApiClient;
import app.ui2.AnalyticsUtils;
import app.ui2.UiHelper;

public final class SubscriptionClickListener implements View.OnClickListener {

    public final int mode;

    public final SubscriptionsActivity activity;

    public SubscriptionClickListener(SubscriptionsActivity activity, int mode) {
        this.mode = mode;

        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        SubscriptionsActivity activity = this.activity;

        switch (mode) {
            case 0: {
                UiHelper.animateLayoutChange(activity.container, null);

                // INVISIBLE hides the error layout but keeps its space in the layout.
                activity.errorLayout.setVisibility(View.INVISIBLE);
                activity.contentLayout.setVisibility(View.VISIBLE);
                break;
            }
            case 1: {
                AnalyticsUtils.logEvent(activity, "License",
                        "Cancel Subscription", "N/A", 1L);

                MainMenu.openMarketPage(activity);
                break;
            }
            case 2: {
                activity.startActivity(new Intent(activity, FreeTrialActivity.class));
                break;
            }
            default: {
                // Every plan button must carry its plan id under this tag key. The id is kept in
                // pendingPlanId, and the billing flow reads it back from there.
                String planId = (String) v.getTag(2131361868);
                activity.pendingPlanId = planId;

                try {
                    AnalyticsUtils.logEvent(activity, "Subscription",
                            "Subscribe attempt", planId, 1L);

                    // skipNextLoad is set before subscribe(). Any exception from logging or
                    // subscribing goes to ApiClient.handleError and is not rethrown.
                    activity.skipNextLoad = true;
                    activity.subscriptionManager.launchBillingFlow(activity.pendingPlanId);
                } catch (Exception exception) {
                    ApiClient.handleError(exception, activity);
                }
                break;
            }
        }
    }
}
