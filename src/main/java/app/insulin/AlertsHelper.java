/*
 * Turns a snapshot of usage statistics into a queue of status alerts, each a SyncResult with a
 * numeric priority, a colored HTML severity label and a localized message. updateAlerts empties
 * the shared queue and then runs several kinds of checks: thresholds on the averages and counts in
 * StatsEngine.stats, per-category checks over the label list, and EntryStore count queries that
 * compare a 21-day window with a 7-day window. getTopAlert reruns that whole pass and returns the
 * head of the queue. When a preference asks for it, a negative head is replaced by a neutral
 * message. The queue and labels are instance state reused across calls.
 */
package app.insulin;

import android.content.Context;

import com.garrotix.R;

import app.database.CategoryCache;
import app.database.EntryStore;
import app.database.LogEntry;
import app.database.LogFilter;
import app.sync.ReportUtils;
import app.ui2.UiHelper;

import java.util.HashSet;
import java.util.PriorityQueue;

public final class AlertsHelper {
    /**
     * Category ids whose lack of readings adds the missing-measurement alert inside the category
     * loop, once there are more than five readings overall. The static block fills it once.
     * contains() receives the int mealId boxed to Integer, which matches the Integer values added
     * there.
     */
    public final static HashSet alertCodes = new HashSet();

    /**
     * Refilled by each updateAlerts call. It has no comparator, so it orders by SyncResult's
     * natural ordering, and peek() in getTopAlert returns the least element under that ordering
     * rather than the first one added.
     */
    public final PriorityQueue alerts = new PriorityQueue();

    public final String highHtml;
    public final String lowHtml;
    public final String normalHtml;
    public final String veryHighHtml;
    /**
     * Category display names indexed by category id, used to name a single category in messages.
     * It is not final and may be replaced, so updateAlerts falls back to the defaults when it is
     * null.
     */
    public String[] labels;
    public final Context context;

    /**
     * Set to true only by the unused-ketones check in updateAlerts.
     */
    public boolean hasWarning = false;

    /**
     * Builds the four severity labels once, each a font tag around a localized word in a resource
     * color: normal and low share green, high uses yellow and very high uses red. Each alert
     * created later reuses these strings.
     */
    public AlertsHelper(Context context) {
        this.context = context;
        String goodColor = UiHelper.getHexColor(context, R.color.green);
        String warningColor = UiHelper.getHexColor(context, R.color.yellow);
        String errorColor = UiHelper.getHexColor(context, R.color.red);
        normalHtml = "<font color=\"" + goodColor + "\">" + context.getString(R.string.normal) + "</font>";
        lowHtml = "<font color=\"" + goodColor + "\">" + context.getString(R.string.low) + "</font>";
        highHtml = "<font color=\"" + warningColor + "\">" + context.getString(R.string.high) + "</font>";
        veryHighHtml = "<font color=\"" + errorColor + "\">" + context.getString(R.string.very_high) + "</font>";
        labels = CategoryCache.defaultCategoryNames;
    }

