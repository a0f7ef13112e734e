/*
 * Routes item-selection events from many screens through one class. The constructor stores an
 * integer selector and a target object, and onItemSelected switches on the selector, casts the
 * target to the type that branch expects, and updates that screen's widgets, preferences or
 * follow-up dialogs for the chosen position. onNothingSelected switches on the same selector but
 * acts for only a few values. Callers must pair selector and target correctly: a mismatch fails
 * with a ClassCastException at the first cast, and any selector outside 0 to 28 falls into the
 * default setup-page branch.
 */
package app.ui;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.callback.CallbackDispatcher;
import app.database.FoodRepository;
import app.dispatch.CalendarDispatcher;
import app.input.InputCallback;
import app.insulin.PreferenceHelper;
import app.listeners.CalculatorChoiceClickListener;
import app.listeners.CalculatorClickListener;
import app.listeners.ChoiceDialogClickListener;
import app.listeners.DispatchingCallback;
import app.listeners.EditProfileClickListener;
import app.listeners.FoodEditClickListener;
import app.listeners.LogEntryClickListener;
import app.listeners.ProfileClickListener2;
import app.logentry.LogEntryAdvancedFragment;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.setup.listeners.PermissionAndDialogClickListener;
import app.setup.listeners.SetupDialogClickListener;
import app.setup.listeners.SetupSectionClickListener;
import app.fendaria.ActionRunnable;
import app.ui2.PressHighlightTouchListener;
import app.ui2.UiHelper;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.CliniciansSearchActivity;
import com.garrotix.activities.EditProfileActivity;
import com.garrotix.activities.FoodEditActivity;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.activities.ReportDetailsActivity;
import com.garrotix.activities.ReportsActivity;
import com.garrotix.activities.setup.MedicationPage;
import com.garrotix.activities.setup.PersonalInfoFragment;
import com.garrotix.activities.setup.TherapyFragment;
import com.garrotix.comm.dto.food.Serving;

import java.util.Calendar;

public final class ItemSelectionListener implements AdapterView.OnItemSelectedListener {

    /**
     * Picks the branch in both callbacks; values 0 to 28 have their own case and every other value
     * runs the default branch.
     */
    public final int selectorId;

    /**
     * Untyped owner of the widgets to update; each branch casts it to its own listener, dispatcher
     * or activity type, so its runtime type must match selectorId.
     */
    public final Object target;

