/*
 * Sums log entry values into six four-slot sum/count arrays and five scalar sum/count pairs,
 * choosing the targets from the entry's sourceType, its hour and the configured breakfast, lunch
 * and dinner times. accumulate is the entry point: it routes glucose, total insulin and insulin
 * dose through addToBuckets or addSecondaryBuckets, handles some types by hour or meal window,
 * then splits basal into morning and afternoon. Averages are read from the public fields as sum
 * divided by count. Test basal totals depend on the order entries arrive in, through the static
 * lastTimestamp.
 */
package app.chart;

import app.database.LogEntry;

import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

import app.insulin.PreferenceHelper;

/**
 * Accumulates per-category sums and counts of log entry values.
 */
public final class NutritionAccumulator {
    /**
     * Each Sums array runs parallel to the Counts array beside it: slot i of both is written
     * together, so sums[i] / counts[i] is the average and a zero count means no data for that
     * slot.
     */
    public final float[] glucoseSums  = {0f, 0f, 0f, 0f};
    public final int[] glucoseCounts = {0, 0, 0, 0};
    public final float[] insulinSums  = {0f, 0f, 0f, 0f};
    public final int[] insulinCounts = {0, 0, 0, 0};
    public final float[] carbSums = {0f, 0f, 0f, 0f};
    public final int[] carbCounts = {0, 0, 0, 0};
    public final float[] fatSums  = {0f, 0f, 0f, 0f};
    public final int[] fatCounts = {0, 0, 0, 0};
    public final float[] proteinSums = {0f, 0f, 0f, 0f};
    public final int[] proteinCounts = {0, 0, 0, 0};
    public final float[] fiberSums = {0f, 0f, 0f, 0f};
    public final int[] fiberCounts = {0, 0, 0, 0};
    /**
     * Scalar pairs: early, late and snack take glucose from types 7, 9 and 10; morning and
     * afternoon take basal.
     */
    public float earlySum = 0f;
    public int earlyCount = 0;
    public float snackSum = 0f;
    public int snackCount = 0;
    public float lateSum = 0f;
    public int lateCount = 0;
    public float afternoonSum = 0f;
    public int afternoonCount = 0;
    public float morningSum = 0f;
    public int morningCount = 0;
    /**
     * Static, so the previous basal time is shared by every accumulator, across day rows. Each
     * report pass resets it before its first entry.
     */
    public static long lastTimestamp = 0;

    /**
     * Adds the entry's values to the given buckets.
     *
     * @param entry    source entry
     * @param auto     adds the glucose value to slot 0
     * @param bolus    adds the total insulin to slot 1
     * @param mid      adds the insulin dose to slot 2
     * @param meter    adds the glucose value to slot 3
     */
    public static void addToBuckets(LogEntry entry,
                                    boolean auto,
                                    boolean bolus,
                                    boolean mid,
                                    boolean meter,
                                    float[] sums,
                                    int[] counts
    ) {
        // Values of zero or less are neither summed nor counted, so averages cover only recorded
        // readings; indices 0 to 3 of both arrays are written.
        if (auto && entry.glucose > 0f) {
            sums[0] += entry.glucose;
            counts[0]++;
        }
        if (bolus && entry.hasInsulin()) {
            sums[1] += entry.getTotalInsulin();
            counts[1]++;
        }
        if (mid && entry.insulinDose > 0f) {
            sums[2] += entry.insulinDose;
            counts[2]++;
        }
        if (meter && entry.glucose > 0f) {
            sums[3] += entry.glucose;
            counts[3]++;
        }
    }

    /**
     * Same as addToBuckets with only the bolus and mid flags set, so only slots 1 and 2 change.
     */
    public static void addSecondaryBuckets(LogEntry entry, float[] sums, int[] counts) {
        if (entry.hasInsulin()) {
            sums[1] += entry.getTotalInsulin();
            counts[1]++;
        }
        if (entry.insulinDose > 0f) {
            sums[2] += entry.insulinDose;
            counts[2]++;
        }
    }

