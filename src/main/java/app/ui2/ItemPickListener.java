/*
 * Receives the list entry chosen in a pick-list dialog.
 */
package app.ui2;

public interface ItemPickListener {
    void onItemPicked(ListEntry item);
}
