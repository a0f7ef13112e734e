/*
 * Handles clicks for several screens by mode. It holds a host and two untyped values whose meaning
 * depends on the mode. Mode 0 revokes an external app's access, undoing what
 * AuthorizeClickListener stores. Mode 1 shows a filter choice dialog on the clinician search
 * screen. Mode 2 opens the logbook filtered to one pattern group. Any other mode, including mode 3
 * from the String constructor, shows a confirmation dialog whose yes goes to DispatchingCallback
 * code 19. Each case casts host and both values, so callers must pass the types that case expects.
 */
package app.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.garrotix.activities.AuthenticationActivity;
import com.garrotix.activities.CliniciansSearchActivity;
import com.garrotix.activities.LogbookActivity;
import com.garrotix.activities.PatternDetailsActivity;
import com.garrotix.activities.ProfileActivity;
import com.garrotix.comm.dto.patterns.PatternFilter;
import com.garrotix.comm.dto.patterns.PatternGroupDetails;
import com.garrotix.comm.dto.patterns.PatternLogEntryDetails;

import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import androidx.appcompat.app.AppCompatActivity;
import app.prefs.TaggedHolder;
import app.util.StringUtils;
import app.prefs.PrefsHelper;
import app.ui.ItemSelectionListener;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

public final class ProfileClickListener2 implements View.OnClickListener {

    public final int mode;

    public final AppCompatActivity host;

    public final Object first;
    public final Object second;

    /**
     * Fixes mode 3, so a click takes the default branch with first as the dialog message and
     * second as its title.
     */
    public ProfileClickListener2(ProfileActivity host, String first, String second) {
        this.mode = 3;

        this.host = host;
        this.first = first;
        this.second = second;
    }

    /**
     * second comes before first in the parameter list, and callers must follow that order.
     */
    public ProfileClickListener2(AppCompatActivity host, Object second, Object first, int mode) {
        this.mode = mode;

        this.host = host;
        this.second = second;
        this.first = first;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                Set languages = (Set) this.second;
                String packageName = (String) this.first;

                // The set is changed in place, so the caller's set matches the JSON written next.
                // A package that is not in the set leaves it unchanged.
                languages.remove(packageName);

                AuthenticationActivity activity = (AuthenticationActivity) this.host;

                TaggedHolder prefsEditor = PrefsHelper.edit(activity.getBaseContext(),
                        "EXTERNAL_APPS_ACCESS_PREFS");
                prefsEditor.putStringIfEnabled("EXTERNAL_ACCESS_PACKAGES", new Gson().toJson(
                        languages), true);
                // The package's token and push-data keys are deleted. The result is still
                // RESULT_OK, so the caller learns of the refusal only from the rejected extra.
                prefsEditor.removePref("EXTERNAL_ACCESS_TOKEN." + packageName);
                prefsEditor.removePref("EXTERNAL_PUSH_DATA." + packageName);
                prefsEditor.commitEdits();

                Intent replyIntent = new Intent();
                replyIntent.putExtra("result", "rejected");
                activity.setResult(Activity.RESULT_OK, replyIntent);
                activity.finish();
                break;
            }
            case 1: {
                CliniciansSearchActivity activity = (CliniciansSearchActivity) this.host;

                // second must be a String[] of filter choices, and ItemSelectionListener code 12
                // handles the pick.
                UiHelper.showChoiceDialog(activity,
                        activity.getString(2131887602),
                        activity.filterChoice,
                        (String[]) this.second, new ItemSelectionListener(this, 12));
                break;
            }
            case 2: {
                PatternDetailsActivity activity = (PatternDetailsActivity) this.host;

                Intent intent = new Intent(activity, LogbookActivity.class);
                // SINGLE_TOP reuses a logbook that is already at the top of the task instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PatternGroupDetails groupDetails = (PatternGroupDetails) this.second;
                List<PatternLogEntryDetails> list = groupDetails.getEntries();

                PatternLogEntryDetails selected = (PatternLogEntryDetails) this.first;

                PatternFilter filter = new PatternFilter();

                // The tapped entry is identified by its input id and time, while the date range
                // and id list below cover the whole group.
                filter.inputId = selected.input_id;
                filter.entryTime = selected.entry_time;

                // Both range ends use the first entry's time zone. The range runs from the start
                // of the first entry's day to the end of the last entry's day.
                // The list must not be empty.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(list.get(0).timezone));

                cal.setTimeInMillis(list.get(0).entry_time);
                AppUtils.setStartOfDay(cal);

                filter.fromDate = cal.getTimeInMillis();

                cal.setTimeInMillis(((PatternLogEntryDetails) StringUtils.fromEnd(list, 1)).entry_time);
                AppUtils.setEndOfDay(cal);

                filter.toDate = cal.getTimeInMillis();

                // The input id of each entry in the group goes into the filter.
                for (PatternLogEntryDetails log : list) {
                    filter.entryInputIDs.add(log.input_id);
                }

                // The filter is sent as a JSON string in the patternFilter extra.
                intent.putExtra("patternFilter", new Gson().toJson(filter));
                activity.startActivity(intent);
                break;
            }
            default: {
                ProfileActivity activity = (ProfileActivity) this.host;

                String message = (String) this.first;
                String title = (String) this.second;
                UiHelper.showConfirmDialog(activity, new DispatchingCallback(this, 19),
                        message, title);
                break;
            }
        }
    }
}
