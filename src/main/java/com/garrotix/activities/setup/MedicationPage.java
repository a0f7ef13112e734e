/*
 * Wizard page for picking the medications a therapy uses, managing a list of pills and showing a
 * basal rate summary. Pills are stored as numbered preference entries from pref_med_pill_1 upward.
 * refreshPills turns those entries into buttons, and commit replays them into MedicationRepository
 * inside an EntryStore transaction, deleting the entries marked "REMOVE:". onCreateView binds the
 * views and calls attach, which chooses the rows to show for the current therapy and selects the
 * saved medications. commit writes the visible selections back and stamps pref_timestamp when
 * anything changed.
 */
package com.garrotix.activities.setup;

import androidx.core.content.ContextCompat;
import app.util.StringUtils;

import app.database.EntryStore;
import app.database.MedicationRepository;
import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;
import app.listeners.ClickActionListener;
import app.setup.listeners.SetupClickListener;
import app.setup.listeners.SetupDialogClickListener;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.garrotix.R;
import com.garrotix.comm.dto.Medication;
import com.garrotix.fragments.ChoiceButton;

public class MedicationPage extends SetupWizardActivity.WizardPage {

	/**
	 * Pixel sizes of 1dp and 8dp, filled in by create and used by refreshPills for button layout;
	 * they stay 0 until create has run.
	 */
	public static float dpUnit, dpSpacing;

	/**
	 * Reuses a fragment already registered under the tag built from the index and the pager's
	 * switcher prefix, so a page restored by the fragment manager is not created twice.
	 */
	public static MedicationPage create(SetupWizardActivity activity, int index) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		String name = StringUtils.concat(index, "android:switcher:" + R.id.pager + ":");

		dpUnit = UiHelper.dpToPx(1f, activity.getResources());
		dpSpacing = UiHelper.dpToPx(8f, activity.getResources());

