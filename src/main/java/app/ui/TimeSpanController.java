/*
 * Manages an ordered list of time rows, each with a start slot out of 48 per day and a rate. The
 * list sits in the Object field spans, which most methods cast to ArrayList<TimeRowView>.
 * relayoutSpans rebuilds the row views and listeners after any change. The span listeners keep
 * slot ranges ordered, then call updateSummaryText for the day's total and updateOkButton for the
 * dialog's confirm button. bindViews reuses the same untyped fields for activity views.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import app.format.NumberFormatter;
import app.insulin.BasalRateUtils;
import com.garrotix.activities.BaseActivity;
import app.listeners.DispatchingCallback;
import app.ui2.AdsManager;
import app.ui2.UiHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garrotix.R;
import com.garrotix.fragments.MainMenu;

import java.util.ArrayList;
import java.util.Arrays;

public final class TimeSpanController {
	public KeyEvent.Callback host;
	public Object owner;
	public Object scrollView;
	public ViewGroup drawer;
	public View summaryView;
	public Object spans;
	public CharSequence timeTable;
	public CharSequence rowLabel;
	/** The toolbar title while the start drawer is closed (timeTable while it is open). */
	public CharSequence defaultTime;
	public Object rateSource;
	public static MainMenu mainMenu;

	/**
	 * Clears the container and detaches every row's listeners first, so no old, wrongly indexed
	 * listener stays attached. It then adds the rows back in order.
	 */
	public void relayoutSpans(TimeRowView target) {
		drawer.removeAllViews();
		ArrayList<TimeRowView> rows = (ArrayList<TimeRowView>) spans;

		for (TimeRowView row : rows) {
			row.rateHint.setOnClickListener(null);
			row.extraLabel.setOnClickListener(null);
			row.timeSpinner.setOnItemSelectedListener(null);
			row.selectedGroup = null;
		}

		TimeRowView previous = null;
		for (int index = 0; index < rows.size(); index++) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (index == 0) {
				// RelativeLayout rule 10 (align parent top, true) pins the first row. Rule 3
				// (below) puts each later row under the row before it.
				params.addRule(10, -1);
			} else {
				params.addRule(3, previous.getId());
			}
			previous = rows.get(index);

			TimeRowView prevRow = index > 0 ? rows.get(index - 1) : null;
			TimeRowView nextRow = index < rows.size() - 1 ? rows.get(index + 1) : null;

			String t = previous.getTime();

			int start, end;
			if (prevRow == null) {
				start = 0;
			} else {
				start = prevRow.getSelection() + 1;
			}

			// Same slot-range rule as SpanSpinnerListener: one past the previous row up to the
			// next row, with 0 or no next row meaning 48.
			if (nextRow == null || (nextRow.getSelection() == 0)) {
				end = 48;
			} else {
				end = nextRow.getSelection();
			}
			previous.setOptions(t, Arrays.copyOfRange(BasalRateUtils.timeOptions, start, end));
			previous.updateVisibility((nextRow == null) ? 48 : nextRow.getSelection());

			View.OnClickListener addListener, deleteListener;

			addListener = new SpanButtonListener(this, index, 0);

			// The first row gets no delete listener, so it can never be removed and the list never
			// becomes empty through the UI.
			if (index == 0) {
				deleteListener = null;
			} else {
				deleteListener = new SpanButtonListener(this, index, 1);
			}
			SpanSpinnerListener listener = new SpanSpinnerListener(this, index);

			previous.rateHint.setOnClickListener(addListener);
			previous.extraLabel.setOnClickListener(deleteListener);
			previous.timeSpinner.setOnItemSelectedListener(listener);
			previous.selectedGroup = this;
			previous.setLayoutParams(params);
			previous.setEnabled(true);
			drawer.addView(previous);
		}

		drawer.requestLayout();
		// The newly inserted row's rate input is scrolled into view and focused.
		if (target != null) {
			View focused = target.rateInput;
			if (focused != null) {
				((ScrollView) scrollView).requestChildFocus(drawer, focused);
				focused.requestFocus();
			}
		}
	}

	/**
	 * Counts rows whose rate is not exactly zero.
	 */
	public int countNonZeroSpans() {
		int count = 0;
		for (TimeRowView row : (ArrayList<TimeRowView>) spans) {
			float value = row.getRate();
			if (value != 0.0f) count++;
		}
		return count;
	}

	public void bindViews(BaseActivity activity) {
		drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		summaryView = (FrameLayout) activity.findViewById(R.id.button_frame);
		mainMenu = (MainMenu) activity.findViewById(R.id.main_menu);
		host = (LinearLayout) activity.findViewById(R.id.span_container);
		spans = (FloatingActionButton) activity.findViewById(R.id.fab);
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((FloatingActionButton) spans).getLayoutParams();

		// The floating button's bottom margin is 98 dp on large screens and 58 dp otherwise when
		// ads are enabled, and 8 dp with ads off.
		if (AdsManager.adsEnabled) {
			if (UiHelper.isLargeScreen(activity))
				layoutParams.bottomMargin = (int) UiHelper.dpToPx(98, activity.getResources());
			else
				layoutParams.bottomMargin = (int) UiHelper.dpToPx(58, activity.getResources());
		} else {
			layoutParams.bottomMargin = (int) UiHelper.dpToPx(8, activity.getResources());
		}
		((FloatingActionButton) spans).setLayoutParams(layoutParams);

		// The button is only shown, with a click handler, while BaseActivity.actionPending is set.
		if (BaseActivity.actionPending) {
			((FloatingActionButton) spans).setVisibility(View.VISIBLE);
			((FloatingActionButton) spans).setOnClickListener(new ClickHandler(activity, 18));
		} else ((FloatingActionButton) spans).setVisibility(View.GONE);

		mainMenu.setOnCloseDrawer(new DispatchingCallback(this, 2));
		activity.finishSetup();
	}

	/**
	 * Seeds an empty list with one row at slot 0. Its rate is the first value parsed from
	 * rateSource, or 0 if none parses.
	 */
	public void ensureFirstSpan() {
		ArrayList<TimeRowView> list = (ArrayList<TimeRowView>) spans;

		if (list.size() == 0) {
			Object sharedState = TimeRowView.idCounter;
			TimeRowView row = new TimeRowView(
				(FragmentActivity) host,
				this,
				BasalRateUtils.labelMap,
				(String) rowLabel
			);
			float[] rates = BasalRateUtils.parseRates((String) rateSource, true);
			float rate = rates.length > 0 ? rates[0] : 0;
			row.setValues(0, rate, 0);
			list.add(row);
		}
	}

	public void reload() {
		BaseActivity activity = (BaseActivity) owner;
		bindViews(activity);
		mainMenu.refreshState();
	}

	public void updateSummaryText() {
		TextView textView = (TextView) summaryView;

		// Without a summary view there is nothing to update.
		if (textView == null) {
			return;
		}

		// Each row's rate lands in the slot it starts at. Two rows on the same slot keep the later
		// row's rate.
		float[] dailyDose = new float[48];
		for (TimeRowView row : (ArrayList<TimeRowView>) spans) {
			dailyDose[row.getSelection()] = row.getRate();
		}

		float total = 0;
		int index = 1;
		int start = 0;

		// A new segment starts only at a slot with a non-zero rate, so a zero-rate row extends the
		// rate before it. Each slot adds half its rate. Example: rate 1 from slot 0 and 2 from
		// slot 12 give 12*1/2 + 36*2/2 = 42.
		while (index < 48) {
			if (dailyDose[index] != 0) {
				total += ((index - start) * dailyDose[start]) / 2.0f;
				start = index;
			}
			index++;
		}

		// The last segment runs to the end of the day.
		total += ((48 - start) * dailyDose[start]) / 2.0f;

		StringBuilder sb = new StringBuilder();
		sb.append("<b> ").append(((FragmentActivity) host).getString(R.string.daily_total_amount)).append(":</b> ");
		NumberFormatter.format(total, 3, true, sb, " ");
		sb.append(((FragmentActivity) host).getString(R.string.unit_u));
		textView.setText(UiHelper.toSpanned(sb.toString()));
	}

	public void updateOkButton() {
		if ((AlertDialog) owner != null) {
			int points = countNonZeroSpans();
			// Button -1 is the dialog's positive button. It is enabled when the first row's rate
			// is non-zero or no row has a non-zero rate; this assumes spans is not empty.
			boolean isStart = ((TimeRowView) ((ArrayList) spans).get(0)).getRate() == 0.0f;

			((AlertDialog) owner).getButton(-1).setEnabled(!isStart || points == 0);
		}
	}
}
