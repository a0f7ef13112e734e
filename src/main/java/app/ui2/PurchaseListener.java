/*
 * Callback pair reporting that a purchase flow finished or failed.
 */
package app.ui2;

public interface PurchaseListener {
    void onComplete2();

    void onError(Exception e);
}
