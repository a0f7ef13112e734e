package app.actions;

import android.app.Activity;

import api.ApiClient;
import app.listeners.FreeTrialClickListener;
import app.ui.callbacks.CallbackRunner;
import app.ui2.PlaybackListener;
import app.ui2.SubscriptionManager;
import clinician.ClinicianHolder;
import com.garrotix.activities.ClinicianAddActivity;

/**
 * Work run behind a progress dialog: start() on a background thread, end() on the UI thread.
 * Kind 4 sends the code typed on the add-clinician screen to the server and, once it is accepted,
 * opens the clinician list. Kind 5 starts the free trial: the trial plan the server offers goes
 * to the store's purchase flow, like any other plan.
 */
public final class DeferredAction implements PlaybackListener {
    public final int kind;
    public final Object target;
    public final boolean marker;
    public boolean failed;
    public SubscriptionManager manager;
    /** Set once the profile check this action waits for has answered. */
    public boolean completed;

    public DeferredAction(int kind, Object target, boolean marker) {
        this.kind = kind;
        this.target = target;
        this.marker = marker;
    }

    @Override
    public void start() {
        switch (kind) {
            case 4: {
                ClinicianAddActivity activity = (ClinicianAddActivity) target;
                try {
                    new ApiClient(activity).postText("/user/monitor/patient_link_request", activity.codeEditText.getText().toString().trim());
                } catch (Exception e) {
                    failed = true;
                    ApiClient.handleError(e, activity);
                }
                return;
            }
            default: {
                Activity activity = ((FreeTrialClickListener) target).activity;
                try {
                    manager = new SubscriptionManager(activity);
                    manager.waitForConnection();
                    manager.refreshPlans();
                } catch (Exception e) {
                    failed = true;
                    ApiClient.handleError(e, activity);
                }
            }
        }
    }

    @Override
    public void end() {
        if (kind == 4 && !failed) {
            ClinicianHolder holder = new ClinicianHolder();
            holder.activity = target;
            new CallbackRunner(holder, 14).run();
        } else if (kind == 5 && !failed) {
            // The purchase flow is started on the UI thread, as from the subscriptions screen.
            Activity activity = ((FreeTrialClickListener) target).activity;
            try {
                manager.launchBillingFlow(manager.subscription.availableTrialPlan.google_external_id);
            } catch (Exception e) {
                ApiClient.handleError(e, activity);
            }
        }
    }
}
