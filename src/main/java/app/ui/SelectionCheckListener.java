/*
 * Handles check changes on a TimeSpanSelectionView's buttons. Mode 0 acts as a single choice:
 * checking a button selects it. Any other mode acts as a multi-choice: each change saves
 * preferences, and a button stays checked when unchecking it would leave none checked. In both
 * modes, checking buttons[4] while the filter is unbounded opens the range dialog instead.
 */
package app.ui;

import android.widget.CompoundButton;

import com.garrotix.fragments.TimeSpanSelectionView;

public final class SelectionCheckListener implements CompoundButton.OnCheckedChangeListener {
	public final int mode;
	public final TimeSpanSelectionView spanView;

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		// In mode 0, unchecking does nothing; only the newly checked button matters.
		switch (mode) {
			case 0:
				if (checked) {
					// Checking buttons[4] while the filter has no range set yet opens the dialog
					// instead of selecting.
					if (button == spanView.buttons[4] && spanView.filter.isUnbounded()) {
						TimeSpanSelectionView.openDialog(spanView);
						return;
					} else {
						spanView.selectButton(button);
						return;
					}
				}
				return;
			default:
				if (checked) {
					if (button == spanView.buttons[4] && spanView.filter.isUnbounded()) {
						TimeSpanSelectionView.openDialog(spanView);
						return;
					} else {
						spanView.savePreferences();
						return;
					}
				} else {
					// Re-checking the button keeps at least one choice active before the state is
					// saved.
					if (!spanView.hasAnyChecked()) {
						button.setChecked(true);
					}
					spanView.savePreferences();
					return;
				}
		}
	}

	public SelectionCheckListener(TimeSpanSelectionView spanView, int mode) {
		this.mode = mode;
		this.spanView = spanView;
	}
}
