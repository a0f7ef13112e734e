/*
 * Shows log entries from EntryStore in a ListView through a HistoryAdapter, together with a
 * summary line that counts entries and a view shown when the list is empty. refreshList runs the
 * query with dataFilter, toggles the empty view, rewrites the summary and gives the new cursor to
 * the adapter. If no adapter has been assigned yet, refreshList posts a LogbookRunnable to the
 * list instead. setPatternFilter and setSelectedPos push highlight state into the adapter. The
 * public fields are shared with LogbookRunnable and DelayedTask, which each receive this view.
 */
package com.garrotix.activities.logbook;

import app.database.EntryStore;
import app.database.LogFilter;

import app.ui.DateDialog;
import app.ui.DateSetListener;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.DelayedTask;
import app.diary.list.HistoryAdapter;
import app.insulin.PreferenceHelper;
import com.garrotix.activities.BaseActivity;
import app.logentry.LogbookRunnable;

import com.garrotix.R;
import com.garrotix.comm.dto.patterns.PatternFilter;

import java.util.Calendar;

public class LogbookView extends LinearLayout {

    /**
     * These views are assigned once in the constructor from the inflated view_logbook layout, so
     * every id looked up there must exist in that layout.
     */
    @NonNull public final ListView list;
    @NonNull public final TextView summaryText;
    @NonNull public final TextView emptyView;
    @NonNull public final View loadingView;
    @Nullable public AdapterView.OnItemClickListener onItemClickListener;

    // selection mode: the position that will be highlighted
    public int selectedPos = -1;

    // active pattern filter
    @Nullable public PatternFilter patternFilter;

    public boolean isReady = false;

    /**
     * Null until code outside this class assigns it; refreshList and setPatternFilter check for
     * null, but setSelectedPos does not.
     */
    public HistoryAdapter adapter;

    public LogFilter dataFilter = new LogFilter();
    /**
     * Field initializers run after super(context, attrs), so getContext() is already valid here.
     */
    public EntryStore databaseHelper = EntryStore.getInstance(getContext());

    public LogbookView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // create the layout
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_logbook, this, true);

        // set up list view, summary, and empty-list views
        list = findViewById(R.id.viewListActivityListView);
        summaryText = findViewById(R.id.viewListActivitySummary);
        summaryText.setTag(com.garrotix.R.id.appThemeKeepText, "keepfont");
        emptyView = findViewById(R.id.viewListActivityEmpty);
        loadingView = findViewById(R.id.viewListActivityLoading);
    }

    /**
     * The context must be a BaseActivity, or the cast throws ClassCastException.
     */
    public final void chooseDate() {
        ((BaseActivity)this.getContext()).adjustLoadingCount(false, true);

        // show a date picker set to today
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH is zero-based and is passed on as it is; the picked date goes to a
        // DateSetListener bound to this view.
        DateDialog.show(getContext(), getContext().getString(R.string.dialogChooseANewDate),
                new DateSetListener(this, 8),
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
    }

    public final void refreshList() {
        // Posting defers the LogbookRunnable until the list's queue runs, which gives the adapter
        // a chance to be assigned first.
        if(adapter == null) {
            // schedule for later
            list.post(new LogbookRunnable(this, 0));
        }
        else {
            // reload from database
            final Cursor myCursor = databaseHelper.queryEntriesFiltered(dataFilter);

            // show the 'No entries' view accordingly
            emptyView.setVisibility(myCursor.getCount() == 0 ? VISIBLE : INVISIBLE);

            // update summary
            updateCountSummary(myCursor.getCount());
            // list adapter
            adapter.changeCursor(myCursor);
        }

        // set text scaling
        UiHelper.applyTextScale(this, PreferenceHelper.getFontScale());
    }


    /**
     * Each call starts a new thread, so two calls run two loads at the same time.
     */
    public final void loadInBackground() {
        (new Thread(new LogbookRunnable(this, 2))).start();
    }


    public final void scrollToTime(final long timestamp, boolean moveToEndOfDay) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        if (moveToEndOfDay)
            AppUtils.setEndOfDay(cal);
        final long targetTimestamp = cal.getTimeInMillis();
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        new Handler().post(new DelayedTask(this, targetTimestamp));
    }

    public final void updateCountSummary(int countTotal) {
        String summaryHint;
        // A null filter, or one with filterEnabled false, falls through to the all-data wording.
        if (dataFilter != null && dataFilter.filterEnabled) { // filtered data
            summaryHint = getContext().getString(R.string.insulinEntriesSummaryForFilteredData,
                    "<b>" + AppUtils.formatTrimmed(countTotal, 1) + "</b>");
        } else { // all data
            summaryHint = getContext().getString(R.string.insulinEntriesSummaryForTotalListData,
                    "<b>" + AppUtils.formatTrimmed(countTotal, 1) + "</b>");
        }
        // The count is wrapped in <b> markup, so the string goes through UiHelper.toSpanned
        // instead of being set as plain text.
        summaryText.setText(UiHelper.toSpanned(summaryHint));
    }

    public HistoryAdapter getAdapter() {
        return adapter;
    }

    public LogFilter getDataFilter() {
        return dataFilter;
    }

    /**
     * Does not refresh the list; call refreshList afterwards so the new filter reaches
     * queryEntriesFiltered.
     */
    public void setDataFilter(LogFilter dataFilter) {
        this.dataFilter = dataFilter;
    }

    public void setPatternFilter(PatternFilter patternFilter) {
        this.patternFilter = patternFilter;

        // With no adapter, the filter is only stored, and nothing in this class applies it to the
        // adapter later.
        if (this.adapter != null) {
            if (patternFilter == null)
                this.adapter.highlightedIds = null;
            else
                this.adapter.highlightedIds = patternFilter.entryInputIDs;
        }
    }

    public void setSelectedPos(int pos) {
        this.selectedPos = pos;
        // getAdapter() is dereferenced, so the adapter must already be set.
        getAdapter().highlightedPosition = this.selectedPos;
        list.post(new LogbookRunnable(this, 1));
    }

    public void setViewListOnClickListener(@Nullable AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
