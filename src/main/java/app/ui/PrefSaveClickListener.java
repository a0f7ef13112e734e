/*
 * Saves a dialog's edits to SharedPreferences on click, then calls callback.onOK. The source is an
 * ActionDialogHandler whose host is the editor, holder the AlertDialog and extra the
 * SharedPreferences. A nonzero mode saves a medication string from a MedicationEditor. Mode 0
 * rebuilds the basal rates for one time slot from a TimeSpanController's rows.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.billing.tasks.ActionDialogHandler;
import app.insulin.BasalRateUtils;
import app.ui2.DialogCallback;
import app.util.StringUtils;

import com.garrotix.comm.dto.Medication;

import java.util.ArrayList;
import java.util.Iterator;

public final class PrefSaveClickListener implements DialogInterface.OnClickListener {
    public final DialogCallback callback;
    public final String key;
    public final int mode;
    public final Object source;

    public PrefSaveClickListener(Object source, String key, DialogCallback callback, int mode) {
        this.mode = mode;
        this.source = source;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.mode != 0) {
            ActionDialogHandler handler = (ActionDialogHandler) this.source;
            String medicationString = ((MedicationEditor) handler.host).toMedicationString();
            // Adding a new pill writes the string under the editor's own key and also under a key
            // built from pref_med_pill_ and the first empty medication slot.
            if (((MedicationEditor) handler.host).key.equals("pref_add_med_pill") && !medicationString.isEmpty()) {
                String key = StringUtils.concat(Medication._findFirstEmptyMedicationSlot(((AlertDialog) handler.holder).getContext()), "pref_med_pill_");
                SharedPreferences.Editor editor = ((SharedPreferences) handler.extra).edit();
                editor.putString(((MedicationEditor) handler.host).key, medicationString);
                editor.putString(key, medicationString);
                editor.commit();
            }
            // An existing pill is written under this listener's key, not the editor's. An empty
            // string is never saved, yet onOK is still called.
            if (((MedicationEditor) handler.host).key.startsWith("pref_med_pill_") && !medicationString.isEmpty()) {
                SharedPreferences.Editor editor = ((SharedPreferences) handler.extra).edit();
                editor.putString(this.key, medicationString);
                editor.commit();
            }
            this.callback.onOK();
            return;
        }
        ActionDialogHandler holder = (ActionDialogHandler) this.source;
        TimeSpanController controller = (TimeSpanController) holder.host;
        String timeSlot = (String) controller.rateSource;
        // Clearing first means rows deleted in the dialog drop out; each remaining row's slot and
        // rate is then added in list order.
        BasalRateUtils.clearRates(timeSlot);
        Iterator<TimeRowView> iter = ((ArrayList<TimeRowView>) controller.spans).iterator();
        while (iter.hasNext()) {
            TimeRowView row = iter.next();
            int timeIndex = row.getSelection();
            float rateValue = row.getRate();
            BasalRateUtils.addRate(rateValue, timeIndex, timeSlot);
        }
        // The saved value is the reloaded rate list serialized, not the raw row input.
        String encodedValue = BasalRateUtils.serialize(BasalRateUtils.loadRates(timeSlot, false));
        SharedPreferences.Editor editor = ((SharedPreferences) holder.extra).edit();
        String prefKey = this.key;
        editor.putString(prefKey, encodedValue);
        editor.commit();
        // commit writes synchronously, so the preference is stored before notifyChanged is called
        // with the same key.
        BasalRateUtils.notifyChanged(prefKey);
        this.callback.onOK();
    }
}