		MedicationPage frag = (MedicationPage)fragmentManager.findFragmentByTag(name);
		if (frag == null) {
			frag = new MedicationPage();
		}
		return frag;
	}

	public LinearLayout pillContainer;
	public ScrollView pillScroll;
	public ChoiceButton addPillButton;
	public ChoiceButton medication1Choice;
	public ChoiceButton medication2Choice;
	public TextView basalRatesText;
	public View row1, row2, row3;
	/**
	 * Basal rate preference string captured when the summary is shown or a commit starts; commit
	 * compares it with the stored value to decide whether to stamp pref_timestamp.
	 */
	public String basalRates;

	public MedicationPage() {
	}

	@Override
	public final String getPageName() {
		return "Wizard_Medications";
	}

	@Override
	public final void attach(SetupWizardActivity activity) {
		super.attach(activity);
		// Every row is made visible first so the hiding below starts from the same state on each
		// attach, even if the therapy changed since the last one.
		row1.setVisibility(View.VISIBLE);
		medication1Choice.setVisibility(View.VISIBLE);
		row2.setVisibility(View.VISIBLE);
		medication2Choice.setVisibility(View.VISIBLE);
		row3.setVisibility(View.VISIBLE);
		addPillButton.setVisibility(View.VISIBLE);
		basalRatesText.setVisibility(View.VISIBLE);
		// Pills therapy hides every row, the add-pill button and the basal text; pump therapy
		// hides only the second medication row; any other therapy hides the pill row, the add
		// button and the basal text.
		if (PreferenceHelper.isTherapyPills()) {
			row1.setVisibility(View.GONE);
			medication1Choice.setVisibility(View.GONE);
			row2.setVisibility(View.GONE);
			medication2Choice.setVisibility(View.GONE);
			row3.setVisibility(View.GONE);
			addPillButton.setVisibility(View.GONE);
			basalRatesText.setVisibility(View.GONE);
		} else if (PreferenceHelper.isTherapyPump()) {
			row2.setVisibility(View.GONE);
			medication2Choice.setVisibility(View.GONE);
		} else {
			row3.setVisibility(View.GONE);
			addPillButton.setVisibility(View.GONE);
			basalRatesText.setVisibility(View.GONE);
		}

		// The stored medication id is matched as a string against the medications array, and its
		// index becomes the selection that commit later maps back to the array entry.
		int med1 = PreferenceHelper.getMedication1Id();
		int pos1 = AppUtils.findStringIndex(getActivity(), R.array.medications, med1 + "");
		selectMedication1(pos1);

		int med2 = PreferenceHelper.getMedication2Id();
		int pos2 = AppUtils.findStringIndex(getActivity(), R.array.medications2, med2 + "");
		selectMedication2(pos2);

		updateBasalRates();

		MedicationRepository repo = MedicationRepository.getInstance();
		repo.reload(getActivity());
	}

	@Override
	public final boolean commit() {
		// A page that was never attached saves nothing and reports false, as the base class commit
		// does.
		if (!attached) return false;

		setScrollEnabled(false);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Values before this commit, kept so a change can be detected after the editor is applied.
		String oldMed1 = prefs.getString("pref_medication_1", "");
		String oldMed2 = prefs.getString("pref_medication_2", "");
		basalRates = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("pref_basal_rates", "");

		// Edits go through the page's prefs field set by attach, while the reads in this method
		// use the local default preferences.
		SharedPreferences.Editor editor = this.prefs.edit();

		// process pending pill operations
		MedicationRepository repo = MedicationRepository.getInstance();
		repo.prepare(getActivity());
		EntryStore ac = EntryStore.getInstance(getActivity());
		try {
			// All pill deletions and saves share one EntryStore transaction;
			// markTransactionSuccessful is reached only if every entry is processed without
			// throwing, and endTransaction runs either way.
			ac.beginTransaction();

			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Keys are read from pref_med_pill_1 to pref_med_pill_100, and the loop stops at the
			// first empty value, so entries after a gap are not processed. For example, if keys 1
			// and 2 are set and key 3 is empty, two entries are handled.
			for (int i = 1; i <= 100; i++) {
				String k = "pref_med_pill_" + i;
				String v = prefs.getString(k + "", "");
				if (v.isEmpty()) {
					break;
				} else if (v.startsWith("REMOVE:")) {
					// substring(7) skips the seven characters of "REMOVE:", so "REMOVE:42" deletes
					// id 42; a non-numeric remainder throws NumberFormatException and skips the
					// success mark.
					long id = Long.parseLong(v.substring(7));
					repo.deleteMedication(getActivity(), id);
				} else {
					Medication pill = Medication.parseMedication(v);
					repo.saveMedication(getActivity(), pill, -1L);
				}
			}

			ac.markTransactionSuccessful();
		} finally {
			ac.endTransaction();
		}

		// Only selections the therapy layout shows are written, so a hidden choice keeps its
		// earlier stored value. The value saved is the full array entry at the selected index.
		if (medication1Choice.getVisibility() == View.VISIBLE) {
			editor.putString("pref_medication_1", getActivity().getResources().getStringArray(R.array.medications)[medication1Choice.getSelection()]);
		}
		if (medication2Choice.getVisibility() == View.VISIBLE) {
			editor.putString("pref_medication_2", getActivity().getResources().getStringArray(R.array.medications2)[medication2Choice.getSelection()]);
		}
		editor.apply();

		// apply updates the in-memory preferences at once, so these reads already see the new
		// selections; any changed value leads to a second write of the server time.
		if (!oldMed1.equals(prefs.getString("pref_medication_1", ""))
				|| !oldMed2.equals(prefs.getString("pref_medication_2", ""))
				|| !basalRates.equals(prefs.getString("pref_basal_rates", ""))) {
			editor.putLong("pref_timestamp", PreferenceHelper.getServerTimeMillis());
			editor.apply();
		}

		return true;
	}

	@Override
	public final void setScrollEnabled(boolean enabled) {
		// pillScroll is null until onCreateView has run, so the wizard may call this before the
		// view exists.
		if (pillScroll != null) {
			pillScroll.setEnabled(enabled);
			pillScroll.setVerticalScrollBarEnabled(enabled);
		}
	}

	/**
	 * medications2 and medications2_short must line up: pos picks the short label shown here and
	 * the full value commit stores.
	 */
	public final void selectMedication2(int pos) {
		medication2Choice.setSelection(pos);
		medication2Choice.setText(getResources().getStringArray(R.array.medications2_short)[pos]);
	}

	/**
	 * Same pairing as selectMedication2, using medications and medications_short.
	 */
	public final void selectMedication1(int pos) {
		medication1Choice.setSelection(pos);
		medication1Choice.setText(getResources().getStringArray(R.array.medications_short)[pos]);
	}

	public final void refreshPills() {
		// The list is rebuilt from preferences on each call, so old buttons are dropped first.
		pillContainer.removeAllViews();

		for (int i = 1; i <= 100; i++) {
			String k = StringUtils.concat(i, "pref_med_pill_");
			String v = prefs.getString(k, "");
			if (v.isEmpty()) {
				break;
			} else if (v.startsWith("REMOVE:")) {
				continue;
			}
			Medication pill = Medication.parseMedication(v);

			ChoiceButton choiceButton = new ChoiceButton(getActivity());
			// Each button is 6 × 8dp = 48dp high, with margins of -5dp on the left, 4dp top and
			// bottom, and 1dp on the right.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(6 * dpSpacing));
			params.leftMargin = (int)(-5 * dpUnit);
			params.topMargin = params.bottomMargin = (int)(4 * dpUnit);
			params.rightMargin = (int) dpUnit;
			choiceButton.setLayoutParams(params);
			choiceButton.setMinimumHeight((int)(6 * dpSpacing));
			choiceButton.setType(1);
			choiceButton.requestLayout();
			choiceButton.setText(pill.getDisplayName());
			choiceButton.setLeftImage(ContextCompat.getDrawable(getContext(), R.drawable.ic_medication_white_24dp));
			// Size is the default font dimension times the user's font scale, converted from
			// pixels to sp.
			choiceButton.setTextSize(UiHelper.pxToSp(getActivity(), getActivity().getResources().getDimension(R.dimen.default_font_size) * PreferenceHelper.getFontScale()));
			choiceButton.setTag(R.id.tag_font_scale, "keepfont");
			// The listener receives the entry's index and preference key so a click acts on that
			// entry.
			choiceButton.setOnClickListener(new ClickActionListener(this, i, k, 1));
			pillContainer.addView(choiceButton);
		}
		pillScroll.requestLayout();
	}

	public final void updateBasalRates() {
		// The raw string is cached in basalRates, while the text shown comes from
		// BasalRateUtils.buildSummary over the same key.
		basalRates = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("pref_basal_rates" + "", "");
		String rates = BasalRateUtils.buildSummary("pref_basal_rates", 6, 4, false);
		// With no rates the help text is shown instead; a summary ending in a newline is passed
		// through StringUtils.trimEnd first.
		if (rates.isEmpty()) {
			rates = getString(R.string.basal_rate_add_help);
		} else if (rates.endsWith("\n")) {
			rates = StringUtils.trimEnd(1, 0, rates);
		}
		basalRatesText.setText(UiHelper.toSpanned("<small>" + rates + "</small>"));
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.wizard_page_medications, container, false);
		View content = view.findViewById(R.id.layout_content);
		UiHelper.setHorizontalPadding(getActivity(), content);
		row1 = view.findViewById(R.id.row_medication_1);
		row2 = view.findViewById(R.id.row_medication_2);
		row3 = view.findViewById(R.id.row_medication_3);

		pillScroll = (ScrollView)view.findViewById(R.id.med_pill_scroll);
		pillContainer = (LinearLayout)view.findViewById(R.id.med_pill_List);

		medication1Choice = (ChoiceButton)view.findViewById(R.id.medication_1_choice);
		String[] items = PreferenceHelper.getMedicationNames(true, true);
		medication1Choice.setOnClickListener(new SetupDialogClickListener(this, items, 0));
		medication2Choice = (ChoiceButton)view.findViewById(R.id.medication_2_choice);
		items = PreferenceHelper.getMedicationNames(false, true);
		medication2Choice.setOnClickListener(new SetupDialogClickListener(this, items, 1));

		addPillButton = (ChoiceButton)view.findViewById(R.id.button_add_medication_pill);
		addPillButton.setLeftImageTint(ContextCompat.getColor(getActivity(), R.color.black_text));
		addPillButton.setOnClickListener(new SetupClickListener(this, 0));

		basalRatesText = (TextView)view.findViewById(R.id.basal);
		ChoiceButton basalRatesButton = (ChoiceButton)view.findViewById(R.id.button_basal_rates);
		basalRatesButton.setLeftImageTint(ContextCompat.getColor(getActivity(), R.color.black_text));
		basalRatesButton.setOnClickListener(new SetupClickListener(this, 1));
		// The label is the insets string without its first two characters.
		basalRatesButton.setText(getString(R.string.insets).substring(2));

		// Views are bound before this because attach changes their visibility, and attach must
		// precede refreshPills because it sets the prefs field refreshPills reads.
		setScrollEnabled(false);
		attach((SetupWizardActivity)getActivity());
		refreshPills();
		return view;
	}

}
