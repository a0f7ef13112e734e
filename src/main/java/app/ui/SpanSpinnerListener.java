/*
 * Reacts to a new time chosen in row index's spinner. It stores that time, then recomputes every
 * row's allowed options so the rows stay in ascending slot order. Finally it refreshes the summary
 * total.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.insulin.BasalRateUtils;

import java.util.ArrayList;
import java.util.Arrays;

public final class SpanSpinnerListener implements AdapterView.OnItemSelectedListener {
	public final int index;
	public final TimeSpanController owner;

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		// A non-null tag on the spinner marks one selection event to ignore. Clearing it lets the
		// next event through.
		if (parent.getTag() != null) {
			parent.setTag(null);
			return;
		}
		TimeSpanController owner = this.owner;
		((TimeRowView) ((ArrayList) owner.spans).get(index)).setTime(((TimeRowView) ((ArrayList) owner.spans).get(index)).getSelectedTime());
		int i = 0;
		while (i < ((ArrayList) owner.spans).size()) {
			TimeRowView current = (TimeRowView) ((ArrayList) owner.spans).get(i);
			TimeRowView previous = i > 0 ? (TimeRowView) ((ArrayList) owner.spans).get(i - 1) : null;
			TimeRowView next = i < ((ArrayList) owner.spans).size() - 1 ? (TimeRowView) ((ArrayList) owner.spans).get(i + 1) : null;
			String time = current.getTime();
			// Each row may pick from one past the previous row's slot up to, but not including,
			// the next row's slot. Example: neighbours at slots 3 and 10 allow slots 4 to 9.
			int lowerBound = previous == null ? 0 : previous.getSelection() + 1;
			// A following row at slot 0 is treated like no following row, so the range runs to the
			// end of the day (48).
			int upperBound = next == null || (next.getSelection() == 0) ? 48 : next.getSelection();
			current.setOptions(time, Arrays.copyOfRange(BasalRateUtils.timeOptions, lowerBound, upperBound));
			if (next == null) {
				position = 48;
			} else {
				position = next.getSelection();
			}
			current.updateVisibility(position);
			i++;
		}
		owner.updateSummaryText();
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
	}

	public SpanSpinnerListener(TimeSpanController owner, int index) {
		this.owner = owner;
		this.index = index;
	}
}
