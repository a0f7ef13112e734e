/*
 * Deferred work for the log entry screen, chosen by action. Action 0 refreshes the logbook and
 * clears its choices. Action 1 reloads the statistics and pushes them to widgets and the wearable.
 * Action 2 resets the form to a blank new entry at the current time. Actions 3 and 4 restore one
 * selection each from pendingSnapshot. Actions 5 and 6, and any other value, only refresh the
 * logbook.
 */
package app.listeners;

import android.widget.TextView;

import app.database.CategoryCache;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.receivers.WearableReceiver;
import com.garrotix.widget.SmallWidgetProvider;
import com.garrotix.widget.WidgetIntentReceiver;

public final class LogEntryRunnable implements Runnable {

    public final int action;
    public final LogEntryActivity activity;

    public LogEntryRunnable(LogEntryActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                int state = LogEntryActivity.DEFAULT_MODE;
                activity.refreshLogbook();
                LogEntryActivity.clearLogbookChoices(activity);
                return;
            }
            case 1: {
                // Stats are reloaded from the last 91 days of entries before both widget types are
                // updated. The stats text is then sent to the wearable on the "/message_stats"
                // path.
                StatsEngine.getInstance(activity).loadStats(activity.dbHelper.getEntriesLast91Days());
                WidgetIntentReceiver.updateWidgets(activity, null);
                SmallWidgetProvider.updateAllWidgets(activity);
                WearableReceiver.sendReply(activity, null, "/message_stats", WearableReceiver.buildStatsText(activity, StatsEngine.getInstance(activity).stats));
                return;
            }
            case 2: {
                // A null dateInput means the form views are not built yet, and the whole reset is
                // skipped.
                if (activity.dateInput != null) {
                    activity.glucoseEdit.requestFocus();
                    // One timestamp feeds the date, the time and the meal category, so all three
                    // agree.
                    long now = System.currentTimeMillis();
                    activity.categoryPending = false;
                    activity.dateInput.setTime(now);
                    activity.timeInput.setTime(now);
                    activity.glucoseEdit.setText("");
                    activity.sensorCheck.setChecked(false);
                    activity.estimatedCheck.setChecked(false);
                    activity.carbsEdit.setText("");
                    activity.bolusEdit.setText("");
                    ((TextView) activity.weightInput.getInputView()).setText("");
                    activity.durationSpinner.setSelection(0);
                    activity.basalEdit.setText("");
                    activity.notesEdit.setText("");
                    // The meal category comes from the current time of day and is mapped to a
                    // spinner position before it is applied.
                    activity.mealCategory = CategoryCache.getPositionForId(PreferenceHelper.getMealTimeCategory(now, true));
                    activity.setMealCategory(activity.mealCategory);
                    // A null currentEntry and a position of -1 mark the form as a new entry that
                    // is not tied to any logbook row.
                    activity.currentEntry = null;
                    activity.selectedItemPos = -1;
                    // The medication views are reloaded with no entry.
                    activity.loadMedications(null);
                    activity.reminderChoice.setSelection(0);
                    activity.updateCarbBreakdown();
                    ((TextView) activity.caloriesInput.getInputView()).setText("");
                    ((TextView) activity.hba1cInput.getInputView()).setText("");
                    ((TextView) activity.systolicInput.getInputView()).setText("");
                    ((TextView) activity.diastolicInput.getInputView()).setText("");
                    ((TextView) activity.pulseInput.getInputView()).setText("");
                    // The exercise type goes back to its first choice, the same way the duration
                    // and reminder spinners were reset above.
                    activity.exerciseSpinner.getSpinnerView().setSelection(0);
                    ((TextView) activity.exerciseCommentInput.getInputView()).setText("");
                    ((TextView) activity.proteinInput.getInputView()).setText("");
                    ((TextView) activity.exerciseDurationInput.getInputView()).setText("");
                    ((TextView) activity.fatInput.getInputView()).setText("");
                    ((TextView) activity.cholesterolInput.getInputView()).setText("");
                    ((TextView) activity.cholesterolLdlInput.getInputView()).setText("");
                    ((TextView) activity.ketonesInput.getInputView()).setText("");
                    ((TextView) activity.cholesterolHdlInput.getInputView()).setText("");
                    ((TextView) activity.triglyceridesInput.getInputView()).setText("");
                    ((TextView) activity.creatinineInput.getInputView()).setText("");
                    ((TextView) activity.creatinineClearanceInput.getInputView()).setText("");
                    ((TextView) activity.egfrInput.getInputView()).setText("");
                    ((TextView) activity.cystatinInput.getInputView()).setText("");
                    ((TextView) activity.microalbuminInput.getInputView()).setText("");
                    ((TextView) activity.albuminInput.getInputView()).setText("");
                    ((TextView) activity.calciumInput.getInputView()).setText("");
                    ((TextView) activity.totalProteinInput.getInputView()).setText("");
                    ((TextView) activity.sodiumInput.getInputView()).setText("");
                    ((TextView) activity.potassiumInput.getInputView()).setText("");
                    ((TextView) activity.bicarbonateInput.getInputView()).setText("");
                    ((TextView) activity.chlorideInput.getInputView()).setText("");
                    ((TextView) activity.alpInput.getInputView()).setText("");
                    ((TextView) activity.altInput.getInputView()).setText("");
                    ((TextView) activity.astInput.getInputView()).setText("");
                    ((TextView) activity.bilirubinInput.getInputView()).setText("");
                    ((TextView) activity.bunInput.getInputView()).setText("");
                    ((TextView) activity.correctionInput.getInputView()).setText("");
                    // Insulin choices go back to the first and second medications from
                    // preferences.
                    activity.bolusInsulinId = PreferenceHelper.getMedication1Id();
                    activity.basalInsulinId = PreferenceHelper.getMedication2Id();
                    // -1 means no injection or finger site is chosen for each of the three sites.
                    activity.bolusSiteIndex = -1;
                    activity.basalSiteIndex = -1;
                    activity.fingerSiteIndex = -1;
                    // Flags, selected food data and the photo with its timestamp are all cleared,
                    // so nothing from the previous entry is carried over.
                    activity.entryFlags = 0L;
                    activity.selectedFoodData = null;
                    activity.photoBitmap = null;
                    activity.photoTimestamp = 0L;
                    activity.photoLoaded = false;
                    // The views are refreshed only after every field is reset, so icons, site
                    // rows, the photo and the menu match the blank form.
                    activity.updateSiteIcons();
                    activity.updateSiteVisibility();
                    activity.updatePhotoView();
                    activity.invalidateOptionsMenu();
                }
                return;
            }
            case 3: {
                // Restores the extended-bolus duration from pendingSnapshot, which must be set
                // before this runs.
                activity.durationSpinner.setSelection(activity.pendingSnapshot.extendedBolusSel);
                return;
            }
            case 4: {
                // Restores the meal category from the same snapshot.
                activity.setMealCategory(activity.pendingSnapshot.categorySel);
                return;
            }
            case 5: {
                int state = LogEntryActivity.DEFAULT_MODE;
                // Actions 5, 6 and the default branch all do the same logbook refresh.
                activity.refreshLogbook();
                return;
            }
            case 6: {
                int state = LogEntryActivity.DEFAULT_MODE;
                activity.refreshLogbook();
                return;
            }
            default: {
                int state = LogEntryActivity.DEFAULT_MODE;
                activity.refreshLogbook();
                return;
            }
        }
    }
}