    public ItemSelectionListener(Object target, int selectorId) {
        this.selectorId = selectorId;
        this.target = target;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        switch (this.selectorId) {
            case 0: {
                // The ClickHandler wraps the editor, and the editor's field cast to String[]
                // supplies the label at position for infoLink.
                ServingEditor dialog = (ServingEditor) ((ClickHandler) this.target).target;
                ((TextView) dialog.infoLink).setText(((String[]) dialog.fifteenMinChoice)[position]);
                break;
            }
            case 1:
                ((BasalClickListener) this.target).dialog.durationChoice.setSelection(position);
                break;
            case 2: {
                // applySelections takes (type, repeat); a type change keeps the repeat spinner's
                // current value, and case 3 does the reverse.
                ReminderDialog dialog = ((FilterClickListener) this.target).reminderDialog;
                dialog.applySelections(position, dialog.repeatButton.getSelection());
                break;
            }
            case 3: {
                ClickDispatcher dispatcher = (ClickDispatcher) this.target;
                // dispatcher.host is the dialog and dispatcher.arg holds the sound Uris, indexed
                // by the same position as the list.
                ReminderDialog dialog = (ReminderDialog) dispatcher.host;
                dialog.applySelections(dialog.typeButton.getSelection(), position);
                // suppressPreview skips the preview once and clears itself, so only the first
                // selection after it is set stays silent.
                if (dialog.suppressPreview) {
                    dialog.suppressPreview = false;
                } else {
                    // play the chosen sound and stop it again after two seconds
                    Ringtone ringtone = RingtoneManager.getRingtone(dialog.context, ((Uri[]) dispatcher.arg)[position]);
                    // getRingtone can return null for a Uri it cannot resolve; playback and the
                    // delayed stop are then skipped.
                    if (ringtone != null) {
                        ringtone.play();
                        dialog.repeatButton.postDelayed(new ActionRunnable(ringtone, 8), 2000L);
                    }
                }
                break;
            }
            case 4: {
                PressHighlightTouchListener listener = (PressHighlightTouchListener) this.target;
                // The wrapped item listener receives the event before the activity's loading count
                // is adjusted.
                listener.itemListener.onItemSelected(parent, view, position, id);
                listener.activity.adjustLoadingCount(true, true);
                break;
            }
            case 5: {
                ChoiceDialogClickListener listener = (ChoiceDialogClickListener) this.target;
                listener.activity.intervalButton.setSelection(position);
                // The interval value from listener.values and its index are written in one edit
                // and committed together; position 2, for example, stores values[2] under
                // CGM_PREF_SAVE_INTERVAL and 2 under the _INDEX key.
                TaggedHolder editor = PrefsHelper.edit(listener.activity, "CGM_PREFS");
                editor.putIntPref(listener.values[position], "CGM_PREF_SAVE_INTERVAL");
                editor.putIntPref(position, "CGM_PREF_SAVE_INTERVAL_INDEX");
                editor.commitEdits();
                break;
            }
            case 6: {
                ChoiceDialogClickListener listener = (ChoiceDialogClickListener) this.target;
                listener.activity.displayIntervalButton.setSelection(position);
                // Same pattern as case 5, with the display-interval button and keys.
                TaggedHolder editor = PrefsHelper.edit(listener.activity, "CGM_PREFS");
                editor.putIntPref(listener.values[position], "CGM_PREF_DISPLAY_INTERVAL");
                editor.putIntPref(position, "CGM_PREF_DISPLAY_INTERVAL_INDEX");
                editor.commitEdits();
                break;
            }
            case 7: {
                CalculatorChoiceClickListener listener = (CalculatorChoiceClickListener) this.target;
                listener.activity.adjustLoadingCount(true, true);
                listener.button.setSelection(position);
                CalculatorActivity activity = listener.activity;
                // Zero deltas keep the totals and recalculate before the new delay choice is saved.
                activity.updateTotals(0.0F, 0.0F, 0.0F, 0.0F);
                TaggedHolder editor = PrefsHelper.edit(activity);
                // Only the spinner position is stored, not a value derived from it.
                editor.putIntPref(position, "CALCULATOR_BOLUS_DELAY");
                editor.commitEdits();
                break;
            }
            case 8: {
                CalculatorChoiceClickListener listener = (CalculatorChoiceClickListener) this.target;
                listener.activity.adjustLoadingCount(true, true);
                listener.button.setSelection(position);
                CalculatorActivity activity = listener.activity;
                // Same recalculation as case 7, here for the split count.
                activity.updateTotals(0.0F, 0.0F, 0.0F, 0.0F);
                TaggedHolder editor = PrefsHelper.edit(activity);
                editor.putIntPref(position, "CALCULATOR_MAX_SPLITS");
                editor.commitEdits();
                break;
            }
            case 9: {
                CalculatorClickListener listener = (CalculatorClickListener) this.target;
                listener.activity.adjustLoadingCount(true, true);
                CalculatorActivity activity = listener.activity;
                activity.cgmArrowSelection.setSelection(position);
                TaggedHolder editor = PrefsHelper.edit(activity);
                // The CGM type key goes through getUserScopedKey, unlike the raw calculator keys
                // in cases 7 and 8.
                editor.putIntPref(position, PreferenceHelper.getUserScopedKey("CGM_TYPE"));
                editor.commitEdits();
                // updateCgmArrows runs only after commitEdits has written the new type.
                activity.updateCgmArrows(true);
                break;
            }
            case 10: {
                CalculatorChoiceClickListener listener = (CalculatorChoiceClickListener) this.target;
                listener.activity.adjustLoadingCount(true, true);
                listener.button.setSelection(position);
                listener.activity.updateExerciseSelection();
                break;
            }
            case 11: {
                CalculatorChoiceClickListener listener = (CalculatorChoiceClickListener) this.target;
                listener.activity.adjustLoadingCount(true, true);
                // Differs from case 10 only in the label, which gets a string-resource suffix
                // before updateExerciseSelection runs.
                listener.button.setSelectionWithSuffix(position, listener.activity.getString(2131888032));
                listener.activity.updateExerciseSelection();
                break;
            }
            case 12: {
                // listener.second holds the displayed labels and listener.first the filter values,
                // both indexed by the same position, so the two arrays must line up;
                // selectedFilter is set before loadClinicians runs.
                ProfileClickListener2 listener = (ProfileClickListener2) this.target;
                ((CliniciansSearchActivity) listener.host).filterChoice.setSelection(position);
                ((CliniciansSearchActivity) listener.host).filterChoice.setText(((String[]) listener.second)[position]);
                CliniciansSearchActivity activity = (CliniciansSearchActivity) listener.host;
                activity.selectedFilter = ((String[]) listener.first)[position];
                activity.loadClinicians();
                break;
            }
            case 13: {
                EditProfileClickListener listener = (EditProfileClickListener) this.target;
                listener.activity.countryButton.setSelection(position);
                EditProfileActivity activity = listener.activity;
                // The label comes from the activity's countries array at the same position, and
                // updateCodeButtons runs only after the button is set.
                activity.countryButton.setText(activity.countries[position].label);
                listener.activity.updateCodeButtons();
                break;
            }
            // Selection only; no label or preference changes here or in case 15.
            case 14:
                ((EditProfileClickListener) this.target).activity.diabetesTypeButton.setSelection(position);
                break;
            case 15:
                ((FoodEditClickListener) this.target).activity.languageChoice.setSelection(position);
                break;
            case 16: {
                ClickDispatcher dispatcher = (ClickDispatcher) this.target;
                // Index of the final entry in the dispatcher's string array; with 3 entries last
                // is 2, and only position 2 opens the editor.
                int last = ((String[]) dispatcher.arg).length - 1;
                FoodEditActivity activity = (FoodEditActivity) dispatcher.host;
                // the last entry creates a new serving
                if (position == last) {
                    Serving serving = FoodRepository.newDefaultServing();
                    CallbackDispatcher callback = new CallbackDispatcher(this, 15);
                    // The new serving starts from FoodRepository defaults and goes to the editor
                    // together with a CallbackDispatcher built on this listener.
                    new ServingEditor(activity, serving, callback).show(false, false);
                } else {
                    // Other positions pick the serving at the same index of foodDetails.servings,
                    // so the array entries before the last must follow that list's order.
                    FoodEditActivity.selectServing(activity, position, activity.foodDetails.servings.get(position));
                }
                break;
            }
            case 17: {
                LogEntryClickListener listener = (LogEntryClickListener) this.target;
                listener.activity.adjustLoadingCount(true, true);
                LogEntryActivity activity = listener.activity;
                // The id array is read at position + 1, skipping its first entry, so position 0
                // parses element 1; parseInt throws NumberFormatException if that entry is not an
                // integer.
                activity.bolusInsulinId = Integer.parseInt(activity.getResources().getStringArray(2130903099)[position + 1]);
                activity.insulinInput.setButtonLabel(PreferenceHelper.getMedicationName(activity.bolusInsulinId, true));
                break;
            }
            case 18: {
                LogEntryClickListener listener = (LogEntryClickListener) this.target;
                listener.activity.adjustLoadingCount(true, true);
                LogEntryActivity activity = listener.activity;
                // Same offset scheme as case 17 with the basal array; false asks for the basal
                // name in the label.
                activity.basalInsulinId = Integer.parseInt(activity.getResources().getStringArray(2130903101)[position + 1]);
                activity.basalInput.setButtonLabel(PreferenceHelper.getMedicationName(activity.basalInsulinId, false));
                break;
            }
            case 19: {
                LogEntryClickListener listener = (LogEntryClickListener) this.target;
                listener.activity.adjustLoadingCount(true, true);
                listener.activity.exerciseChoice.setSelection(position);
                // Position 0 disables the comment and duration inputs and any later position
                // enables them; exerciseIndex is mapped through getSecondaryIndexAt rather than
                // stored as is.
                listener.activity.exerciseIndex = PreferenceHelper.getSecondaryIndexAt(position);
                listener.activity.exerciseCommentInput.setEnabled(position > 0);
                listener.activity.exerciseDurationInput.setEnabled(position > 0);
                break;
            }
            case 20: {
                // the first two choices go back one or two years
                Calendar since = Calendar.getInstance();
                // Any position other than 0 or 1 leaves since at the current time; position 2, for
                // example, passes today's Calendar on unchanged.
                if (position != 0) {
                    if (position == 1) {
                        since.add(Calendar.DATE, -730);
                    }
                } else {
                    since.add(Calendar.DATE, -365);
                }
                // The cutoff and position travel in the CalendarDispatcher and are used only after
                // the confirmation dialog shown next.
                CalendarDispatcher callback = new CalendarDispatcher(this, position, since, 3);
                ManageDataActivity activity = (ManageDataActivity) this.target;
                UiHelper.showConfirmDialog(activity, callback, activity.getResources().getString(2131886283), activity.getString(2131886282));
                break;
            }
            case 21: {
                ReportDetailsActivity activity = (ReportDetailsActivity) this.target;
                // Position 4 opens a custom range picker seeded from the current range and leaves
                // periodIndex unchanged; other positions reload only when they differ from
                // periodIndex, so reselecting the current period does nothing.
                if (position == 4) {
                    DateRangeDialog.showDateRangeDialog(activity, activity.dateRange.startFromDayCount(), activity.dateRange.endOrNow(), new DispatchingCallback(activity, 25)::onDateRangeSet);
                } else if (position != activity.periodIndex) {
                    activity.periodIndex = position;
                    activity.reload();
                    activity.refresh();
                }
                break;
            }
            case 22: {
                ReportsActivity activity = (ReportsActivity) this.target;
                if (position == 4) {
                    // Same position rules as case 21, but a new period shows progress and loads
                    // the report for the saved index and the current dateRange.
                    DateRangeDialog.showDateRangeDialog(activity, activity.dateRange.startFromDayCount(), activity.dateRange.endOrNow(), new CallbackDispatcher(activity, 25));
                } else if (position != activity.periodIndex) {
                    activity.periodIndex = position;
                    activity.showProgress(true);
                    activity.loadReport(activity.periodIndex, activity.dateRange);
                }
                break;
            }
            case 23: {
                ClickDispatcher dispatcher = (ClickDispatcher) this.target;
                // getActivity is null once the fragment is detached; the guard then skips the
                // update instead of failing on the cast.
                if (((LogEntryAdvancedFragment) dispatcher.host).getActivity() != null) {
                    LogEntryActivity activity = (LogEntryActivity) ((LogEntryAdvancedFragment) dispatcher.host).getActivity();
                    activity.mealCategoryButton.setSelection(position);
                    activity.setMealCategory(position);
                }
                break;
            }
            case 24: {
                app.logentry.LogEntryClickListener listener = (app.logentry.LogEntryClickListener) this.target;
                // Same detach guard; categoryPending is set before setMealCategory, which case 23
                // does not do.
                if (listener.fragment.getActivity() != null) {
                    ((LogEntryActivity) listener.fragment.getActivity()).adjustLoadingCount(true, true);
                    ((LogEntryActivity) listener.fragment.getActivity()).categoryPending = true;
                    ((LogEntryActivity) listener.fragment.getActivity()).setMealCategory(position);
                }
                break;
            }
            case 25: {
                app.logentry.LogEntryClickListener listener = (app.logentry.LogEntryClickListener) this.target;
                // Same detach guard. reminderManuallySet is set only after the spinner is moved.
                if (listener.fragment.getActivity() != null) {
                    ((LogEntryActivity) listener.fragment.getActivity()).adjustLoadingCount(true, true);
                    ((LogEntryActivity) listener.fragment.getActivity()).reminderChoice.setSelection(position);
                    ((LogEntryActivity) listener.fragment.getActivity()).reminderManuallySet = true;
                }
                break;
            }
            case 26: {
                SetupDialogClickListener listener = (SetupDialogClickListener) this.target;
                // With four options last is 3; choosing it opens an input dialog for a custom name
                // instead of selecting an entry.
                int last = listener.options.length - 1;
                MedicationPage fragment = listener.fragment;
                // the last entry asks for a custom value
                if (position == last) {
                    // The InputCallback carries the position and this listener; true is the same
                    // flag case 17 passes for the bolus insulin name.
                    UiHelper.showInputDialog(fragment.getActivity(), new InputCallback(position, 7, this), PreferenceHelper.getMedicationName(0, true),
                            fragment.getActivity().getString(2131887096), null, null, null, -1, null);
                } else {
                    fragment.selectMedication1(position);
                }
                break;
            }
            case 27: {
                SetupDialogClickListener listener = (SetupDialogClickListener) this.target;
                int last = listener.options.length - 1;
                MedicationPage fragment = listener.fragment;
                // the last entry asks for a custom value
                if (position == last) {
                    // Differs from case 26 only in the false name flag, the 8 passed to
                    // InputCallback and selectMedication2.
                    UiHelper.showInputDialog(fragment.getActivity(), new InputCallback(position, 8, this), PreferenceHelper.getMedicationName(0, false),
                            fragment.getActivity().getString(2131887096), null, null, null, -1, null);
                } else {
                    fragment.selectMedication2(position);
                }
                break;
            }
            case 28: {
                PersonalInfoFragment fragment = ((PermissionAndDialogClickListener) this.target).fragment;
                fragment.activityFactorButton.setSelection(position);
                // The label is read from a string-array resource at position, so that array needs
                // at least as many entries as the spinner.
                fragment.activityFactorButton.setText(fragment.getResources().getStringArray(2130903102)[position]);
                break;
            }
            default: {
                // Reached by every selector not matched above, including negative ones; the target
                // must then be a SetupSectionClickListener.
                TherapyFragment page = ((SetupSectionClickListener) this.target).section;
                page.pumpBrandButton.setSelection(position);
                page.pumpBrandButton.setText(page.getResources().getStringArray(2130903104)[position]);
                break;
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

        // Only selectors 4, 7 to 11 and 19 act here: 4 forwards to the wrapped listener and the
        // others only adjust the activity's loading count. Every other selector, including those
        // of the default branch, does nothing.
        switch (this.selectorId) {
            case 0:
            case 1:
            case 2:
            case 3:
                break;
            case 4:
                ((PressHighlightTouchListener) this.target).itemListener.onNothingSelected(parent);
                break;
            case 5:
            case 6:
                break;
            case 7:
                ((CalculatorChoiceClickListener) this.target).activity.adjustLoadingCount(true, true);
                break;
            case 8:
                ((CalculatorChoiceClickListener) this.target).activity.adjustLoadingCount(true, true);
                break;
            case 9:
                ((CalculatorClickListener) this.target).activity.adjustLoadingCount(true, true);
                break;
            case 10:
                ((CalculatorChoiceClickListener) this.target).activity.adjustLoadingCount(true, true);
                break;
            case 11:
                ((CalculatorChoiceClickListener) this.target).activity.adjustLoadingCount(true, true);
                break;
            case 19:
                ((LogEntryClickListener) this.target).activity.adjustLoadingCount(true, true);
                break;
            default:
                break;
        }
    }
}
