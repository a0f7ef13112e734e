package app.insulin;

import app.database.EntryStore;
import app.database.LogEntry;
import app.ui2.AppUtils;

import android.content.Context;

import java.util.Calendar;

/**
 * A period of days, given either as start and end times or as a day count.
 */
public final class TimeRange {

	public long startMillis = 0; // optional
	public long endMillis = 0; // optional
	public int dayCount = 0; // optional,  up to now

	/**
	 * Negative times become 0, and 0 means the bound is not set. The start is moved to the start
	 * of its day and the end to the end of its day. dayCount counts whole-day steps from the start
	 * until it reaches the end, or the end of today. For example, Monday to Wednesday gives 3.
	 */
	public TimeRange(long start, long end) {
		if (start < 0) {
			start = 0;
		}
		if (end < 0) {
			end = 0;
		}
		this.startMillis = start;
		this.endMillis = end;
		// Normalize:
		if (start > 0) {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(start);
			AppUtils.setStartOfDay(c);
			this.startMillis = c.getTimeInMillis();
		}

		if (end > 0) {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(end);
			AppUtils.setEndOfDay(c);
			this.endMillis = c.getTimeInMillis();
		}

		// internal conversions:
		this.dayCount = 0;
		if (isUnbounded()) {
			return;
		}
		long nowTime = (this.endMillis > 0)? endMillis: AppUtils.endOfDayMillis();
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(this.startMillis);
		while (c.getTimeInMillis() < nowTime) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			++this.dayCount;
		}
	}

	/**
	 * A range built from a day count has no start or end, so isUnbounded is true for it.
	 */
	public TimeRange(int dayCount) {
		this.dayCount = dayCount;
	}

	/**
	 * Trims a time range to an upper boundary
	 * @param ctx context to resolve earliest day
	 * @return a range of at most two years
	 */
	public final TimeRange clampToRetention(Context ctx) {
		if (isUnbounded()) {
			return new TimeRange(dayCount);
		}
		long startTime;
		long endTime = AppUtils.endOfDayMillis();

		// Here only the end is set, so the start is the first log entry, or 0 if there is none.
		// Otherwise startFromDayCount returns startMillis, which is positive.
		if (!isUnbounded() && startMillis == 0) {
			LogEntry e = EntryStore.getInstance(ctx).getFirstEntry();
			startTime = e != null ? e.timestamp : 0L;
		} else {
			startTime = startFromDayCount();
		}
		// A set end is kept only if it is not later than the end of today.
		if (endOrNow() > 0 && endOrNow() <= endTime) {
			endTime = endOrNow();
		}
		final long DEFAULT_EVICTION_DAYS = 2 * 365;
		// The product is computed as long because DEFAULT_EVICTION_DAYS is long: 730 days is
		// 63,072,000,000 ms, which would overflow an int.
		if (Math.abs(endTime - startTime) > DEFAULT_EVICTION_DAYS * 24 * 60 * 60 * 1000) {
			// at most two years back
			startTime = endTime - DEFAULT_EVICTION_DAYS * 24 * 60 * 60 * 1000;
		}
		return new TimeRange(startTime, endTime);
	}

	public final long endOrNow() {
		return (endMillis <= 0)? System.currentTimeMillis(): endMillis;
	}

	public final long startFromDayCount() {
		if (startMillis > 0) {
			return startMillis;
		}
		// count the days back from today:
		final Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTimeInMillis(System.currentTimeMillis());
		AppUtils.setStartOfDay(startCalendar);
		// For example, a dayCount of 7 gives midnight seven days before today.
		startCalendar.add(Calendar.DAY_OF_MONTH, -dayCount);
		return startCalendar.getTimeInMillis();
	}

	public final boolean isUnbounded() {
		return (startMillis == 0) && (endMillis == 0);
	}
}
