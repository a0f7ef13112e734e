/*
 * Shared base for the log entry form pages. The host LogEntryActivity's dateInput and timeInput
 * hold the entry time. The first page to run initViews registers its own inputs as the activity's.
 * updateTimeDisplays copies the time from the activity into a page, and saveEntry copies it back.
 * Subclasses set rootView before calling initViews and may override setInputsEnabled.
 */
package app.logentry;

import app.database.CategoryCache;
import app.ui2.UiHelper;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.garrotix.R;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.DateTimeInputFragment;

import app.insulin.PreferenceHelper;

public abstract class LogEntryBaseFragment extends Fragment
{
    public View rootView;
    /**
     * Set in initViews and returned by saveEntry as its result after the time values are copied.
     */
    public boolean ready = false;
    public DateTimeInputFragment dateInput;
    public DateTimeInputFragment timeInput;
    public ChoiceButton dateButton;
    public ChoiceButton timeButton;

    public void initViews()
    {
        PreferenceManager.getDefaultSharedPreferences((LogEntryActivity) getActivity());
        ready = true;

        // Time
        dateInput = rootView.findViewById(R.id.dateInput);
        timeInput = rootView.findViewById(R.id.timeInput);

        // Only the first page's inputs become the activity's. Later pages keep their own and sync
        // through updateTimeDisplays and saveEntry.
        if (((LogEntryActivity) getActivity()).dateInput == null) {
            ((LogEntryActivity) getActivity()).dateInput = dateInput;
            ((LogEntryActivity) getActivity()).timeInput = timeInput;
        }

        dateInput.setType(1);
        dateInput.setFormat(PreferenceHelper.getDateFormat());
        timeInput.setType(2);
        timeInput.setFormat(PreferenceHelper.getTimeFormatPattern((LogEntryActivity) getActivity()));

        dateButton = rootView.findViewById(R.id.dateButton);
        dateButton.setOnClickListener(new PickerClickListener(this, 0));
        timeButton = rootView.findViewById(R.id.timeButton);
        timeButton.getTextView().setWidth(getResources().getDimensionPixelOffset(2131165428));
        timeButton.setOnClickListener(new PickerClickListener(this, 1));

        // Force consistent button width
        float space = getResources().getDimensionPixelOffset(2131165428);
        // Both buttons get the same width, the dimension plus 24 dp. For example, a 120 px offset
        // at density 2 gives 168 px.
        int width = (int) (space + UiHelper.dpToPx(24, getResources()));

        // The cast requires each button to sit in a RelativeLayout; any other parent throws.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dateButton.getLayoutParams();
        params.width = width;
        dateButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) timeButton.getLayoutParams();
        params.width = width;
        timeButton.setLayoutParams(params);

        rootView.requestLayout();

        // Update time
        updateTimeDisplays();
    }

    public void setInputsEnabled(boolean enabled)
    {
        // Override to enable/disable inputs
    }

    /**
     * Does nothing until the activity has a dateInput. For the first page, those inputs are its
     * own, so the copy changes nothing.
     */
    public void updateTimeDisplays()
    {
        if (((LogEntryActivity) getActivity()).dateInput == null) return;

        dateInput.setTime(((LogEntryActivity) getActivity()).dateInput.getTime());
        timeInput.setTime(((LogEntryActivity) getActivity()).timeInput.getTime());
    }

    public boolean saveEntry()
    {
        ((LogEntryActivity) getActivity()).dateInput.setTime(dateInput.getTime());
        ((LogEntryActivity) getActivity()).timeInput.setTime(timeInput.getTime());

        if (((LogEntryActivity) getActivity()).currentEntry == null)
            ((LogEntryActivity) getActivity()).updateReminderAvailability();

        // Use form value
        LogEntryActivity activity = (LogEntryActivity) getActivity();
        // Read after the copy above, so this holds this page's entered time.
        long time = activity.timeInput.getTime();
        // Only a new entry not flagged categoryPending gets its category rederived from the entered
        // time.
        if (activity.currentEntry == null && !activity.categoryPending)
            activity.setMealCategory(CategoryCache.getPositionForId(PreferenceHelper.getMealTimeCategory(time, true)));
        // Runs on every save, new entry or not, after any category change above.
        activity.updateReminderAvailability();

        return ready;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences((LogEntryActivity) getActivity());

        // Apply font scale
        UiHelper.applyTextScale(rootView, PreferenceHelper.getFontScale());
    }
}
