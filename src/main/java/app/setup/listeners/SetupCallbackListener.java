/*
 * Receives dialog results for several setup listeners. The action code picks what OK does, and the
 * stored listener is cast to the type that code expects, so a mismatched pair throws
 * ClassCastException. Code 0 expects a SetupClickListener, 1 a ClickActionListener hosted by a
 * MedicationPage, 2 a NutritionClickListener, and any other code a LoginRedirectClickListener.
 * Neutral and cancel do nothing for any code.
 */
package app.setup.listeners;

import app.insulin.PreferenceHelper;

import app.listeners.ClickActionListener;

import app.ui.OkCancelListener;

import app.ui2.DialogCallback;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.garrotix.activities.EditProfileActivity;

import com.garrotix.activities.setup.MedicationPage;

import com.garrotix.activities.setup.RangesFragment;

public final class SetupCallbackListener implements DialogCallback, OkCancelListener {
    public final int action;
    public final View.OnClickListener listener;

    public SetupCallbackListener(int whichOne, View.OnClickListener view) {
        action = whichOne;
        listener = view;
    }

    @Override
    public void onNeutral() {
        switch (action) {
            default:
        }
    }

    @Override
    public final void onOK() {
        switch (action) {
            case 0:
                ((SetupClickListener) listener).fragment.updateBasalRates();
                break;

            case 1:
                // Refreshes the pill list, then stamps the page's preferences with the server
                // time; apply writes asynchronously.
                ClickActionListener clickListener = (ClickActionListener) listener;
                ((MedicationPage) clickListener.host).refreshPills();
                SharedPreferences.Editor editor = (((MedicationPage) clickListener.host).prefs).edit();
                editor.putLong("pref_timestamp", PreferenceHelper.getServerTimeMillis());
                editor.apply();
                break;

            case 2:
                // Redraws the insulin sensitivity hint from its stored preference.
                RangesFragment.setSummaryText(
                        ((NutritionClickListener) listener).fragment.insulinSensitivityHint,
                        "pref_insulin_sensitivities"
                );
                break;

            default:
                // Opens profile editing as a new registration that returns to the wizard, with the
                // same extras the login redirect uses.
                Intent intent = new Intent(((LoginRedirectClickListener) listener).fragment.getActivity(), EditProfileActivity.class);
                intent.putExtra("new_registry", true);
                intent.putExtra("return_to_wizard", true);
                ((LoginRedirectClickListener) listener).fragment.startActivity(intent);
        }
    }

    @Override
    public final void onCancel() {
        switch (action) {
            default:
        }
    };

    private void reservedA() {
    };

    private void reservedB() {
    };

    private void reservedC() {
    };

    private void reservedD() {
    };

    private void reservedE() {
    };

    private void reservedF() {
    };

    private void reservedG() {
    };
}
