/*
 * Renders diary log entries from a database cursor as rows of a list. newView inflates a row and
 * stores each child view as a tag under its own id, so that getCachedView can return it without
 * searching the tree on every bind. bindView reads the entry at the cursor's position, sets up the
 * swipe state and shows the date header only on the first row of each calendar day. It then passes
 * to the static bindEntryFields, which fills or hides each field view. getView wraps the base
 * adapter to apply the highlighted-row background. The static swipe fields are shared by every
 * instance, so the one open row survives rebinding and recycling.
 */
package app.diary.list;

import androidx.core.content.ContextCompat;

import app.ble.BleServiceStarter;

import app.database.EntryStore;
import app.database.CategoryCache;
import app.database.LogEntry;

import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

import app.listeners.ClickActionListener;

import app.setup.listeners.SetupResultListener;

import app.sync.ReportUtils;

import app.ui.ClickHandler;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.fragments.ImageButton;

import java.lang.ref.Reference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ru.rambler.libs.swipe_layout.SwipeLayout;

public final class HistoryAdapter extends CursorAdapter {
	/**
	 * Holds the externalId of the row whose swipe layout should be open. bindView compares it with
	 * each entry's externalId. It starts at -1, so no row is restored open unless an entry's
	 * externalId is -1.
	 */
	public static long openItemId = -1;

	/**
	 * Offset passed to setOffset when the row matching openItemId is bound again.
	 */
	public static int swipeOffset;

	/**
	 * Set by bindView to the swipe layout currently showing openItemId's row. Because it is
	 * static, it keeps a reference to that row's view across adapter instances.
	 */
	public static SwipeLayout openSwipeLayout;

	public static boolean swipeEnabledDefault = true;
	/**
	 * Both flags are fixed in the constructor and passed to bindEntryFields, where they decide
	 * whether bolus and basal lines get the "?" validation marker.
	 */
	public final boolean showPrimaryStats;
	public final boolean showSecondaryStats;

	public SelectionListener listener = null;
	/**
	 * Raw set of entry ids. When it is non-empty, every row whose entryId is not in it shows the
	 * selected_background view. contains relies on equals, so the elements must be the same boxed
	 * type as entryId to match.
	 */
	public Set highlightedIds = new HashSet();
	/**
	 * Starts false. bindView reads it on every bind, both to enable swiping and to decide whether
	 * the swipe and quick-edit listeners are attached.
	 */
	public boolean swipeEnabled = false;
	/**
	 * Cursor position drawn with the item_selected background. The default of -1 matches no row,
	 * because positions start at 0.
	 */
	public int highlightedPosition = -1;

	public HistoryAdapter(Context context, Cursor c) {
		super(context, c, 0);

		UiHelper.initScaledDrawables(context);

		PreferenceHelper.isFeatureFlagEnabled();
		// Index 0 of the returned counts drives showPrimaryStats and index 1 drives
		// showSecondaryStats. For example, {1, 0} turns on bolus markers only.
		int[] bolusResult = BleServiceStarter.countBolusBasalDevices(context);
		showPrimaryStats = bolusResult[0] > 0;
		showSecondaryStats = bolusResult[1] > 0;
	}

	/**
	 * The base getView reuses convertView or calls newView, and then calls bindView. The
	 * background is chosen afterwards on every call, so a recycled view never keeps the highlight
	 * of the position it showed before.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		ViewGroup layout = (ViewGroup) view.getTag(R.id.item_layout);
		if (position == highlightedPosition) {
			layout.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.item_selected));
		} else {
			layout.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.item_background));
		}

		return view;
	}

	/**
	 * Caches every child view as a tag keyed by its own id; bindView and bindEntryFields read them
	 * back through getCachedView. The font scale is applied once here, at inflation, not on each
	 * bind.
	 */
	@Override
	public View newView(final Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.history_item, parent, false);

