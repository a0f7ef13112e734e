/*
 * Handles a click in the profile menu, chosen by mode. It opens login, opens profile editing, or
 * opens the subscription screen with one of two descriptions.
 */
package app.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.insulin.PreferenceHelper;
import app.ui.PrivacyPolicyDialog;
import app.ui2.SubscriptionManager;
import com.garrotix.R;
import com.garrotix.activities.EditProfileActivity;
import com.garrotix.activities.LoginActivity;
import com.garrotix.activities.ProfileActivity;

public final class ProfileMenuClickListener implements View.OnClickListener {
    public final int mode;

    public final ProfileActivity activity;

    public ProfileMenuClickListener(final ProfileActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final Context context = activity;
        switch (mode) {
            case 0:
                final Intent login = new Intent(context, LoginActivity.class);
                context.startActivity(login);
                break;
            case 1:
                // When getCurrentUserId returns 0, the account agreement dialog is shown first,
                // with a DispatchingCallback in mode 21. Otherwise profile editing opens directly,
                // with new_registry set to false.
                if (PreferenceHelper.getCurrentUserId() == 0) {
                    PrivacyPolicyDialog.create(context, context.getString(R.string.account_agreement_label), new DispatchingCallback(this, 21));
                } else {
                    final Intent i = new Intent(context, EditProfileActivity.class);
                    i.putExtra("new_registry", false);
                    context.startActivity(i);
                }
                break;
            case 2:
                // Mode 2 and any mode above 3 open the same subscription screen. Only the
                // description string differs.
                SubscriptionManager.openSubscriptions(context, context.getString(R.string.subscription_change), context.getString(R.string.profile_prescription_subscription_description));
                break;
            default:
                SubscriptionManager.openSubscriptions(context, context.getString(R.string.subscription_change), context.getString(R.string.profile_pro_to_basic_subscription_description));
                break;
        }
    }
}
