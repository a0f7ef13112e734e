/*
 * Shows one diabetes pattern, picked by its index in the static list
 * CountryFormats.cachedCountries. onCreate takes the index from the launching intent, or from
 * saved state after the activity is recreated, and counts the bolus and basal devices. Every
 * onResume looks the pattern up, shows its caption and message, and rebuilds the details
 * container. The container holds a numbered header for each occurrence group, followed by one
 * read-only log-entry row for each entry in that group. onSaveInstanceState keeps the index, so a
 * recreated screen shows the same pattern.
 */
package com.garrotix.activities;

import androidx.core.content.ContextCompat;

import app.ble.BleServiceStarter;

import app.ui2.UiHelper;

import app.insulin.PreferenceHelper;

import app.database.CountryFormats;

import app.diary.list.HistoryAdapter;

import com.garrotix.activities.BaseActivity;

import app.listeners.ProfileClickListener2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.comm.dto.patterns.DiabetesPatternsItem;
import com.garrotix.comm.dto.patterns.PatternGroupDetails;
import com.garrotix.comm.dto.patterns.PatternLogEntryDetails;

import java.util.ArrayList;
import java.util.List;

import ru.rambler.libs.swipe_layout.SwipeLayout;

public class PatternDetailsActivity extends BaseActivity {

	public List patterns;
	/**
	 * -1 means no index was supplied.
	 */
	public int patternIndex = -1;

	// views
	public TextView captionView;
	public TextView messageView;
	public LinearLayout detailsContainer;

	public boolean hasBolusDevice;
	public boolean hasBasalDevice;

	@Override
	public final String getScreenName() {
		return "PatternDetails";
	}

	public PatternDetailsActivity() {
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getResources().getString(R.string.diabetes_patterns));

		setContentLayout(R.layout.activity_pattern_details);

		LinearLayout rootLayout = findViewById(R.id.pattern_details_layout);
		this.captionView = findViewById(R.id.title);
		this.messageView = findViewById(R.id.subtitle);
		this.detailsContainer = findViewById(R.id.details_container);

		Intent given = getIntent();
		Bundle extras = given.getExtras();
		if (extras != null) {
			this.patternIndex = extras.getInt("patternIndex", -1);
			// The extra is removed once it has been read, so from then on only the saved state
			// supplies the index.
			given.removeExtra("patternIndex");
		}
		if (savedInstanceState != null) {
			// A saved value takes precedence over the extras value, which stays as the fallback
			// default.
			this.patternIndex = savedInstanceState.getInt("patternIndex", this.patternIndex);
		}

		// Element 0 holds the bolus device count and element 1 the basal device count. Both are
		// reduced to flags and passed to the binding of every row.
		int[] deviceCounts = BleServiceStarter.countBolusBasalDevices(this);
		this.hasBolusDevice = deviceCounts[0] > 0;
		this.hasBasalDevice = deviceCounts[1] > 0;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("patternIndex", this.patternIndex);
	}

	@Override
	public final void onResume() {
		selectMenuItem(R.id.npm_diabetes_patterns);
		super.onResume();

		this.patterns = CountryFormats.cachedCountries;
		if (this.patterns == null) {
			// An empty list still leaves the get below with nothing to find; any index that is -1
			// or past the end throws IndexOutOfBoundsException.
			this.patterns = new ArrayList();
		}

		final DiabetesPatternsItem pattern = (DiabetesPatternsItem) this.patterns.get(this.patternIndex);
		this.captionView.setText(pattern.getCaption());
		this.messageView.setText(pattern.getMessage());

		// onResume runs on every return to the screen, so the old rows are cleared first;
		// otherwise every occurrence would appear again.
		this.detailsContainer.removeAllViews();

		//noinspection unchecked
		List<PatternGroupDetails> details = pattern.getDetails();
		int index = 0;

		for (PatternGroupDetails actualDetail : details) {
			// The counter goes up before it is used, so the headers read "Occurrence: 1",
			// "Occurrence: 2" and so on.
			index++;
			final int caption_height = (int) UiHelper.dpToPx(32, getResources());
			final int item_margin = getResources().getDimensionPixelOffset(R.dimen.diabetes_card_margin);
			// TextView.setTextSize takes scaled pixels, so the pixel dimension is converted to sp
			// first.
			final int item_text = (int) UiHelper.pxToSp(this, getResources().getDimensionPixelSize(R.dimen.pattern_details_text));

			TextView evHeader = new TextView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			                                                                LinearLayout.LayoutParams.MATCH_PARENT,
			                                                                LinearLayout.LayoutParams.WRAP_CONTENT
			);
			params.setMargins(0, item_margin, 0, item_margin);
			evHeader.setLayoutParams(params);
			evHeader.setHeight(caption_height);
			evHeader.setTextSize(item_text);
			evHeader.setBackgroundResource(R.drawable.caption_background);
			evHeader.setTextColor(ContextCompat.getColor(this, R.color.CaptionText));
			evHeader.setGravity(Gravity.CENTER);
			evHeader.setText("Occurrence: " + index);
			UiHelper.applyTextScale(evHeader, PreferenceHelper.getFontScale());
			detailsContainer.addView(evHeader);

			//noinspection unchecked
			List<PatternLogEntryDetails> detailsEntries = actualDetail.getEntries();
			for (PatternLogEntryDetails actualDetails : detailsEntries) {
				View listitem = LayoutInflater.from(this).inflate(R.layout.list_item_diabetic_log, null, false);
				HistoryAdapter.bindEntryFields(this, listitem, actualDetails.getEntryLog(), true, hasBolusDevice, hasBasalDevice);

				SwipeLayout swipeLayout = listitem.findViewById(R.id.layout_coming);
				// Swiping is turned off on these rows. A click on the clickable layout goes to
				// ProfileClickListener2 with the occurrence group, the entry and mode 2.
				swipeLayout.setSwipeEnabled(false);

				View listLayout = listitem.findViewById(R.id.clickablelayout);
				listLayout.setClickable(true);

				listLayout.setOnClickListener(new ProfileClickListener2(this, actualDetail, actualDetails, 2));

				UiHelper.applyTextScale(listitem, PreferenceHelper.getFontScale());
				detailsContainer.addView(listitem);
			}

		}

	}

}
