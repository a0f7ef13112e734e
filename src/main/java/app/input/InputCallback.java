package app.input;

import android.preference.PreferenceManager;

import com.garrotix.activities.setup.MedicationPage;

import app.setup.listeners.SetupDialogClickListener;
import app.ui.ItemSelectionListener;
import app.ui2.InputDialogCallback;

/**
 * Receives the name typed for the user's own medication on the setup wizard's medication page.
 * Kind 7 names medication 1 (bolus), kind 8 medication 2 (basal). The name is stored like the
 * preferences screen stores it, and the entry at position is then selected. The target is the
 * ItemSelectionListener whose choice list asked for the name.
 */
public final class InputCallback implements InputDialogCallback {
    public final int position;
    public final int kind;
    public final Object target;

    public InputCallback(int position, int kind, Object target) {
        this.position = position;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onOK(String value) {
        MedicationPage page = ((SetupDialogClickListener) ((ItemSelectionListener) target).target).fragment;
        boolean first = kind == 7;
        PreferenceManager.getDefaultSharedPreferences(page.getActivity()).edit()
                .putString(first ? "pref_medication_1_other_name" : "pref_medication_2_other_name", value)
                .apply();
        if (first) {
            page.selectMedication1(position);
        } else {
            page.selectMedication2(position);
        }
    }
}
