/*
 * Performs one of three logbook jobs chosen by mode. Mode 0 reloads the list: it queries entries
 * through the view's data filter, toggles the empty view, builds a HistoryAdapter over the cursor
 * with pattern and selection highlights, and positions the list. Mode 1 redraws the rows and
 * scrolls to the selected position. Any other mode recomputes the stats from all entries,
 * refreshes both widget kinds and sends a stats message to the wearable path /message_stats.
 */
package app.logentry;

import android.database.Cursor;
import android.view.View;

import app.callback.CallbackDispatcher;
import app.diary.list.HistoryAdapter;
import app.insulin.StatsEngine;

import com.garrotix.activities.logbook.LogbookView;
import com.garrotix.comm.dto.patterns.PatternFilter;
import com.garrotix.receivers.WearableReceiver;
import com.garrotix.widget.SmallWidgetProvider;
import com.garrotix.widget.WidgetIntentReceiver;

public final class LogbookRunnable implements Runnable {
    public final int mode;
    public final LogbookView view;

    public LogbookRunnable(LogbookView logbookview, int i) {
        mode = i;
        view = logbookview;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: // '\0'
            {
                Cursor cursor = view.databaseHelper.queryEntriesFiltered(view.dataFilter);
                if (cursor.getCount() == 0) {
                    view.emptyView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE hides the empty view but keeps its space in the layout.
                    view.emptyView.setVisibility(View.INVISIBLE);
                }
                view.updateCountSummary(cursor.getCount());
                HistoryAdapter adapter = new HistoryAdapter(view.getContext(), cursor);
                view.adapter = adapter;
                PatternFilter filter = view.patternFilter;
                if (filter != null) {
                    adapter.highlightedIds = filter.entryInputIDs;
                }
                adapter.highlightedPosition = view.selectedPos;
                view.list.setAdapter(adapter);
                // Jumps to the top first; when a pattern filter is set, scrollToTime then moves to
                // that filter's entry time.
                view.list.setSelection(0);
                if (view.patternFilter != null) {
                    view.scrollToTime(view.patternFilter.entryTime, false);
                }

                // The callback dispatcher gets code 28 and is set, together with the swipe flag,
                // on the new adapter after it is attached.
                view.adapter.listener = new CallbackDispatcher(this, 28);
                view.adapter.swipeEnabled = true;
                return;
            }

            case 1: // '\001'
                view.list.invalidateViews();
                view.list.smoothScrollToPosition(view.selectedPos);
                return;

            default:
            {
                StatsEngine.getInstance(view.getContext()).loadStats(view.databaseHelper.queryAllEntries());
                WidgetIntentReceiver.updateWidgets(view.getContext(), null);
                SmallWidgetProvider.updateAllWidgets(view.getContext());
                StatsEngine engine = StatsEngine.getInstance(view.getContext());
                String message = WearableReceiver.buildStatsText(view.getContext(), engine.stats);
                WearableReceiver.sendReply(view.getContext(), null, "/message_stats", message);
                return;
            }
        }
    }
}
