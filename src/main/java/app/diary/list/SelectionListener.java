/*
 * Reports a selected row by position and id, or a changed item.
 */
package app.diary.list;

public interface SelectionListener {
    void onItemSelected(int position, long id);

    void onItemChanged(HistoryAdapter adapter, long id);
}
