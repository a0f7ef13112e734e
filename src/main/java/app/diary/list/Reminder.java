/*
 * Models one reminder entry, stores it as a compact '@'-separated string, and works out when it
 * should next fire. parse and parseList turn the stored preference line (entries split by '|')
 * into objects through the constructor, which sets defaults and then lets deserialize overwrite
 * them; serialize writes the same layout back. nextTrigger reads the time, weekday and alert
 * fields and can set followUpPending as a side effect. hasUpcoming uses nextTrigger to test
 * whether any enabled entry still lies ahead.
 */
package app.diary.list;

import app.database.SortComparator;

import app.ui2.AppUtils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import app.insulin.PreferenceHelper;

public final class Reminder {

    /**
     * Twelve-digit minute timestamp used for positions 1 to 12 of the data string, shared by
     * serialize and deserialize.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
    /**
     * Indexed by Calendar day constants (Sunday = 1 through Saturday = 7), so look-ups go through
     * dayCalendarIds.
     */
    public static final String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();

    /**
     * Maps the Monday-first weekdays index to Calendar constants; nextTrigger searches this array
     * to invert that mapping.
     */
    public static final int[] dayCalendarIds = {
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

    public int requestId;

    public boolean enabled;
    public String label;

    // Mon=0 .. Sun=6
    public final boolean[] weekdays;

    // Next trigger date. If repeating is enabled, only its time of day is used.
    public Date time;
    public boolean repeating;

    // Alert flags; a late alert fires again two hours after the trigger time.
    public boolean alertEarly;
    public boolean alertLate;

    // Set to 1 when the next trigger is the late alert two hours after the scheduled time.
    public int followUpPending;

    public boolean vibrate;
    public boolean sound;

    public int soundIndex;

    public Reminder(int id, String label) {
        this(id, label, null, defaultSoundIndex());
    }

    /**
     * Fields get defaults first (enabled, repeating every day, early alert, vibrate and sound); a
     * non-null reminderData then replaces them from the encoded string, while requestId, label and
     * soundIndex come only from the arguments.
     */
    public Reminder(int id, String label, String reminderData, int sound) {
        this.requestId = id;
        this.enabled = true;
        this.label = label;
        this.weekdays = new boolean[7];
        this.time = new Date();
        this.repeating = true;
        this.alertEarly = true;
        this.alertLate = false;
        this.followUpPending = 0;
        this.vibrate = true;
        this.sound = true;
        for (int i = 0; i < 7; i++) {
            weekdays[i] = true;
        }

        this.soundIndex = sound;

        if (reminderData != null) {
            deserialize(reminderData);
        }
    }


    public static Reminder parse(String reminderString) {
        if (reminderString == null || reminderString.isEmpty()) {
            return null;
        }

        // Id@ Data @ Label [ @Sound ]
        String[] tokens = reminderString.split("@");
        // Fewer than three tokens means there is no label part, so the entry is rejected.
        if (tokens.length < 3) {
            return null;
        }

        int id = AppUtils.parseIntLenient(tokens[0]);
        int sound = tokens.length > 3 ? AppUtils.parseIntLenient(tokens[3]) : 0;

        return new Reminder(id, tokens[2], tokens[1], sound);
    }

    public static ArrayList<Reminder> parseList(String reminderLine) {
        ArrayList<Reminder> reminderList = new ArrayList<>();

        if (reminderLine.isEmpty()) {
            return reminderList;
        }

        String[] tokens = reminderLine.split("\\|");
        for (String token : tokens) {
            Reminder reminder = Reminder.parse(token);
            // Entries that fail to parse are dropped silently rather than reported.
            if (reminder != null) {
                reminderList.add(reminder);
            }
        }
        return reminderList;
    }

    public static ArrayList<Reminder> loadAll(Context context) {
        String reminderLine = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("com.garrotix.REMINDERS", "");

        ArrayList<Reminder> reminderList = Reminder.parseList(reminderLine);
        // The list is sorted in place with SortComparator(7) before it is returned.
        Collections.sort(reminderList, new SortComparator(7));
        return reminderList;
    }

    /**
     * Checks if there is any upcoming reminder
     */
    public static boolean hasUpcoming(String reminderLine) {
        if (reminderLine.isEmpty()) {
            return false;
        }

        for (String token : reminderLine.split("\\|")) {
            Reminder reminder = Reminder.parse(token);
            if (reminder == null)
                continue;

            Calendar now = Calendar.getInstance();
            long next = reminder.time.getTime();

            // Non-repeating reminders are judged by their stored time alone, so a pending late
            // alert does not count here; repeating ones use nextTrigger, which may set
            // followUpPending on this parsed copy.
            if (reminder.repeating) {
                next = reminder.nextTrigger();
            }

            // Disabled reminders are skipped even when their time lies ahead.
            if (next - now.getTimeInMillis() > 0 && reminder.enabled) {
                return true;
            }
        }
        return false;
    }


    // Index of the saved reminder sound among the ringtone URIs, 0 if not found
    private static int defaultSoundIndex() {
        String sound = PreferenceHelper.prefs.getString("pref_reminder_sound",
                "content://settings/system/alarm_alert");

        int index = 0;
        for (int i = 0; i < PreferenceHelper.ringtoneUris.length; i++) {
            if (PreferenceHelper.ringtoneUris[i].toString().equals(sound)) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Returns epoch millis of the next firing, or 0 when a one-shot reminder and any late alert
     * have both passed.
     */
    public final long nextTrigger() {
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.getTime());

        if (!repeating) {
            if (now.getTimeInMillis() < calendar.getTimeInMillis())
                return calendar.getTimeInMillis();

            // Schedule after two hours
            calendar.add(Calendar.HOUR_OF_DAY, 2);
            long followUp = calendar.getTimeInMillis();

            // Example: time 08:00, now 09:00, alertLate set: the follow-up at 10:00 is still
            // ahead, so it is returned and followUpPending becomes 1; at 10:30 the result is 0.
            if (alertLate && now.getTimeInMillis() < followUp) {
                followUpPending = 1;
                return followUp;
            }
            return 0;
        }

        // Moves the stored time onto today's date while keeping its hour, minute and seconds.
        calendar.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        int day = now.get(Calendar.DAY_OF_WEEK);

        // Convert Calendar.DAY_OF_WEEK (Sunday=1, starts from 1) to this index (Monday=0, starts from 0)
        int i;
        for (i = 0; i < 7; i++)
            if (dayCalendarIds[i] == day)
                break;

        // If today is selected but its time has passed, move to the next day (unless a late alert is still due)
        int days = 0;
        if (weekdays[i] && now.getTimeInMillis() >= calendar.getTimeInMillis()) {
            if (alertLate) {
                Calendar followUp = Calendar.getInstance();
                followUp.setTimeInMillis(calendar.getTimeInMillis());
                followUp.add(Calendar.HOUR_OF_DAY, 2); // Schedule after two hours
                if (now.getTimeInMillis() < followUp.getTimeInMillis()) {
                    followUpPending = 1;
                    return followUp.getTimeInMillis();
                }
            }
            days = 1;
            // Wraps Sunday (6) to Monday (0) so i stays in step with the day added to the calendar
            // below.
            i = (i + 1 > 6) ? 0 : i + 1;
        }
        calendar.add(Calendar.DAY_OF_MONTH, days);

        // Check if there is any day next
        while (!weekdays[i] || now.getTimeInMillis() >= calendar.getTimeInMillis()) {
            // Example: a Monday-only reminder at 08:00, checked Monday 09:00 without a late alert,
            // starts the search at Tuesday 08:00 and advances six more days to the next Monday
            // 08:00. Repeating reminders read by deserialize always have a selected day, which
            // this loop needs in order to stop.
            i = (i + 1 > 6) ? 0 : i + 1;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return calendar.getTimeInMillis();
    }


    public final String serialize() {
        StringBuilder reminderData = new StringBuilder("");
        reminderData
                .append(requestId)
                .append("@");

        // Template positions: 0 enabled, 1 to 12 time, 13 alert kind, 14 to 20 weekdays Monday
        // first, 21 not written, 22 vibrate and sound; 23 characters in all.
        StringBuilder data = new StringBuilder("XyyyyMMddHHmmE---------");
        data.setCharAt(0, enabled ? 'X' : '-');
        data.replace(1, 13, dateFormat.format(time));
        // When neither alert flag is set, position 13 keeps the template's 'E'.
        if (alertEarly && alertLate) {
            data.setCharAt(13, 'B');   // "E" for early, "A" for late, "B" for both
        } else if (alertEarly) {
            data.setCharAt(13, 'E');
        } else if (alertLate) {
            data.setCharAt(13, 'A');
        }

        if (vibrate && sound) {
            data.setCharAt(22, 'B');    // "B" both, "V" vibrate only, "S" sound only
        } else if (vibrate) {
            data.setCharAt(22, 'V');
        } else if (sound) {
            data.setCharAt(22, 'S');
        } else {
            data.setCharAt(22, '-');
        }

        // Repeating is not stored on its own: a one-shot reminder writes all seven days as '-',
        // and deserialize derives repeating from whether any day is 'X'.
        for (int i = 0; i < 7; i++)
            data.setCharAt(i + 14, (repeating && weekdays[i]) ? 'X' : '-');

        reminderData.append(data.toString());
        // The result has the form id@data@label@soundIndex, which parse reads back.
        reminderData
                .append("@")
                .append(label)
                .append("@")
                .append(soundIndex);

        return reminderData.toString();
    }

    /**
     * Turns this into an enabled one-shot reminder at the given millis; clearing the weekdays
     * makes serialize encode it as non-repeating, and alertLate is left unchanged.
     */
    public final void scheduleOnce(long triggerAtMillis) {
        enabled = true;
        alertEarly = true;
        repeating = false;
        for (int i = 0; i < 7; i++) {
            weekdays[i] = false;
        }
        time = new Date(triggerAtMillis);
    }

    /**
     * data must be at least 23 characters. Alert flags are set here; a late-only kind clears the early flag.
     */
    public final void deserialize(String data) {
        enabled = (data.charAt(0) == 'X');
        if (data.charAt(13) == 'E') alertEarly = true;
        if (data.charAt(13) == 'A') {
            alertEarly = false;
            alertLate = true;
        }
        if (data.charAt(13) == 'B') {
            alertEarly = true;
            alertLate = true;
        }

        // Any position-22 character other than V, S or B turns both vibrate and sound off.
        if (data.charAt(22) == 'V') {
            vibrate = true;
            sound = false;
        } else if (data.charAt(22) == 'S') {
            vibrate = false;
            sound = true;
        } else {
            vibrate = false;
            sound = false;
        }
        if (data.charAt(22) == 'B') {
            vibrate = true;
            sound = true;
        }

        // Each day counts as selected unless marked '-', and repeating becomes true as soon as one
        // day is selected.
        repeating = false;
        for (int i = 0; i < 7; i++) {
            weekdays[i] = true;
            if (data.charAt(i + 14) == '-')
                weekdays[i] = false;
            repeating |= weekdays[i];
        }
        try {
            // On a parse failure the error is printed and time keeps its previous value.
            time = dateFormat.parse(data.substring(1, 13));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public final void setMode(int mode) {
        // Mode 0 turns on both, 1 sound only, 2 vibrate only; any other value turns both off.
        sound = (mode == 0 || mode == 1);
        vibrate = (mode == 0 || mode == 2);
    }

    public final void copyFrom(Reminder reminder) {
        this.requestId = reminder.requestId;
        this.enabled = reminder.enabled;
        this.label = reminder.label;
        // Weekdays go into this object's own array and time into a new Date, so later edits to the
        // source reminder do not carry over.
        System.arraycopy(reminder.weekdays, 0, this.weekdays, 0, 7);
        this.time = new Date(reminder.time.getTime());
        this.repeating = reminder.repeating;
        this.alertEarly = reminder.alertEarly;
        this.alertLate = reminder.alertLate;
        this.vibrate = reminder.vibrate;
        this.sound = reminder.sound;
        this.soundIndex = reminder.soundIndex;
    }
}
