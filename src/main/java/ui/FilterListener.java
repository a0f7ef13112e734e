package ui;

import app.database.LogFilter;

/**
 * Receives the logbook filter the user picked.
 */
public interface FilterListener {
    void onFilterSelected(LogFilter filter);
}
