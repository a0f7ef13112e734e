/*
 * Handles the add and delete buttons of one time row. Action 0 inserts a new row directly after
 * row index. Its time is set to the option one past that row's selected slot. Any other action
 * removes row index. Either way the rows are re-laid out and the summary and OK button are
 * refreshed.
 */
package app.ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.insulin.BasalRateUtils;

import java.util.ArrayList;

public final class SpanButtonListener implements View.OnClickListener {
	public final int action;
	public final TimeSpanController owner;
	public final int index;

	@Override
	public final void onClick(View v) {
		switch (action) {
			case 0:
				TimeSpanController owner = this.owner;
				TimeRowView newRow = new TimeRowView((FragmentActivity) owner.host, owner, BasalRateUtils.labelMap, (String) owner.rowLabel);
				// The new row starts one slot after the clicked row, so it sorts directly after
				// it.
				newRow.setTime(BasalRateUtils.timeOptions[((TimeRowView) ((ArrayList) owner.spans).get(index)).getSelection() + 1]);
				if (index + 1 == ((ArrayList) owner.spans).size()) {
					((ArrayList) owner.spans).add(newRow);
				} else {
					((ArrayList) owner.spans).add(index + 1, newRow);
				}
				// relayoutSpans must run after any insert or removal. It rebuilds every row's
				// listeners with fresh indexes, and the listeners created before the change still
				// hold the old ones.
				owner.relayoutSpans(newRow);
				owner.updateSummaryText();
				owner.updateOkButton();
				break;
			default:
				((ArrayList) this.owner.spans).remove(index);
				this.owner.relayoutSpans(null);
				this.owner.updateSummaryText();
				this.owner.updateOkButton();
				break;
		}
	}

	public SpanButtonListener(TimeSpanController owner, int index, int action) {
		this.action = action;
		this.owner = owner;
		this.index = index;
	}
}
