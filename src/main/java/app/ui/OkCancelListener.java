/*
 * Two-callback contract; PrivacyPolicyDialog calls onOK on agreement and onCancel on exit or
 * dismissal.
 */
package app.ui;

public interface OkCancelListener {

    public void onOK();

    public void onCancel();
}
