/*
 * Dialog key listener that treats the back key as a cancel: it tells the callback first, then
 * cancels the dialog.
 */
package app.ui2;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {

    public final ValueInputCallback callback;

    public BackKeyListener(ValueInputCallback callback) {
        this.callback = callback;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false lets the dialog handle every other key as usual; returning true below
        // marks the back key as consumed.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        callback.onCancel2();
        dialog.cancel();
        return true;
    }
}
