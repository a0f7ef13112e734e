package ui;

/**
 * Receives the start and end times (epoch milliseconds) chosen in a date range dialog.
 */
public interface DialogResultListener {
    void onDateRangeSet(long start, long end);
}
