/*
 * Callback contract for a dialog with cancel, neutral and OK buttons.
 */
package app.ui2;

/**
 * Dialog callback.
 */
public interface DialogCallback {
    void onCancel();
    void onNeutral();
    void onOK();
}
