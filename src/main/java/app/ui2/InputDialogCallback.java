/*
 * Callback for a dialog that either cancels or returns a string value on OK.
 */
package app.ui2;

/**
 * Dialog callback.
 */
public interface InputDialogCallback {
    void onCancel();
    void onOK(String value);
}
