/*
 * Called by the value dialogs: onCancel2 runs on back, cancel and confirm, and onValueEntered runs
 * after a confirm.
 */
package app.ui2;

public interface ValueInputCallback {
    void onValueEntered(String text, float value);
    void onCancel2();
}
