/*
 * Binds one Medication to a form of text inputs and two unit spinners. populateFields copies the
 * record into the widgets, and toMedicationString reads them back into a new serialized Medication
 * with the same input id. When the name is blank it returns a removal marker instead. The activity
 * supplies the resources for both unit arrays.
 */
package app.ui;

import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garrotix.R;
import com.garrotix.comm.dto.Medication;

import app.core.support.ActionHandler;
import app.ui2.AppUtils;

public final class MedicationEditor {

    public final FragmentActivity fragment;
    public final String key;
    public final ActionHandler listener;
    public Medication medication;

    public EditText nameInput = null;
    public EditText doseInput = null;
    public EditText quantityInput = null;
    public Spinner  unitSpinner;
    public Spinner  quantityUnitSpinner;
    public TextView errorView = null;

    public MedicationEditor ( FragmentActivity fragment, String key,
                       ActionHandler listener ) {
        this.fragment = fragment;
        this.key      = key;
        this.listener = listener;
    }

    public final String toMedicationString() {
        String name = nameInput.getText().toString().trim();
        // an empty name marks the entry for removal
        if ( name.isEmpty() ) {
            return "REMOVE:" + this.medication.input_id;
        }
        // Only the name is trimmed; the dose text is stored exactly as typed.
        String dose         = doseInput.getText().toString();
        float  quantity     = AppUtils.parseLocalizedFloat(this.quantityInput.getText().toString());
        // Spinner positions index straight into the dose_units and quantity_units arrays, so each
        // spinner must list its array in the same order and have a selection.
        int    doseUnitIndex = unitSpinner.getSelectedItemPosition();
        Context context        = this.fragment;
        String  doseUnit    = context.getResources().getStringArray( R.array.dose_units )[doseUnitIndex];
        int    quantIndex   = quantityUnitSpinner.getSelectedItemPosition();
        String  quantityUnit = context.getResources().getStringArray( R.array.quantity_units )[quantIndex];
        Medication temp = new Medication( name, dose, quantity, doseUnit, quantityUnit );
        temp.input_id = this.medication.input_id;
        return temp.serializeMedication();
    }

    /**
     * Reverse of toMedicationString: fills the inputs from medication and selects each spinner at
     * the position its unit string has in the matching array.
     */
    public final void populateFields() {
        nameInput.setText(this.medication.name);
        doseInput.setText(this.medication.dose);
        String quantityText = this.medication.formatQuantity();
        quantityInput.setText(quantityText);
        String doseUnit  = this.medication.dose_unit;
        Context context = this.fragment;
        int    unitIndex = AppUtils.findStringIndex(context, R.array.dose_units, doseUnit);
        unitSpinner.setSelection(unitIndex);
        String qUnit    = this.medication.quantity_unit;
        android.content.res.Resources resources = context.getResources();
        int    qIndex   = AppUtils.findStringIndexInArray(resources, R.array.quantity_units, qUnit);
        quantityUnitSpinner.setSelection(qIndex);
    }
}