    public final void updateAlerts(StatsEngine stats) {
        UsageStats usageStats = stats.stats;

        // Clearing first keeps alerts from a previous call out of this result.
        alerts.clear();

        // Check if empty logbook
        if (usageStats.countsA[3] == 0) {
            // The return skips every other check, including the database queries below, so the
            // empty-log message is the only alert in this case.
            alerts.add(new SyncResult(0, lowHtml, context.getString(R.string.empty_log)));
            return;
        }

        // Check if first days
        long days = 0;
        LogEntry entry = EntryStore.getInstance(stats.context).getFirstEntry();
        if(entry != null) {
            // Counts whole days since the first stored entry, with the current partial day counted
            // as one. An entry 36 hours old gives 129600000 / 86400000 = 1, plus 1 = 2. With no
            // entry, days stays 0.
            days = (System.currentTimeMillis() - entry.timestamp) / 86400000 + 1;
        }


        // Added on every non-empty pass, so the queue holds at least one element when getTopAlert
        // peeks at it.
        alerts.add(new SyncResult(999, lowHtml, context.getString(R.string.limited_stats)));

        // Readings per day over at most the last seven days: 10 readings with days = 3 gives 10 /
        // 3 ≈ 3.3, and with days = 30 gives 10 / 7 ≈ 1.4. When days is 0 the divisor is 0, so the
        // quotient is infinite or NaN. Neither compares below 1, so the no-recent-data alert is
        // not added.
        float numberOfDayWithReading = usageStats.countsA[0] / Math.min(7.0f, days);
        // Check if no recent data
        if (numberOfDayWithReading < 1)
            alerts.add(new SyncResult(0, veryHighHtml, context.getString(R.string.no_recent_data)));

        // Check too low alert
        float meanBg = usageStats.scoresC[0];
        int countBg = usageStats.countsA[0];
        // Both mean checks need more than three readings. In each pair the else-if adds at most
        // one of the two alerts: the stricter threshold gets priority 1 and the milder one
        // priority 2.
        if (countBg > 3 && meanBg < PreferenceHelper.getTooLowGlucoseMmol())
            alerts.add(new SyncResult(1, highHtml, context.getString(R.string.too_low)));
        else if (countBg > 3 && meanBg < PreferenceHelper.getLowGlucoseMmol())
            alerts.add(new SyncResult(2, veryHighHtml, context.getString(R.string.low_bgavg)));

        // Check too high alert
        if (countBg > 3 && meanBg > PreferenceHelper.getTooHighGlucoseMmol())
            alerts.add(new SyncResult(1, highHtml, context.getString(R.string.too_high)));
        else if (countBg > 3 && meanBg > PreferenceHelper.getHighGlucoseMmol())
            alerts.add(new SyncResult(2, veryHighHtml, context.getString(R.string.high_bgavg)));

        // Check range
        int score = ReportUtils.getBgRangeIndex(usageStats.scoresR[0]);
        // Only range indexes above 1 add this alert. The mapping from raw score to index is done
        // by ReportUtils.
        if (score > 1)
            alerts.add(new SyncResult(3, veryHighHtml, context.getString(R.string.bg_range_low)));

        // Check BMI alert
        float bmi = -1;
        // Height in metres for BMI. For example, 175 cm and 70 kg gives 70 / 1.5625... correction:
        // 70 / (1.75 * 1.75) = 70 / 3.0625 ≈ 22.9. When height is unset, bmi stays -1, which
        // fails the 18.5 bound, so all_good cannot be added.
        float height = PreferenceHelper.getHeightCm() / 100.0f;
        float weight = stats.getWeightKg();
        // The guard keeps an unset or zero height from dividing by zero.
        if (height > 0)
            bmi = weight / (height * height);

        // Check basal
        int score10 = ReportUtils.getBasalLevel(usageStats.scoresP[0]);

        // Classify into three levels
        int score11 = 1;
        // Three bands on scoresQ[0]: up to 4.5 is 1, above 4.5 up to 9.0 is 2, and anything else,
        // NaN included, is 3. For example, 6.0 lands in band 2. Only band 1 can pass the all_good
        // check, which needs score11 < 2.
        if (usageStats.scoresQ[0] <= 4.5f) score11 = 1;
        else if (usageStats.scoresQ[0] > 4.5f && usageStats.scoresQ[0] <= 9.0f) score11 = 2;
        else score11 = 3;


        // Needs countsE[0] above 1 and a basal level of 2 or more. score10 < 2 is also one of the
        // all_good conditions.
        if (usageStats.countsE[0] > 1 && score10 >= 2)
            alerts.add(new SyncResult(4, veryHighHtml, context.getString(R.string.too_high_basal)));

        // Check all meal types
        int countAll = usageStats.countsA[0];
        // Ketone count. After the loop it is checked against the glucose count to catch ketones
        // logged without any glucose readings.
        int countAllKetones = usageStats.countsA[2];
        // labels is public and not final, so it is restored here before the loop indexes it.
        if(labels == null)
            labels = CategoryCache.defaultCategoryNames;
        // Low and high results are tallied in two groups: label indexes 1, 3, 5, 11, 12 and 13
        // count as categories, 2, 4 and 6 count as pairs, and the rest are ignored. Each *Category
        // or *Pair variable keeps the last matching index. It is read only when its tally is
        // exactly 1, to name that label. A tally above 1 gives a generic plural message instead.
        int countLowSum = 0;
        int countLowCategory = -1;
        int countLowPairs = 0;
        int countLowPair = -1;
        int countHighSum = 0;
        int countHighCategory = -1;
        int countHighPairs = 0;
        int countHighPair = -1;
        // For each label, this looks up per-category thresholds and statistics and tallies low or
        // high averages. It adds a priority-10000 missing-measurement alert when the category is
        // in alertCodes, there are more than five readings overall and the category has none. That
        // message uses labels[mealId], not labels[i].
        for (int i = 0; i < labels.length; ++i) {
            int mealId = 0;
            // Convert label index (i) to category index
            switch (i) {
                // Labels 11, 12 and 13 read the thresholds and statistics of categories 1, 3 and
                // 5. So a low average in category 1, for example, counts toward countLowSum at
                // both i = 1 and i = 11.
                case 11:
                    mealId = 1;
                    break;
                case 12:
                    mealId = 3;
                    break;
                case 13:
                    mealId = 5;
                    break;
                default:
                    mealId = i;
            }

            float highMmol = PreferenceHelper.getHighGlucoseForMealMmol(mealId);
            float lowMmol = PreferenceHelper.getLowGlucoseForMealMmol(mealId);

            float mealMeanBg = 0.0f;
            float mealCountBg = 0.0f;
            // Either result may be null. The defaults of 0 then keep this category out of both
            // tallies, because each tally needs more than five readings.
            float[] meanBgs = StatsEngine.combineValues(mealId, usageStats, 0);
            int[] countBgs = StatsEngine.combineCounts(mealId, usageStats);
            if (meanBgs != null)
                mealMeanBg = meanBgs[0];
            if (countBgs != null)
                mealCountBg = (float) countBgs[0];
            // mealMeanBg > 0 excludes categories that have no average. Otherwise the default of 0
            // would always be below lowMmol.
            if (mealCountBg > 5 && mealMeanBg > 0 && mealMeanBg < lowMmol) {
                // A low tally needs more than five readings and a positive mean below the
                // category's low threshold.
                switch (i) {
                    case 1:
                    case 3:
                    case 5:
                    case 11:
                    case 12:
                    case 13:
                        ++countLowSum;
                        countLowCategory = i;
                        break;

                    case 2:
                    case 4:
                    case 6:
                        ++countLowPairs;
                        countLowPair = i;
                        break;

                    default:
                        // ignore
                }
            }
            // There is no positive-mean test here, because a mean of 0 can exceed highMmol only if
            // that threshold is negative.
            if (mealCountBg > 5 && mealMeanBg > highMmol) {
                switch (i) {
                    case 1:
                    case 3:
                    case 5:
                    case 11:
                    case 12:
                    case 13:
                        ++countHighSum;
                        countHighCategory = i;
                        break;

                    case 2:
                    case 4:
                    case 6:
                        ++countHighPairs;
                        countHighPair = i;
                        break;

                    default:
                        // ignore
                }
            }

            // No measurements
            if (countAll > 5 && alertCodes.contains(mealId) && countBgs[0] == 0)
                alerts.add(new SyncResult(10000, veryHighHtml, context.getString(R.string.missing_category_bg, labels[mealId])));
        }

        // Ketones counted while countsA[0] is 0 add a priority-9000 alert and set hasWarning. The
        // log is known to be non-empty here, or the method would already have returned.
        if (countAllKetones > 0 && countAll == 0) {
            alerts.add(new SyncResult(9000, veryHighHtml, context.getString(R.string.unused_ketones)));
            hasWarning = true;
        }

        int daysWithBolus = 21;
        int daysWithRecentBolus = 7;
        long currentTime = System.currentTimeMillis();
        // Window starts are computed in int before widening to long. 21 days is 1,814,400,000 ms
        // and 7 days is 604,800,000 ms, both under the int maximum of 2,147,483,647. A window of
        // 25 days or more would overflow.
        long windowStartTime = currentTime - (daysWithBolus * 24 * 60 * 60 * 1000);
        long recentWindowStartTime = currentTime - (daysWithRecentBolus * 24 * 60 * 60 * 1000);

        EntryStore entries = EntryStore.getInstance(context);
        // One filter is reused for every count below: each check sets its flag, counts, then
        // clears the flag so the next count is not narrowed by it. Each "no recent" alert fires
        // when entries exist in the last 21 days but none in the last 7. For example, 4 exercise
        // entries in 21 days and 0 in 7 adds the exercise alert.
        LogFilter filter = new LogFilter();

        // Check if no recent exercise
        filter.withExercise = true;
        // filterEnabled stays set for all later counts; only the with* flags are switched on and
        // off.
        filter.filterEnabled = true;
        int countAllRecentExercise = entries.countEntriesSince(windowStartTime, filter);
        int countRecentExercise = entries.countEntriesSince(recentWindowStartTime, filter);
        filter.withExercise = false;

        // Check if no recent bolus
        if (PreferenceHelper.isTherapyPills()) {
            // The therapy type picks the checks: pills check medication entries, pump checks bolus
            // only, and any other therapy checks both bolus and basal.
            filter.withMedications = true;
            int countAllRecentPills = entries.countEntriesSince(windowStartTime, filter);
            int countRecentPills = entries.countEntriesSince(recentWindowStartTime, filter);
            if (countAllRecentPills > 0 && countRecentPills == 0) {
                alerts.add(new SyncResult(10500, veryHighHtml, context.getString(R.string.no_recent_pills)));
            }
            filter.withMedications = false;
        } else if (PreferenceHelper.isTherapyPump()) {
            filter.withInsulin = true;
            int countAllRecentBolus = entries.countEntriesSince(windowStartTime, filter);
            int countRecentBolus = entries.countEntriesSince(recentWindowStartTime, filter);
            if (countAllRecentBolus > 0 && countRecentBolus == 0) {
                alerts.add(new SyncResult(10100, veryHighHtml, context.getString(R.string.no_recent_bolus)));
            }
            filter.withInsulin = false;
        } else {
            // Check if no recent bolus
            filter.withInsulin = true;
            int countAllRecentBolus = entries.countEntriesSince(windowStartTime, filter);
            int countRecentBolus = entries.countEntriesSince(recentWindowStartTime, filter);
            if (countAllRecentBolus > 0 && countRecentBolus == 0) {
                alerts.add(new SyncResult(10100, veryHighHtml, context.getString(R.string.no_recent_bolus)));
            }
            filter.withInsulin = false;

            // Check if no recent basal
            filter.withBasal = true;
            int countAllRecentBasal = entries.countEntriesSince(windowStartTime, filter);
            int countRecentBasal = entries.countEntriesSince(recentWindowStartTime, filter);
            if (countAllRecentBasal > 0 && countRecentBasal == 0) {
                alerts.add(new SyncResult(10200, veryHighHtml, context.getString(R.string.no_recent_basal)));
            }
            filter.withBasal = false;
        }

        // Uses the exercise counts taken before the therapy branch, so this result does not depend
        // on which branch ran.
        if (countAllRecentExercise > 0 && countRecentExercise == 0) {
            alerts.add(new SyncResult(11000, veryHighHtml, context.getString(R.string.no_recent_exercise)));
        }

        // More than one category too low
        if (countLowSum > 1)
            alerts.add(new SyncResult(5, veryHighHtml, context.getString(R.string.low_categories)));
        // Only one category too low
        if (countLowSum == 1)
            alerts.add(new SyncResult(5, veryHighHtml, context.getString(R.string.low_category, labels[countLowCategory])));

        // More than one pair too low
        if (countLowPairs > 1)
            alerts.add(new SyncResult(6, veryHighHtml, context.getString(R.string.low_pairs)));
        // Only one pair too low
        if (countLowPairs == 1)
            alerts.add(new SyncResult(6, veryHighHtml, context.getString(R.string.low_category, labels[countLowPair])));

        // More than one category too high
        if (countHighSum > 1)
            alerts.add(new SyncResult(7, veryHighHtml, context.getString(R.string.high_categories)));
        // Only one category too high
        if (countHighSum == 1)
            alerts.add(new SyncResult(7, veryHighHtml, context.getString(R.string.high_category, labels[countHighCategory])));

        // More than one pair too high
        if (countHighPairs > 1)
            alerts.add(new SyncResult(8, veryHighHtml, context.getString(R.string.high_pairs)));
        // Only one pair too high
        if (countHighPairs == 1)
            alerts.add(new SyncResult(8, veryHighHtml, context.getString(R.string.high_category, labels[countHighPair])));

        // Check if normal basal, levels, BG and BMI
        if (score10 < 2 && score11 < 2 && meanBg <= PreferenceHelper.getHighGlucoseMmol()
                && meanBg >= PreferenceHelper.getLowGlucoseMmol()
                && bmi > 18.5f && bmi < 25.0f)
            alerts.add(new SyncResult(1000, normalHtml, context.getString(R.string.all_good)));
    }

