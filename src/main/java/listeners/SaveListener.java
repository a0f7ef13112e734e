package listeners;

import com.garrotix.activities.LogEntryActivity;

/**
 * Confirms the deletion of the entry open in a log entry screen.
 */
public class SaveListener {
    public LogEntryActivity activity;
}