		view.setTag(R.id.item_layout, view.findViewById(R.id.item_layout));
		view.setTag(R.id.item_date, view.findViewById(R.id.item_date));
		view.setTag(R.id.item_icon, view.findViewById(R.id.item_icon));
		view.setTag(R.id.item_time, view.findViewById(R.id.item_time));
		view.setTag(R.id.item_type, view.findViewById(R.id.item_type));
		view.setTag(R.id.item_photo, view.findViewById(R.id.item_photo));
		view.setTag(R.id.item_glucose_badge, view.findViewById(R.id.item_glucose_badge));
		view.setTag(R.id.item_glucose, view.findViewById(R.id.item_glucose));
		view.setTag(R.id.item_glucose_carbs, view.findViewById(R.id.item_glucose_carbs));
		view.setTag(R.id.item_bolus, view.findViewById(R.id.item_bolus));
		view.setTag(R.id.item_basal, view.findViewById(R.id.item_basal));
		view.setTag(R.id.item_extra, view.findViewById(R.id.item_extra));
		view.setTag(R.id.item_medications, view.findViewById(R.id.item_medications));
		view.setTag(R.id.item_recovery, view.findViewById(R.id.item_recovery));
		view.setTag(R.id.item_weight, view.findViewById(R.id.item_weight));
		view.setTag(R.id.item_type_details, view.findViewById(R.id.item_type_details));
		view.setTag(R.id.item_a1c, view.findViewById(R.id.item_a1c));
		view.setTag(R.id.item_cholesterol, view.findViewById(R.id.item_cholesterol));
		view.setTag(R.id.item_notes, view.findViewById(R.id.item_notes));
		view.setTag(R.id.item_fat, view.findViewById(R.id.item_fat));
		view.setTag(R.id.item_barcode, view.findViewById(R.id.item_barcode));
		view.setTag(R.id.item_flag_icon, view.findViewById(R.id.item_flag_icon));
		view.setTag(R.id.swipe_layout, view.findViewById(R.id.swipe_layout));
		view.setTag(R.id.quick_edit, view.findViewById(R.id.quick_edit));
		view.setTag(R.id.selected_background, view.findViewById(R.id.selected_background));

		UiHelper.applyTextScale(view, PreferenceHelper.getFontScale());

