package app.ui;

/**
 * Receives the range confirmed in a DateRangeDialog, as epoch milliseconds.
 */
public interface DateRangeListener {
    void onRangeSelected(long from, long to);
}
