/*
 * Single-method callback that hands back a LogFilter.
 */
package app.ui;

import app.database.LogFilter;

public interface ResultCallback {
    void onResult(LogFilter filter);
}