    public final void accumulate(LogEntry entry) {
        Calendar calendar = entry.toCalendar();

        int checkAt = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // A meal preference is taken as epoch millis and only its UTC hour and minute are used.
        // E.g. breakfast at 07:30 gives mealAt 450; an entry at 08:15 gives checkAt 495, a
        // 45-minute gap, so auto is true, while 08:31 (61 minutes) is not. The gap does not wrap
        // past midnight.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Other types keep mealAt at 0; their auto value is computed but never read.
        int mealAt = 0;
        switch (entry.sourceType) {
            case 2:
                utc.setTimeInMillis(PreferenceHelper.getBreakfastTime());
                mealAt = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
                break;
            case 4:
                utc.setTimeInMillis(PreferenceHelper.getLunchTime());
                mealAt = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
                break;
            case 6:
                utc.setTimeInMillis(PreferenceHelper.getDinnerTime());
                mealAt = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
                break;
        }
        // within an hour of the configured meal time
        boolean auto = Math.abs(checkAt - mealAt) <= 60;

        int hour = entry.toCalendar().get(Calendar.HOUR_OF_DAY);
        // Types 1/11, 3/12 and 5/13 fill slots 0 to 2 of glucose, insulin and carb. Meal types 2,
        // 4 and 6 always put glucose in slot 3 of that same array, and send insulin to its slots 1
        // and 2 when auto, or to fat, protein or fiber otherwise.
        switch (entry.sourceType) {
            case 1:
            case 11:
                addToBuckets(
                    entry,
                        true, true, true, false,
                    glucoseSums, glucoseCounts
                );
                break;

            case 3:
            case 12:
                addToBuckets(
                    entry,
                        true, true, true, false,
                    insulinSums, insulinCounts
                );
                break;

            case 2:
                addToBuckets(
                    entry,
                        false, auto, auto, true,
                    glucoseSums, glucoseCounts
                );
                addToBuckets(
                    entry,
                        false, !auto, !auto, false,
                    fatSums, fatCounts
                );
                break;

            case 5:
            case 13:
                addToBuckets(
                    entry,
                        true, true, true, false,
                    carbSums, carbCounts
                );
                break;

            case 4:
                addToBuckets(
                    entry,
                        false, auto, auto, true,
                    insulinSums, insulinCounts
                );
                addToBuckets(
                    entry,
                        false, !auto, !auto, false,
                    proteinSums, proteinCounts
                );
                break;

            case 6:
                addToBuckets(
                    entry,
                        false, auto, auto, true,
                    carbSums, carbCounts
                );
                addToBuckets(
                    entry,
                        false, !auto, !auto, false,
                    fiberSums, fiberCounts
                );
                break;

            case 7:
                // Only the dose goes to fiber slot 2; glucose from 21:00 on counts as late,
                // earlier as early.
                addToBuckets(
                    entry,
                        false, false, true, false,
                    fiberSums, fiberCounts
                );
                if (entry.glucose > 0f) {
                    if (hour >= 21) {
                        lateSum += entry.glucose;
                        lateCount++;
                    } else {
                        earlySum += entry.glucose;
                        earlyCount++;
                    }
                }
                break;

            case 9:
                if (entry.glucose > 0) {
                    snackSum += entry.glucose;
                    snackCount++;
                }
                break;

            case 8: {
                SharedPreferences preferences = PreferenceHelper.prefs;
                // Reads the preference keys directly with 0 as fallback. The entry uses the default
                // time zone and the meal times are read in UTC, like the reading above.
                Calendar entryTime = Calendar.getInstance();
                entryTime.setTimeInMillis(entry.timestamp);
                int entryAt = entryTime.get(Calendar.HOUR_OF_DAY) * 60 + entryTime.get(Calendar.MINUTE);
                // each meal window starts an hour before the configured meal time
                Calendar breakfast = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                breakfast.setTimeInMillis(preferences.getLong("pref_breakfast_time", 0L));
                int breakfastFrom = breakfast.get(Calendar.HOUR_OF_DAY) * 60 + breakfast.get(Calendar.MINUTE) - 60;
                Calendar lunch = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                lunch.setTimeInMillis(preferences.getLong("pref_lunch_time", 0L));
                int lunchFrom = lunch.get(Calendar.HOUR_OF_DAY) * 60 + lunch.get(Calendar.MINUTE) - 60;
                Calendar dinner = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                dinner.setTimeInMillis(preferences.getLong("pref_dinner_time", 0L));
                int dinnerFrom = dinner.get(Calendar.HOUR_OF_DAY) * 60 + dinner.get(Calendar.MINUTE) - 60;
                // Window 0 before breakfastFrom, 1 until lunchFrom, 2 until dinnerFrom, 3 until
                // 21:00; windows 0 and 3 and any time from 21:00 fall to fiber. E.g. meals at
                // 07:00, 12:00 and 18:00 give starts 360, 660 and 1020, so an entry at 13:20 (800)
                // is window 2 and goes to protein.
                int mealWindow = 0;
                if (entryAt >= breakfastFrom) {
                    if (entryAt < lunchFrom) {
                        mealWindow = 1;
                    } else if (entryAt < dinnerFrom) {
                        mealWindow = 2;
                    } else if (entryAt < 1260) { // 21:00
                        mealWindow = 3;
                    }
                }
                if (mealWindow == 1) {
                    addSecondaryBuckets(entry, fatSums, fatCounts);
                } else if (mealWindow == 2) {
                    addSecondaryBuckets(entry, proteinSums, proteinCounts);
                } else {
                    addSecondaryBuckets(entry, fiberSums, fiberCounts);
                }
                break;
            }

            case 10:
                // Type 10 glucose counts as late whatever the hour.
                if (entry.glucose > 0) {
                    lateSum += entry.glucose;
                    lateCount++;
                }
                addToBuckets(
                    entry,
                        false, false, true, false,
                    fiberSums, fiberCounts
                );
                break;

            // Unlisted types reach only the basal step below.
            default:
                break;
        }

        // Runs after the switch for each type, matched or not.
        if (entry.basal > 0f) {
            if (!entry.isTest) {
                if (hour < 12) {
                    morningSum += entry.basal;
                    morningCount++;
                } else {
                    afternoonSum += entry.basal;
                    afternoonCount++;
                }

            } else if (lastTimestamp > 0) {
                // whole hours since the previous basal entry
                long hours = (entry.timestamp - lastTimestamp) / 3600000L;
                // E.g. previous basal at 10:00 and a test entry at 13:45 with basal 0.8: integer
                // division gives 3 hours and adds 2.4; the count rises by one per entry, not per
                // hour.
                afternoonSum += hours * entry.basal;
                afternoonCount++;
            }
            // Set by test and non-test basal alike, so a test entry measures from the latest basal
            // of either kind; while it is still 0 the first test entry adds nothing.
            lastTimestamp = entry.timestamp;
        }
    }
}
