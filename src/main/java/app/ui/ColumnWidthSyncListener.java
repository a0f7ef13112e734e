/*
 * Runs once after the first layout pass and sets three header labels' minimum widths to the
 * measured widths of the first time row's spinner, rate input and unit label, so the header
 * columns line up with the rows beneath them.
 */
package app.ui;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui2.AppUtils;

import java.util.ArrayList;

public final class ColumnWidthSyncListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final TextView firstLabel;
	public final TextView thirdLabel;
	public final RelativeLayout layout;
	public final TextView secondLabel;
	public final TimeSpanController owner;

	@Override
	public final void onGlobalLayout() {
		// The listener removes itself before doing anything else, so later layout passes do not
		// repeat the work; older platform levels only offer the differently named removal call.
		if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
			layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		} else {
			layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
		// Precondition: owner.spans must hold at least one TimeRowView, since row 0 is read
		// without a size check; its widths are only valid once it has been measured.
		firstLabel.setMinWidth(((TimeRowView) ((ArrayList) owner.spans).get(0)).timeSpinner.getWidth());
		secondLabel.setMinWidth(((TimeRowView) ((ArrayList) owner.spans).get(0)).rateInput.getWidth());
		thirdLabel.setMinWidth(((TimeRowView) ((ArrayList) owner.spans).get(0)).unitLabel.getWidth());
		// The new minimum widths take effect only after another layout pass, so one is requested
		// here.
		layout.requestLayout();
	}

	public ColumnWidthSyncListener(TimeSpanController owner, RelativeLayout layout, TextView firstLabel, TextView secondLabel, TextView thirdLabel) {
		this.owner = owner;
		this.layout = layout;
		this.firstLabel = firstLabel;
		this.secondLabel = secondLabel;
		this.thirdLabel = thirdLabel;
	}
}
