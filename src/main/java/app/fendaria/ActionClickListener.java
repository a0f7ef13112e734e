/*
 * Routes a dialog button click to one of several behaviours chosen by an integer kind, casting the
 * stored target to the type that kind expects. One class thus serves several unrelated dialogs,
 * and a target of the wrong type for its kind fails with ClassCastException only when the button
 * is clicked.
 */
package app.fendaria;

import app.ui.MedicationEditor;

import android.content.Context;

import com.garrotix.comm.dto.Medication;

public final class ActionClickListener implements android.content.DialogInterface.OnClickListener {
    /**
     * Selects the switch branch: 0 to 6 have their own cases and any other value falls to the
     * default branch.
     */
    public final int kind;
    public final Object target;


    public ActionClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        Object t = target; int k = kind;
        switch (k) {
            case 6: ((com.garrotix.activities.RSSActivity) t).finish(); break;
            // Dismisses first, then forwards the same dialog and which to the target's own
            // listener.
            case 5: dialog.dismiss(); ((app.listeners.ManageDataDialogListener2) t).onClick(dialog, which); break;
            case 4: { dialog.cancel(); ((com.garrotix.activities.ManageDataActivity) t).setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); } break;
            case 3: ((com.galrivik.barcodereader.BarcodeCaptureActivity) t).finish(); break;
            case 2: { Context c = (Context) t; if (c instanceof com.garrotix.activities.BaseActivity) { ((com.garrotix.activities.BaseActivity) c).adjustLoadingCount(true, true); } } break;
            case 1: {
                // replace the edited medication with the one picked from the list
                MedicationEditor editor = (MedicationEditor) t;
                // which is the clicked list position and indexes the string-array resource, so it
                // must be within that array's bounds.
                String name = editor.fragment.getResources().getStringArray(2130903064)[which];
                Medication medication = new Medication(name);
                // Carrying input_id over keeps the replacement tied to the same input;
                // populateFields then redraws the editor from the new object.
                medication.input_id = editor.medication.input_id;
                editor.medication = medication;
                editor.populateFields();
                dialog.dismiss();
            } break;
            case 0: { BatchSyncTask task = (BatchSyncTask) t; task.activity.getResources().getString(2131886765); } break;
            default: { app.logentry.PickerClickListener p = (app.logentry.PickerClickListener) t; ((com.garrotix.activities.LogEntryActivity) p.owner.getActivity()).adjustLoadingCount(true, true); }
        }
    }
}