    // Get the most important alert
    public final SyncResult getTopAlert(StatsEngine stats) {
        // Rebuilds the queue, database queries included, on every call.
        updateAlerts(stats);

        // Not null here, since updateAlerts adds either the empty-log alert or the limited-stats
        // alert.
        SyncResult topAlert = (SyncResult) alerts.peek();
        // With negative main-screen status turned off, any head other than priority 0 or 1000 is
        // replaced by a new limited-stats alert. Priority 0 covers the empty-log and
        // no-recent-data alerts; 1000 is all_good.
        if (PreferenceHelper.prefs.getBoolean("pref_disable_main_screen_negative_status", false)
                && topAlert.priority != 0 && topAlert.priority != 1000) {
            String msg = context.getString(R.string.limited_stats);
            topAlert = new SyncResult(999, lowHtml, msg);
        }

        return topAlert;
    }

    static {
        // Add all categories that require measurements
        alertCodes.add(7);
        // The set holds 1 to 7, 9 and 10. Labels 11 to 13 still reach codes 1, 3 and 5 through the
        // index mapping in updateAlerts.
        alertCodes.add(9);
        alertCodes.add(1);
        alertCodes.add(2);
        alertCodes.add(3);
        alertCodes.add(4);
        alertCodes.add(5);
        alertCodes.add(6);
        alertCodes.add(10);
    }
}