		return view;
	}

	/**
	 * Returns the view stored as a tag under id. If the view carries no tag under that id, it
	 * falls back to findViewById. This lets bindEntryFields also work on views that newView did
	 * not create.
	 */
	public static View getCachedView(int id, View parent) {
		View view = (View) parent.getTag(id);
		if (view == null) {
			view = parent.findViewById(id);
		}
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		new SimpleDateFormat("EEE, " + PreferenceHelper.getTimeFormatPattern(context));
		// The header pattern is the user's date format followed by the full weekday name.
		SimpleDateFormat dateDf = new SimpleDateFormat(PreferenceHelper.getDateFormat() + ", EEEE");

		LogEntry entry = EntryStore.entryFromCursor(cursor);
		int position = cursor.getPosition();

		SwipeLayout layout = (SwipeLayout) getCachedView(R.id.swipe_layout, view);
		layout.setSwipeEnabled(swipeEnabled);

		// The row's click listener receives the cursor position and entry captured at bind time,
		// so it must be replaced on every bind of a recycled view.
		layout.setOnClickListener(new ClickActionListener(this, position, entry, 2));

		// Swipe state is only touched when swiping is enabled. A recycled layout may still carry
		// another entry's open offset, which is why the non-matching case resets it.
		if (swipeEnabled) {
			// Restores the open row and records its layout in the static field, so the row stays
			// open after the list scrolls or the data is refreshed.
			if (entry.externalId == openItemId) {
				layout.setOffset(swipeOffset);
				openSwipeLayout = layout;
			} else {
				// Reset the row to its closed position, stopping any running animation first
				layout.reset();
			}

			layout.setOnSwipeListener(new SetupResultListener(entry, 3));

			ImageButton quickEditButton = (ImageButton) getCachedView(R.id.quick_edit, view);
			quickEditButton.setOnClickListener(new ClickHandler(this, 23));
		}

		TextView dateView = (TextView) getCachedView(R.id.item_date, view);
		view.setTag(R.id.item_date, view.findViewById(R.id.item_date));
		// The date header is shown on the first row, or when the previous row falls on another
		// calendar day. For example, entries at 10:00 and 08:00 on the same date give the second
		// row no header. Each side uses its own entry's Calendar fields.
		Calendar calendar = entry.toCalendar();
		if (!cursor.isFirst()) {
			cursor.moveToPrevious();
			LogEntry sameDayEntry = EntryStore.entryFromCursor(cursor);
			Calendar sameDayCal = sameDayEntry.toCalendar();

			if (calendar.get(Calendar.YEAR) == sameDayCal.get(Calendar.YEAR)
					&& calendar.get(Calendar.MONTH) == sameDayCal.get(Calendar.MONTH)
					&& calendar.get(Calendar.DAY_OF_MONTH) == sameDayCal.get(Calendar.DAY_OF_MONTH)) {
				dateView.setVisibility(View.GONE);
			} else {
				dateView.setVisibility(View.VISIBLE);
			}
			// Moves the cursor back to this row's position, which the adapter expects to be
			// unchanged after bindView returns.
			cursor.moveToNext();
		} else {
			dateView.setVisibility(View.VISIBLE);
		}

		// The text is set even when the header is hidden, so the row is complete whenever its
		// visibility changes.
		dateView.setText(UiHelper.toSpanned("<b>" + dateDf.format(new Date(calendar.getTimeInMillis())) + "</b>"));

		bindEntryFields(context,
				view, entry,
				false, showPrimaryStats, showSecondaryStats);

		// An empty or null set hides the background on all rows. Otherwise it is shown only on
		// rows whose entries are not in the set.
		View backgroundView = getCachedView(R.id.selected_background, view);
		if (highlightedIds != null && !this.highlightedIds.isEmpty() && !this.highlightedIds.contains(entry.entryId)) {
			backgroundView.setVisibility(View.VISIBLE);
		} else {
			backgroundView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills each field of a row from entry and hides the views for values that are zero, empty or
	 * null. compact shows a full date and time in place of weekday plus time. The two stats flags
	 * control the validation markers. Being static and public, it can bind any view that has these
	 * child ids.
	 */
	public static void bindEntryFields(Context context,
									   View view, LogEntry entry,
									   boolean compact, boolean showPrimaryStats, boolean showSecondaryStats) {
		// Both formatters are switched to the entry's own time zone below, so times show the
		// wall-clock time at which the entry was made, not device time.
		SimpleDateFormat timeDf = new SimpleDateFormat("EEE, " + PreferenceHelper.getTimeFormatPattern(context));
		SimpleDateFormat dateDf = new SimpleDateFormat(PreferenceHelper.getDateFormat() + " " + PreferenceHelper.getTimeFormatPattern(context));

		Calendar calendar = entry.toCalendar();

		ImageView iconView = (ImageView) getCachedView(R.id.item_icon, view);

		// Recent means synced within 3 × 3600 × 1000 = 10,800,000 ms (three hours). A syncTime of
		// 0 gives a huge difference and false. A syncTime in the future gives a negative
		// difference and true.
		boolean recentlySynced = System.currentTimeMillis() - entry.syncTime < 3 * 3600 * 1000;

		TextView timeView = (TextView) getCachedView(R.id.item_time, view);
		if (recentlySynced) {
			BitmapDrawable icon = UiHelper.scaledIcon;
			// The tint is applied to the shared UiHelper drawable itself, so every row showing it
			// uses the same colour.
			androidx.core.graphics.drawable.DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.material_blue_500));

			timeView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		} else {
			// Clears the sync icon so that a recycled view does not keep it.
			timeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		TextView typeView = (TextView) getCachedView(R.id.item_type, view);
		typeView.setText(UiHelper.toSpanned("<b>" + CategoryCache.getName(entry.sourceType) + "</b>"));

		int drawableId = 0;
		// Maps sourceType to an icon. The pairs 1/11, 3/12 and 5/13 share icons. Value 8, values
		// above 15 and negatives fall to the snack icon.
		switch (entry.sourceType) {
			case 0:
				drawableId = R.drawable.mealtype_unknown;
				break;
			case 1:
			case 11:
				drawableId = R.drawable.mealtype_breakfast;
				break;
			case 2:
				drawableId = R.drawable.mealtype_latemeal;
				break;
			case 3:
			case 12:
				drawableId = R.drawable.mealtype_exercise;
				break;
			case 4:
				drawableId = R.drawable.mealtype_lunch;
				break;
			case 5:
			case 13:
				drawableId = R.drawable.mealtype_meal;
				break;
			case 6:
				drawableId = R.drawable.mealtype_beforebed;
				break;
			case 7:
				drawableId = R.drawable.mealtype_sleep;
				break;
			case 9:
				drawableId = R.drawable.mealtype_fasting;
				break;
			case 10:
				drawableId = R.drawable.mealtype_wakeup;
				break;
			case 14:
				drawableId = R.drawable.mealtype_dinner;
				break;
			case 15:
				drawableId = R.drawable.mealtype_bedtime;
				break;
			default:
				drawableId = R.drawable.mealtype_snack;
				break;
		}
		iconView.setImageResource(drawableId);

		Date date = new Date(calendar.getTimeInMillis());
		dateDf.setTimeZone(calendar.getTimeZone());
		timeDf.setTimeZone(calendar.getTimeZone());
		if (compact) {
			timeView.setText(UiHelper.toSpanned("<b>" + dateDf.format(date) + "</b>"));
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("<b>").append(timeDf.format(date)).append("</b>");

			// Show the time zone when it differs from the local one
			if (!entry.isSameTimeZone()) {
				String hexColor = UiHelper.getHexColor(context, R.color.material_grey_600);

				SimpleDateFormat tzDf = new SimpleDateFormat("ZZZZZ", Locale.US);
				tzDf.setTimeZone(calendar.getTimeZone());
				String tz = " <sup><small><font color=\"" + hexColor + "\">" + tzDf.format(calendar.getTime()) + "</font></small></sup>";

				builder.append(tz);
			}
			timeView.setText(UiHelper.toSpanned(builder.toString()));
		}

		ImageView photoView = (ImageView) getCachedView(R.id.item_photo, view);
		// When modifiedTime is positive, it loads the photo stored under the entryId for the
		// current user and sizes it to 32dp (64 px at density 2.0). Otherwise it collapses the
		// view to width 0, since a recycled row may have shown a photo.
		if (entry.modifiedTime > 0) {
			photoView.setImageBitmap(UiHelper.loadPhoto(context, PreferenceHelper.getCurrentUserId(), "" + entry.entryId));
			int dp32 = (int) UiHelper.dpToPx(32.0F, context.getResources());
			photoView.setMaxWidth(dp32);
			photoView.getLayoutParams().width = dp32;
		} else {
			photoView.getLayoutParams().width = 0;
			photoView.setMaxWidth(0);
		}

		ImageView flagView = (ImageView) getCachedView(R.id.item_flag_icon, view);
		// Shows the flag only when the feature flag is on and bit 0 of flagBits is set. For
		// example, flagBits 5 shows it and flagBits 4 does not. The shared slider drawable is
		// tinted in place.
		if (PreferenceHelper.isFeatureFlagEnabled() && ((entry.flagBits & 1) != 0)) {
			Drawable res = UiHelper.sliderIcon;
			androidx.core.graphics.drawable.DrawableCompat.setTint(res, ContextCompat.getColor(context, R.color.warning));
			flagView.setImageDrawable(res);
			flagView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			flagView.getLayoutParams().width = 0;
		}

		TextView glucose = (TextView) getCachedView(R.id.item_glucose, view);
		TextView glucoseBadge = (TextView) getCachedView(R.id.item_glucose_badge, view);
		// Any non-zero glucose is shown, negative values included. The display value is the raw
		// glucose truncated to one decimal, or StatsEngine.toMgDl of the untruncated value when
		// the unit is mg/dL. The colour is always derived from the truncated raw value and
		// sourceType.
		if (entry.glucose != 0) {
			String str = context.getString(R.string.glucose);

			float gValue = AppUtils.truncateOneDecimal(entry.glucose);
			if (PreferenceHelper.isGlucoseUnitMgDl()) {
				gValue = StatsEngine.toMgDl(entry.glucose);
			}

			glucose.setVisibility(View.VISIBLE);
			glucoseBadge.setVisibility(View.VISIBLE);
			// Sensor entries are dimmed: they draw the badge at 0.4 alpha and the arrow at 100/255, about 39%.
			glucoseBadge.setAlpha(entry.isSensor ? 0.4f : 1);
			glucose.setText(UiHelper.toSpanned(str + ":&nbsp;<b>"
					+ "<b><font color=\"" + UiHelper.getHexColor(context, ReportUtils.getCarbColorResId(AppUtils.truncateOneDecimal(entry.glucose), entry.sourceType)) + "\">"
					+ AppUtils.formatTrimmed(gValue, 1) + "</font></b>"
					+ "</b>&nbsp;" + PreferenceHelper.getGlucoseUnit()));
			// A trailing "!" marks an estimated reading.
			glucoseBadge.setText("" + AppUtils.formatTrimmed(gValue, 1) + (entry.isFlag0Set() ? "!" : ""));

			int backgroundId = 0, arrowId = 0;
			// Low colours (green, yellow) take a down arrow and higher ones take an up arrow. The
			// lookups below expect one of these five colours; for any other, both ids stay 0.
			switch (ReportUtils.getCarbColorResId(AppUtils.truncateOneDecimal(entry.glucose), entry.sourceType)) {
				case R.color.material_green_500:
					backgroundId = R.drawable.round_green;
					arrowId = R.drawable.icon_arrow_down_green;
					break;
				case R.color.material_yellow_500:
					backgroundId = R.drawable.round_yellow;
					arrowId = R.drawable.icon_arrow_down_yellow;
					break;
				case R.color.material_orange_500:
					backgroundId = R.drawable.round_orange;
					arrowId = R.drawable.icon_arrow_up_orange;
					break;
				case R.color.material_deep_orange_500:
					backgroundId = R.drawable.round_deep_orange;
					arrowId = R.drawable.icon_arrow_up_deep_orange;
					break;
				case R.color.material_red_500:
					backgroundId = R.drawable.round_red;
					arrowId = R.drawable.icon_arrow_up_red;
					break;
			}

			// mutate gives this drawable its own state, so the alpha change does not affect other
			// drawables loaded from the same resource.
			Drawable indicator = ContextCompat.getDrawable(context, arrowId).mutate();
			indicator.setAlpha(entry.isSensor ? 100 : 255);

			Drawable background = ContextCompat.getDrawable(context, backgroundId);
			glucoseBadge.setBackgroundDrawable(background);
			// The arrow goes on the left. The capped icon goes on the right only when tagOrder is
			// 0 or more.
			glucose.setCompoundDrawablesWithIntrinsicBounds(indicator, null, entry.tagOrder < 0 ? null : UiHelper.cappedIcon, null);
		} else {
			glucose.setVisibility(View.GONE);
			// INVISIBLE keeps the badge's layout space, while the text line is removed with GONE.
			glucoseBadge.setVisibility(View.INVISIBLE);
		}

		TextView glucoseCarbs = (TextView) getCachedView(R.id.item_glucose_carbs, view);
		// In mg/dL mode the shown value is insulinDose × 5.81 rounded half up: 2.0 gives 11.62 +
		// 0.5 = 12.12, which becomes 12. The colour, label and icon tint still use the truncated
		// unconverted amount.
		if (entry.insulinDose > 0) {
			float carbAmount = AppUtils.truncateOneDecimal(entry.insulinDose);
			float carbs = carbAmount;

			if (PreferenceHelper.isKetonesMgDl()) {
				carbs = (int) (entry.insulinDose * 5.81F + 0.5F);
			}

			glucoseCarbs.setVisibility(View.VISIBLE);

			StringBuilder builder = new StringBuilder();

			String hexCarbColor = UiHelper.getHexColor(context, ReportUtils.getInsulinColorResId(carbAmount));

			String newLine = builder.length() > 0 ? "  " : "";
			String title = context.getString(R.string.carb);
			String value = AppUtils.formatTrimmed(carbs, 1);

			builder.append(newLine).append(title).append(":").append('\u00A0').append("<b><font color=\"" + hexCarbColor + "\">").append(value);
			builder.append("(").append(PreferenceHelper.getGlucoseScoreLabel(carbAmount, true)).append(")").append("</font></b>");
			glucoseCarbs.setText(UiHelper.toSpanned(builder.toString()));

			int carbColorInt = ContextCompat.getColor(context, ReportUtils.getInsulinColorResId(carbAmount));
			Drawable drawable = ContextCompat.getDrawable(context, R.drawable.icon_food).mutate();
			// SRC_ATOP recolours the mutated icon's opaque pixels with the amount's colour.
			drawable.setColorFilter(carbColorInt, PorterDuff.Mode.SRC_ATOP);

			glucoseCarbs.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		} else {
			glucoseCarbs.setVisibility(View.GONE);
		}

		TextView bolus = (TextView) getCachedView(R.id.item_bolus, view);
		// The line shows the medication name, the formatted bolus total and the unit label chosen
		// by total insulin.
		if (entry.hasInsulin()) {
			bolus.setVisibility(View.VISIBLE);
			StringBuilder tempName = new StringBuilder();
			tempName.append(PreferenceHelper.getMedicationName(entry.activity, true)).append(":&nbsp;<b>").append(LogEntry.formatCorrection(context, entry.getTotalBolus(), entry.extraBolus, entry.exerciseLevel, true)).append("</b>&nbsp;");
			tempName.append(PreferenceHelper.getUnitLabelForCount(entry.getTotalInsulin()));

			// When primary stats are on and the flags bit with value 2 is clear, a warning "?" and
			// validation background are added. Flags 3 shows no marker; flags 4 shows it.
			if (showPrimaryStats && (entry.flags & 2) != 2) {
				tempName.append("<b><font color=\"")
						.append(UiHelper.getHexColor(context, R.color.warning))
						.append("\">&nbsp;&nbsp;?</font></b>");

				bolus.setBackground(ContextCompat.getDrawable(context, R.drawable.validation_required_background));
			} else {
				// A transparent background clears any validation background left on a recycled
				// view.
				bolus.setBackgroundColor(0);
			}

			bolus.setText(UiHelper.toSpanned(tempName.toString()));

			// Keeps whatever left drawable the view already has and only swaps the right icon,
			// based on sortOrder.
			if (entry.sortOrder > -1) {
				bolus.setCompoundDrawablesWithIntrinsicBounds(bolus.getCompoundDrawables()[0], null, UiHelper.heightCappedIcon, null);
			} else {
				bolus.setCompoundDrawablesWithIntrinsicBounds(bolus.getCompoundDrawables()[0], null, null, null);
			}
		} else {
			bolus.setVisibility(View.GONE);
		}

		TextView basal = (TextView) getCachedView(R.id.item_basal, view);
		// The line appears for a positive basal, or for recordOrder above -1 alone, in which case
		// it shows only the minutes string.
		if (entry.basal > 0 || entry.recordOrder > -1) {
			basal.setVisibility(View.VISIBLE);
			if (entry.basal > 0) {
				StringBuilder tempName = new StringBuilder();
				String ADVANCED_SYMBOL = "";

				String medicationName = PreferenceHelper.getMedicationName(entry.carbSource, false);
				String basalAmount = "";
				// Test entries take their name from activity, use three decimals, add the symbol
				// and get a per-hour suffix. Other entries use carbSource and two decimals.
				if (entry.isTest) {
					medicationName = PreferenceHelper.getMedicationName(entry.activity, true);
					basalAmount = AppUtils.formatFloat(entry.basal, true, 3);
					ADVANCED_SYMBOL = "&#8593;";
				} else {
					basalAmount = AppUtils.formatFloat(entry.basal, true, 2);
				}

				tempName.append(medicationName)
						.append(":&nbsp;<b>")
						.append(basalAmount)
						.append(UiHelper.toSpanned(ADVANCED_SYMBOL))
						.append("</b>&nbsp;")
						.append(PreferenceHelper.getUnitLabelForCount(entry.basal))
						.append(entry.isTest ? "/h" : "");

				// The validation marker applies only to non-test entries, with secondary stats on
				// and the flags bit with value 4 clear.
				if (showSecondaryStats && !entry.isTest && (entry.flags & 4) != 4) {
					tempName.append("<b><font color=\"")
							.append(UiHelper.getHexColor(context, R.color.warning))
							.append("\">&nbsp;&nbsp;?</font></b>");

					basal.setBackground(ContextCompat.getDrawable(context, R.drawable.validation_required_background));
				} else {
					basal.setBackgroundColor(0);
				}

				basal.setText(UiHelper.toSpanned(tempName.toString()));
			} else {
				basal.setBackgroundColor(0);
				basal.setText(R.string.minutes);
			}

			if (entry.recordOrder > -1) {
				basal.setCompoundDrawablesWithIntrinsicBounds(basal.getCompoundDrawables()[0], null, UiHelper.heightCappedIcon, null);
			} else {
				basal.setCompoundDrawablesWithIntrinsicBounds(basal.getCompoundDrawables()[0], null, null, null);
			}
		} else {
			basal.setVisibility(View.GONE);
		}

		// Builds a semicolon-separated run of the insulin, sugars, fiber and pulse values that are
		// positive. For example, sugar 5 and pulse 72 give "<sugars>: 5; <pulse>: 72; ". An empty
		// result hides the view.
		StringBuilder extra = new StringBuilder();
		if (entry.insulinDose > 0) {
			float insulinAmount = StatsEngine.convertToUnits(entry.insulinDose);
			extra.append(context.getString(R.string.insulin)).append(":") .append('\u00A0').append("<b>").append(AppUtils.formatTrimmed(insulinAmount, 1)).append("</b>;").append('\u00A0');
		}

		if (entry.sugar > 0) {
			extra.append(context.getString(R.string.sugars)).append(":") .append('\u00A0').append("<b>").append(AppUtils.formatTrimmed(entry.sugar, 1)).append("</b>;").append('\u00A0');
		}

		if (entry.fiberUnits > 0) {
			extra.append(context.getString(R.string.fiber_units)).append(":") .append('\u00A0').append("<b>").append(AppUtils.formatTrimmed(entry.fiberUnits, 1)).append("</b>;").append('\u00A0');
		}

		if (entry.pulse > 0) {
			extra.append(context.getString(R.string.pulse)).append(":").append('\u00A0').append("<b>").append(AppUtils.formatTrimmed(entry.pulse, 1)).append("</b>;").append('\u00A0');
		}

		TextView extraView = (TextView) getCachedView(R.id.item_extra, view);
		if (extra.length() != 0) {
			extraView.setVisibility(View.VISIBLE);
			extraView.setText(UiHelper.toSpanned(extra.toString()));
			setBadgeDrawable(entry, extraView, R.drawable.icon_cookie);
		} else {
			extraView.setVisibility(View.GONE);
		}

		String medications = entry.medicationsJson;
		TextView medicationsView = (TextView) getCachedView(R.id.item_medications, view);
		// Only null hides the line; an empty string is still passed to formatMedications.
		if (medications != null) {
			int hexColor = ContextCompat.getColor(context, R.color.material_yellow_500);
			// For example, a colour int of 0xFF112233 gives "ff112233", which becomes "112233".
			String colorString = Integer.toHexString(hexColor).substring(2); // Ignore leading FF

			medicationsView.setVisibility(View.VISIBLE);
			medicationsView.setText(UiHelper.toSpanned(entry.formatMedications("<br/>", colorString)));
		} else {
			medicationsView.setVisibility(View.GONE);
		}

		TextView recoveryView = (TextView) getCachedView(R.id.item_recovery, view);
		// Shown when any of the three values is positive. The stress/sleepQuality pair always
		// appears, zeros included: stress 3 with sleep 0 reads "3/0". Mood is added only when
		// positive.
		if (entry.stress > 0 || entry.sleepQuality > 0 || entry.mood > 0) {
			StringBuilder recoveryBuilder = new StringBuilder();
			recoveryView.setVisibility(View.VISIBLE);

			recoveryBuilder.append(context.getString(R.string.recovery)).append(":").append('\u00A0').append("<b>").append(entry.stress + "/" + entry.sleepQuality).append("</b>;\u00A0");
			if (entry.mood > 0) {
				recoveryBuilder.append(context.getString(R.string.mood)).append(":").append('\u00A0').append("<b>").append("" + entry.mood).append("</b>");
			}

			recoveryView.setText(UiHelper.toSpanned(recoveryBuilder.toString()));
		} else {
			recoveryView.setVisibility(View.GONE);
		}

		TextView weight = (TextView) getCachedView(R.id.item_weight, view);
		if (entry.weight > 0) {
			weight.setVisibility(View.VISIBLE);
			weight.setText(UiHelper.toSpanned(context.getString(R.string.weight) + ":" + '\u00A0' + "<b>" + AppUtils.formatFloat(entry.getWeightKg(), true, 1) +  "</b>"));

			setBadgeDrawable(entry, weight, R.drawable.icon_weighing_scale);
		} else {
			weight.setVisibility(View.GONE);
		}

		TextView illnessView = (TextView) getCachedView(R.id.item_type_details, view);
		if (entry.illness > 0) {
			StringBuilder illnessBuilder = new StringBuilder();
			illnessBuilder.append(context.getString(R.string.illness)).append(": <b>");
			// entry.illness indexes the illnesses array, so it must be below that array's length.
			// Index 0 is never shown because of the check above.
			illnessBuilder.append(context.getResources().getStringArray(R.array.illnesses)[entry.illness]).append(" ").append(entry.location).append(" ").append(context.getResources().getString(R.string.ago));

			if (entry.tags != null) {
				illnessBuilder.append(" (").append(entry.tags).append(")</b>");
			}

			illnessView.setVisibility(View.VISIBLE);
			illnessView.setText(UiHelper.toSpanned(illnessBuilder.toString()));

			setBadgeDrawable(entry, illnessView, R.drawable.icon_sick);
		} else {
			illnessView.setVisibility(View.GONE);
		}

		TextView a1cView = (TextView) getCachedView(R.id.item_a1c, view);
		// Driven by entry.height, converted through toHba1cMmol, shown to one decimal and followed
		// by the HbA1c unit label.
		if (entry.height > 0) {
			a1cView.setVisibility(View.VISIBLE);
			a1cView.setText(UiHelper.toSpanned(context.getString(R.string.a1c) + ":" + '\u00A0' + "<b>" + AppUtils.formatTrimmed(PreferenceHelper.toHba1cMmol(entry.height), 1) + PreferenceHelper.getHba1cUnitLabel() + "</b>"));
		} else {
			a1cView.setVisibility(View.GONE);
		}

		TextView cholesterolView = (TextView) getCachedView(R.id.item_cholesterol, view);
		// Shown when any of ketones, heartRate or steps is positive. The three are labelled as
		// total, LDL and HDL, and zeros are printed too. All three are converted with toCarbUnits
		// when the cholesterol unit is mg/dL.
		if (entry.ketones > 0 || entry.heartRate > 0 || entry.steps > 0) {
			cholesterolView.setVisibility(View.VISIBLE);

			StringBuilder cholesterolBuilder = new StringBuilder();
			cholesterolBuilder.append(context.getString(R.string.ketones)).append(":\u00A0<b>");

			float totalCholesterol = entry.ketones;
			float ldl = entry.heartRate;
			float hdl = entry.steps;
			if (PreferenceHelper.isCholesterolMgDl()) {
				totalCholesterol = StatsEngine.toCarbUnits(entry.ketones);
				ldl = StatsEngine.toCarbUnits(entry.heartRate);
				hdl = StatsEngine.toCarbUnits(entry.steps);
			}

			String valueStr = AppUtils.formatFloat(totalCholesterol, true, 2);
			String ldlStr = AppUtils.formatFloat(ldl, true, 2);
			String hdlStr = AppUtils.formatFloat(hdl, true, 2);

			cholesterolBuilder.append(valueStr).append("</b> ").append(PreferenceHelper.getCholesterolUnit()).append(", LDL:\u00A0<b>").append(ldlStr).append("</b>, HDL:\u00A0<b>").append(hdlStr).append("</b>");
			cholesterolView.setText(UiHelper.toSpanned(cholesterolBuilder.toString()));
		} else {
			cholesterolView.setVisibility(View.GONE);
		}

		TextView foodView = (TextView) getCachedView(R.id.item_fat, view);
		if (entry.fat > 0 || entry.hasNutrients()) {
			foodView.setVisibility(View.VISIBLE);

			StringBuilder foodBuilder = new StringBuilder();
			if (entry.fat > 0) {
				foodBuilder.append("<b>").append(context.getString(R.string.fat)).append("</b>").append(" ");
			}

			if (entry.hasNutrients()) {
				// The separator is added only when the fat label came first, so a row with both
				// reads as fat + nutrition and a row with one shows no separator.
				String separator = foodBuilder.length() > 0 ? "\u00A0+\u00A0" : "";
				foodBuilder.append(separator).append("<b>").append(context.getString(R.string.nutrition)).append("</b>").append(" ");
			}
			foodView.setText(UiHelper.toSpanned(foodBuilder.toString()));
		} else {
			foodView.setVisibility(View.GONE);
		}

		TextView notesView = (TextView) getCachedView(R.id.item_notes, view);
		String notes = entry.notes;
		if (notes == null || notes.isEmpty()) {
			notesView.setVisibility(View.GONE);
		} else {
			notesView.setVisibility(View.VISIBLE);
			// Newlines become spaces so the notes stay on one line. Angle brackets are escaped so
			// that text in the notes is not parsed as markup before it is wrapped in italics.
			notesView.setText(UiHelper.toSpanned("<i>" + notes.replaceAll("\n", " ").replaceAll("<", "&lt;").replaceAll(">", "&gt;") + "</i>"));
		}
	}

	/**
	 * Always puts resId on the left. The right icon is avatar_fitbit when the flags bit with value
	 * 16 is set, otherwise btn_google_fit when the notes contain "[FitBit]", and otherwise
	 * nothing. The flag check comes first.
	 */
	public static void setBadgeDrawable(LogEntry entry, TextView view, int resId) {
		boolean isFitbitData = (entry.flags & 16) == 16;
		if (isFitbitData) {
			view.setCompoundDrawablesWithIntrinsicBounds(resId, 0, R.drawable.avatar_fitbit, 0);
		} else if (entry.notes != null && entry.notes.contains("[FitBit]")) {
			view.setCompoundDrawablesWithIntrinsicBounds(resId, 0, R.drawable.btn_google_fit, 0);
		} else {
			view.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		}
	}
}
