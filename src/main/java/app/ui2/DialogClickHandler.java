/*
 * Single dialog click listener that dispatches on kind and casts target and payload to the types
 * that kind expects. A kind paired with the wrong target or payload types fails with
 * ClassCastException only when the user clicks.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    // 0: cancel value input, 1: pick list entry, 2: select item, other: text input
    public final int kind;
    public final Object target;
    public final Object payload;

    public DialogClickHandler(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // Schedules the activity refresh before telling the callback and closing the dialog.
            case 0: {
                UiHelper.postDelayedRefresh((Activity) target);
                ((ValueInputCallback) payload).onCancel2();
                dialog.cancel();
                break;
            }
            case 1: {
                // which indexes the payload array directly, so the array must list entries in the
                // same order as the dialog's items.
                ListEntry entry = ((ListEntry[]) payload)[which];
                ((ItemPickListener) target).onItemPicked(entry);
                break;
            }
            case 2: {
                dialog.dismiss();
                // For a spinner the selection is set first and the spinner is passed as parent;
                // any other view leads to a listener call with a null parent, so listeners must
                // accept that.
                View view = (View) target;
                if (view instanceof Spinner) {
                    ((Spinner) view).setSelection(which);
                    ((AdapterView.OnItemSelectedListener) payload).onItemSelected((Spinner) view, null, which, 0L);
                } else {
                    ((AdapterView.OnItemSelectedListener) payload).onItemSelected(null, null, which, 0L);
                }
                break;
            }
            default: {
                String input = ((EditText) payload).getText().toString();
                ((InputDialogCallback) target).onOK(input);
            }
        }
    }
}
