package app.insulin;

import app.ui2.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Splits a span of minutes into weighted segments with start marks.
 */
public final class TimeSegments implements Serializable {

	public final ArrayList<Integer> marks = new ArrayList<Integer>();
	public final ArrayList<Float> weights = new ArrayList<Float>();
	public final float totalMinutes;
	public final float minSegment;
	public int segmentCount;
	public final int maxMinutes;
	/**
	 * @param segmentCount Optional. For 0, will be auto
	 * @param timeRelated Optional
	 */
	public TimeSegments(float totalMinutes, int timeRelated, float minSegment, int maxMinutes, int segmentCount) {
		this.totalMinutes = totalMinutes;
		this.segmentCount = segmentCount;
		this.maxMinutes = maxMinutes;
		this.minSegment = minSegment;
		// auto segments:
		if (segmentCount == 0) {
			// Automatic count: up to 180 minutes gives one segment, under 360 gives two, anything
			// longer gives three.
			if (maxMinutes <= 180) { // 3h
				this.segmentCount = 1;
			} else if (maxMinutes < 360) { // 6h
				this.segmentCount = 2;
			} else {
				this.segmentCount = 3;
			}
		}
		// initialise
		float startPos = 0.0f;
		float remaining = maxMinutes - timeRelated;
		if (timeRelated != 0) {
			startPos = timeRelated;
		}
		// Zone advanced to use only remaining section:
		float s = remaining / this.segmentCount; // spacing between marks. With zones: remaining minutes
		// Without an offset, marks are spread over all of maxMinutes with one more gap than
		// segments, so the first mark falls at s and not at 0. This is integer division: 240
		// minutes and 2 segments give s = 80; 100 and 2 give 33.
		if (startPos == 0) { // reduce for short times:
			s = maxMinutes / (this.segmentCount + 1);
			// marks at least 15 minutes apart
			while (s < 15f && this.segmentCount > 1) {
				--this.segmentCount;
				s = maxMinutes / (this.segmentCount + 1);
			}
		} else {
			while (s < 15f && this.segmentCount > 1) {
				--this.segmentCount;
				s = remaining / this.segmentCount;
			}
		}
		// adjust smallest:
		float weight = this.totalMinutes / this.segmentCount;
		// Then drop segments while each share of totalMinutes is under minSegment, and recompute
		// the spacing the same way as above.
		while (weight < this.minSegment && this.segmentCount > 1) {
			--this.segmentCount;
			weight = this.totalMinutes / this.segmentCount;
			if (startPos != 0) {
				s = remaining / this.segmentCount;
			} else { // reduce for short times:
				s = maxMinutes / (this.segmentCount + 1);
			}
		}
		// adjust:
		float segmentSize = AppUtils.roundToStep(weight, this.minSegment);
		// Init: zone advanced to use only remaining section:
		float accumulated = 0.0f;
		float pos = startPos;
		if (startPos == 0) { // reduce for short times:
			pos = s;
		}
		// init segments: the first or the last one takes the overhang
		if (pos >= maxMinutes) {
			this.marks.add(maxMinutes);
			this.weights.add(segmentSize);
		} else {
			while ((accumulated < this.totalMinutes || this.weights.isEmpty()) && pos < maxMinutes) {
				this.marks.add((int) pos);
				this.weights.add(segmentSize);
				accumulated += segmentSize;
				pos += s;
			}
			// misfit:
			float overhang = this.totalMinutes - accumulated;
			if (overhang < 0.0f) {
				// take from last
				this.weights.set(this.weights.size() - 1, this.weights.get(this.weights.size() - 1) + overhang);
			} else {
				// take from first
				this.weights.set(0, this.weights.get(0) + overhang);
			}
		}
	}

	public final String formatMark(int index) {
		int m = marks.get(index);
		// For example, 135 minutes shows as 2h and 15m, with the minutes padded to two digits.
		return m / 60 + "h " + AppUtils.formatIntPadded(m % 60, 2) + "m";
	}
}
