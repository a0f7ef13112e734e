/*
 * Reacts to edits in the log entry's text fields, using the mode that LogEntryFragment assigns to
 * each field. Modes 0 and 1, bolus and correction, recompute the carb breakdown; mode 2 resizes
 * the notes box; modes 3 and 4, glucose and carbs, pass both current values to
 * suggestReminderSelection. Only afterTextChanged acts, and the other two callbacks return at
 * once. Every branch does nothing when the fragment has no activity.
 */
package app.logentry;

import app.ui2.AppUtils;

import android.text.Editable;
import android.text.TextWatcher;

import com.garrotix.activities.LogEntryActivity;

public final class LogEntryTextWatcher implements TextWatcher
{
    public final int mode;
    public final LogEntryFragment fragment;

    public LogEntryTextWatcher(LogEntryFragment logentryfragment, int i)
    {
        mode = i;
        fragment = logentryfragment;
    }

    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        switch (mode)
        {
        default:
            return;
        }
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
        switch (mode)
        {
        case 0: // '\0'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                ((LogEntryActivity)fragment.getActivity()).updateCarbBreakdown();
            }
            break;

        case 1: // '\001'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                ((LogEntryActivity)fragment.getActivity()).updateCarbBreakdown();
            }
            break;

        case 2: // '\002'
            if ((LogEntryActivity)fragment.getActivity() != null && ((LogEntryActivity)fragment.getActivity()).notesEdit != null)
            {
                // split drops trailing empty strings, so "a" followed by two newlines counts as 1,
                // and so does empty text. The minimum is clamped to 8 through 24 lines, so 3 lines
                // give 8 and 30 give 24, while the maximum stays at 24.
                int i = editable.toString().split("\n").length;
                ((LogEntryActivity)fragment.getActivity()).notesEdit.setMinLines(Math.min(Math.max(i, 8), 24));
                ((LogEntryActivity)fragment.getActivity()).notesEdit.setMaxLines(24);
            }
            break;

        case 3: // '\003'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                String glucoseText = editable.toString();
                String carbsText = ((LogEntryActivity)fragment.getActivity()).carbsEdit.getText().toString();
                // Empty text is parsed as "0". The carbs value is read from the other field, so
                // both values passed on reflect the current text.
                float glucose = AppUtils.parseLocalizedFloat(glucoseText.isEmpty() ? "0" : glucoseText);
                float carbs = AppUtils.parseLocalizedFloat(carbsText.isEmpty() ? "0" : carbsText);
                ((LogEntryActivity)fragment.getActivity()).suggestReminderSelection(glucose, carbs);
                return;
            }
            break;

        // Reached by mode 4, set on the carbs field. It works like mode 3 with the roles swapped:
        // the edited text is carbs, and glucose is read from glucoseEdit.
        default:
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                String glucoseText = ((LogEntryActivity)fragment.getActivity()).glucoseEdit.getText().toString();
                String carbsText = editable.toString();
                float carbs = AppUtils.parseLocalizedFloat(carbsText.isEmpty() ? "0" : carbsText);
                float glucose = AppUtils.parseLocalizedFloat(glucoseText.isEmpty() ? "0" : glucoseText);
                ((LogEntryActivity)fragment.getActivity()).suggestReminderSelection(glucose, carbs);
                return;
            }
            break;
        }
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        switch (mode)
        {
        default:
            return;
        }
    }
}
