/*
 * Builds the statistics shown for logged entries and computes dose suggestions from the stored
 * settings. buildStats walks a cursor of entries and adds each value into five cumulative age
 * slots, so an entry of slot b also lands in every slot above it unless isInRange stops it. It
 * also fills per-category arrays and closes each calendar day through flushBuckets and
 * addDeviation. It then replays the collected entries in reverse through updateBolusSession and
 * updateBasalSession before turning sums into averages. The single StatsEngine from getInstance
 * keeps the current UsageStats: the constructor loads it from statistics.dat, loadStats replaces
 * it and refreshStats patches slot 4. computeCarbBolus and computeCarbDetails combine a carb
 * ratio, getSensitivityAt and computeTrend, while queryActiveInsulin sums the boluses still acting
 * through curveFraction.
 */
package app.insulin;

import app.database.CategoryCache;
import app.database.EntryStore;
import app.database.InsulinCatalog;
import app.database.LogEntry;
import app.ui2.AppUtils;

import com.garrotix.utils.SerializableSparseArray;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class StatsEngine {
    /**
     * Set once by getInstance. Later calls that pass another Context still get this object, which
     * was built from the first Context.
     */
    public static StatsEngine instance;
    /**
     * Must stay ascending, because lookupRatio takes the first value that is at least the
     * requested minutes. The same seven values are the keys of both ratio tables.
     */
    public static final int[] WINDOW_MINUTES = new int[]{15, 30, 45, 60, 90, 120, 180};
    /**
     * Filled in the static block. Each Integer window maps to an int[3] read by slot 0, 1 or 2.
     * lookupRatio uses this table when ascending is true and ratioTableLow otherwise.
     */
    public static final HashMap ratioTableHigh = new HashMap();
    public static final HashMap ratioTableLow = new HashMap();
    /**
     * Assigned 2000 in the static block. queryActiveInsulin uses it as the step in milliseconds
     * when it spreads an extended bolus: a 30-minute extended bolus becomes 1,800,000 / 2000 = 900
     * equal slices.
     */
    public static final long WINDOW_MS;
    public final Context context;
    /**
     * Written at the start of every buildStats call: true when no range is given, false otherwise.
     * The same call reads it back for isInRange and flushBuckets.
     */
    public boolean fullHistory = true;
    public final SharedPreferences prefs;
    /**
     * loadStats and reloadStats replace the whole object. refreshStats and queryActiveInsulin
     * change fields of the current object in place.
     */
    public volatile UsageStats stats = new UsageStats();

    public static float convertToUnits(float value) {
        // A unit size of zero yields Infinity or NaN through float division rather than an
        // exception.
        return value / PreferenceHelper.getCarbUnitSize();
    }

    public static int toMgDl(float value) {
        // Adding 0.5 before the int cast rounds positive results half up. For example 5.5 gives
        // 99.099 + 0.5 = 99.599, which becomes 99. Negative inputs truncate toward zero instead.
        return (int) ((value * 18.018F) + 0.5F);
    }

    public static int toCarbUnits(float value) {
        // Same rounding as toMgDl: 2.0 gives 77.34 + 0.5, which becomes 77.
        return (int) ((value * 38.67F) + 0.5F);
    }

    public static boolean isCountable(LogEntry entry) {
        // Every glucose statistic in buildStats goes through this gate. Entries flagged isSensor
        // count only while the include-sensor-data preference is on.
        return PreferenceHelper.isIncludeSensorData() || !entry.isSensor;
    }

    public static boolean isInRange(boolean full, Calendar calendar, int bucket) {
        // Returns false only when full is set, bucket is 4 and the calendar lies before today's
        // local midnight. In full-history mode this makes slot 4 a today-only slot. With a range,
        // full is false and every entry passes.
        boolean rangeResult = true;
        if (full && bucket >= 4) {
            Calendar today = Calendar.getInstance();
            AppUtils.setStartOfDay(today);
            long startOfDay = today.getTimeInMillis();
            long calendarTime = calendar.getTimeInMillis();
            if (calendarTime < startOfDay) {
                rangeResult = false;
            }
        }
        return rangeResult;
    }

    public static void flushBuckets(UsageStats stats, int bucket, boolean full) {
        Calendar calendar = Calendar.getInstance();
        AppUtils.setStartOfDay(calendar);
        long startOfDay = calendar.getTimeInMillis();
        // In full mode every day is added. With a range only days before today are added, so
        // today's totals are cleared below without being counted.
        if (full || stats.calendar.getTimeInMillis() < startOfDay) {
            int start = bucket;
            // Each of the seven day totals goes into its own sum and count, from the day's slot up
            // to 4. Only totals above zero are counted. buildStats later divides each sum by its
            // count, so a day contributes only to the averages where it has a value: totals of 40,
            // 0 and 60 give 100 / 2 = 50.
            while (start < 5 && isInRange(full, stats.calendar, start)) {
                if (stats.weekScores[0] > 0.0F) {
                    stats.scoresI[start] += stats.weekScores[0];
                    stats.countsH[start]++;
                }
                if (stats.weekScores[1] > 0.0F) {
                    stats.scoresM[start] += stats.weekScores[1];
                    stats.countsL[start]++;
                }
                if (stats.weekScores[2] > 0.0F) {
                    stats.scoresO[start] += stats.weekScores[2];
                    stats.countsN[start]++;
                }
                if (stats.weekScores[3] > 0.0F) {
                    stats.scoresJ[start] += stats.weekScores[3];
                    stats.countsI[start]++;
                }
                if (stats.weekScores[4] > 0.0F) {
                    stats.scoresK[start] += stats.weekScores[4];
                    stats.countsJ[start]++;
                }
                if (stats.weekScores[5] > 0.0F) {
                    stats.scoresL[start] += stats.weekScores[5];
                    stats.countsK[start]++;
                }
                if (stats.weekScores[6] > 0.0F) {
                    stats.scoresN[start] += stats.weekScores[6];
                    stats.countsM[start]++;
                }
                start++;
            }
        }
        // weekScores always restarts at zero, because the next entry belongs to a new day.
        for (int index = 0; index < stats.weekScores.length; ++index) {
            stats.weekScores[index] = 0.0F;
        }

    }

    public static void addDeviation(UsageStats stats, int bucket, boolean full) {
        // A negative bucket returns before the reset, which leaves maxScore, pendingCount and
        // pendingItems in place.
        if (bucket < 0) {
            return;
        }
        float average = 0.0F;
        if (stats.pendingCount != 0) {
            // maxScore holds the day's sum of readings, not a maximum, so this is the day's mean.
            average = stats.maxScore / (float) stats.pendingCount;
        }
        float sumOfSquaredDifferences = 0.0F;
        ArrayList pendingItems = stats.pendingItems;

        for (Object item : pendingItems) {
            float difference = (Float) item - average;
            sumOfSquaredDifferences += difference * difference;
        }

        int start = bucket;
        while (start < 5 && isInRange(full, stats.calendar, start)) {
            // Sample standard deviation over the day's readings. Readings 4, 6 and 8 have mean 6
            // and squared differences 4 + 0 + 4 = 8, so the variance is 8 / 2 = 4 and the
            // deviation is 2. A day with zero or one reading adds 0 but still increases countsO.
            double variance = stats.pendingCount > 1 ? sumOfSquaredDifferences / (stats.pendingCount - 1) : 0.0;
            stats.scoresR[start] = (float) (Math.sqrt(variance) + stats.scoresR[start]);
            stats.countsO[start]++;
            start++;
        }

        // Clears the per-day accumulators so the next day's readings start fresh.
        stats.pendingCount = 0;
        stats.maxScore = 0.0F;
        pendingItems.clear();
    }

    public static int lookupRatio(int slot, int minutes, boolean ascending) {
        Map map = ascending ? ratioTableHigh : ratioTableLow;
        int windowKey = 0;

        // Picks the smallest window that is at least minutes. For example 50 selects the 60 row,
        // and any value up to 15, including zero or negatives, selects 15.
        for (int value : WINDOW_MINUTES) {
            if (minutes <= value) {
                windowKey = value;
                break;
            }
        }

        // Only durations over 180 minutes reach here. The ascending table reuses its 180 row. The
        // other table scales with whole hours instead. Slots outside 0 to 2 fall through to
        // map.get(0), which has no row.
        if (windowKey == 0) {
            if (ascending) {
                return ((int[]) map.get(180))[slot];
            }

            // minutes / 60 is integer division before the float conversion. So 200 minutes gives 3
            // hours, and slots 0, 1 and 2 return 15, 30 and 60.
            float hours = minutes / 60;
            if (slot == 0) {
                return (int) (hours * 5.0F);
            }

            if (slot == 1) {
                return (int) (hours * 10.0F);
            }

            if (slot == 2) {
                return (int) (hours * 20.0F);
            }
        }

        // slot must be 0, 1 or 2, the length of every row.
        return ((int[]) map.get(windowKey))[slot];
    }

    public static float curveFraction(int value, int maxValue) {
        // Curves are keyed by the total duration in minutes that is passed as maxValue.
        HashMap map = InsulinCatalog.timeCurves;
        float[] curve = (float[]) map.get(maxValue);
        if (curve != null) {
            // A curve longer than two entries holds one value per 15 minutes and is read directly
            // through interpolate.
            if (curve.length > 2) {
                return interpolate(curve, value, maxValue);
            }
            // A two-entry curve names two other curves whose values are averaged
            float[] firstCurve = (float[]) map.get((int) curve[0]);
            float[] secondCurve = (float[]) map.get((int) curve[1]);
            float interpA = interpolate(firstCurve, value, maxValue);
            float interpB = interpolate(secondCurve, value, maxValue);
            if (interpA == 0.0F && interpB == 0.0F) {
                return 0.0F;
            }
            // When the first named curve still has a value, the result is the plain average of
            // both curves at this minute.
            if (interpA > 0.0F) {
                return (interpB + interpA) / 2.0F;
            }
            // Otherwise the value fades linearly over 30 minutes from the average of both curves'
            // entries at the last index of the first curve. With nine entries, steps is 8 (the
            // entry for minute 120), so minute 135 gets half of that average.
            int steps = firstCurve.length - 1;
            return (1.0F - (value - steps * 15) / 30.0F) * ((secondCurve[steps] + firstCurve[steps]) / 2.0F);
        }
        // Without a stored curve the fraction falls in a straight line: 60 of 240 minutes leaves
        // 0.75, and any value at or past maxValue gives 0.
        return value < maxValue ? 1.0F - (float) value / maxValue : 0.0F;
    }

    public static float interpolate(float[] curve, int value, int maxValue) {
        // Values outside 0 to maxValue, or past the end of the curve, return 0.
        if (value >= 0 && value <= maxValue) {
            int step = value / 15;
            // An exact hit on the last entry returns it, because there is no next entry to blend
            // with.
            if (step == curve.length - 1) {
                return curve[step];
            }
            if (step > curve.length - 1) {
                return 0.0F;
            }
            float current = curve[step];
            float next = curve[step + 1];
            // Linear blend between the entries around value. For example 20 minutes is step 1 with
            // remainder 5, weight 2/3: with entries 0.9 and 0.6 the result is 2/3 × 0.3 + 0.6 =
            // 0.8.
            return (1.0F - value % 15 / 15.0F) * (current - next) + next;
        }
        return 0.0F;
    }

    public static float adjustedValue(float glucose) {
        float baseline = 0.0F;
        // The isNiproDevice setting turns this value off completely.
        if (PreferenceHelper.isNiproDevice()) {
            return 0.0F;
        } else {
            float target = PreferenceHelper.getHighGlucoseMmol();
            float diff = glucose - target;
            if (diff > 0.0F) {
                baseline = diff / 0.17F;
            }
            // Results under 10, which means glucose less than 1.7 above the high threshold, become
            // 0. For example 12 against a threshold of 10 gives 2 / 0.17 ≈ 11.76, while 11.5 gives
            // ≈ 8.82, which becomes 0.
            return baseline < 10.0F ? 0.0F : baseline;
        }
    }

    public static float computeTrend(float glucose, float delta, float bottomTrend, float[] activeInsulin, float sensitivity, float targetGlucose, float[] details) {
        float slowInsulin = activeInsulin[0];
        float quickInsulin = activeInsulin[1];
        // The total is summed before the clamps below, so a negative first or second slot lowers
        // it first. Only then is the total itself clamped at zero.
        float totalActive = slowInsulin + quickInsulin + activeInsulin[2];
        float correctionPart = 0.0F;
        if (slowInsulin < 0.0F) {
            slowInsulin = 0.0F;
        }

        if (quickInsulin < 0.0F) {
            quickInsulin = 0.0F;
        }

        if (totalActive < 0.0F) {
            totalActive = 0.0F;
        }

        float deltaUnits = 0.0F;
        // With a zero, NaN or infinite sensitivity, the change in glucose adds no units.
        if (sensitivity != 0.0F && !Float.isNaN(sensitivity) && !Float.isInfinite(sensitivity)) {
            deltaUnits = delta / sensitivity;
        }

        // bottomTrend bounds the trend term in both directions. While falling, the result takes
        // the less negative of the two values; otherwise it takes the smaller one. With delta 1,
        // sensitivity 2 and bottomTrend 0.25, deltaUnits is 0.5 and the term is 0.25.
        float trendAdjust = delta < 0.0F ? Math.max(deltaUnits, bottomTrend) : Math.min(deltaUnits, bottomTrend);
        float baseGlucose = sensitivity == 0.0F ? 0.0F : (glucose - targetGlucose) / sensitivity;
        float trend = baseGlucose + trendAdjust;
        float finalTrend;
        // If the projected glucose stays above target, all active insulin is subtracted. If that
        // goes negative, or the projection is at or below target, only the second slot is
        // subtracted and any positive result is cut to 0. Example: glucose 10, target 6,
        // sensitivity 2 and trend term 0.25 give 2.25. With active insulin [0.5, 1, 0] the result
        // is 0.75; with [2, 1, 0] it is 0.
        if (glucose + delta > targetGlucose) {
            finalTrend = trend - totalActive;
            if (finalTrend < 0.0F) {
                finalTrend = Math.min(trend - quickInsulin, 0.0F);
            }
        } else {
            finalTrend = Math.min(trend - quickInsulin, 0.0F);
        }
        // A glucose of 0 means no reading: the result is 0 and no correction part is reported.
        if (glucose == 0.0F) {
            finalTrend = 0.0F;
        } else {
            correctionPart = baseGlucose;
        }

        // Uses slots 10 to 13 and 17 to 19 of details. The callers fill the rest, so details needs
        // at least 20 entries.
        if (details != null) {
            details[10] = totalActive;
            details[11] = slowInsulin;
            details[12] = quickInsulin;
            details[13] = correctionPart;
            details[17] = trendAdjust;
            details[18] = activeInsulin[2];
            details[19] = delta;
        }

        return finalTrend;
    }

    public static int[] combineCounts(int meal, UsageStats stats) {
        // Any key other than 1, 3 or 5 returns the stored array itself, so writing to the result
        // changes stats.
        if (meal != 1 && meal != 3 && meal != 5) {
            return (int[]) stats.histogramA.get(meal, null);
        }

        int[] counts = (int[]) stats.histogramA.get(meal, null);
        // Keys 1, 3 and 5 are added element by element to keys 11, 12 and 13: for example [2, 0]
        // and [1, 3] give [3, 3].
        int[] combined = new int[counts.length];
        int[] extra;
        if (meal == 1) {
            extra = (int[]) stats.histogramA.get(11, null);
        } else if (meal == 3) {
            extra = (int[]) stats.histogramA.get(12, null);
        } else {
            extra = (int[]) stats.histogramA.get(13, null);
        }

        for (int i = 0; i < combined.length; ++i) {
            combined[i] = counts[i] + extra[i];
        }

        return combined;
    }

    public static float[] combineValues(int meal, UsageStats stats, int mode) {
        Object histogram = null;
        // Mode 0 reads histogramG (the per-slot averages after buildStats), mode 1 reads
        // histogramH (minimums) and mode 2 reads histogramI (maximums).
        if (mode != 0) {
            if (mode != 1) {
                if (mode == 2) {
                    histogram = stats.histogramI;
                }
            } else {
                histogram = stats.histogramH;
            }
        } else {
            histogram = stats.histogramG;
        }

        float[] histArr = (float[]) ((SerializableSparseArray) histogram).get(meal, null);
        // Only keys 1, 3 and 5 are merged, with keys 11, 12 and 13. Any other key returns the
        // stored array itself.
        if (meal == 1 || meal == 3 || meal == 5) {
            float[] combined = new float[histArr.length];
            int[] counts = (int[]) stats.histogramA.get(meal, null);
            float[] extraArr;
            int[] extraCounts;
            if (meal == 1) {
                extraArr = (float[]) ((SerializableSparseArray) histogram).get(11, null);
                extraCounts = (int[]) stats.histogramA.get(11, null);
            } else if (meal == 3) {
                extraArr = (float[]) ((SerializableSparseArray) histogram).get(12, null);
                extraCounts = (int[]) stats.histogramA.get(12, null);
            } else {
                extraArr = (float[]) ((SerializableSparseArray) histogram).get(13, null);
                extraCounts = (int[]) stats.histogramA.get(13, null);
            }

            for (int i = 0; i < combined.length; ++i) {
                if (mode == 0) {
                    int count = counts[i];
                    int extraCount = extraCounts[i];
                    int total = count + extraCount;
                    // Averages are weighted by the counts in histogramA: 6.0 over 2 entries and
                    // 9.0 over 1 entry give (12 + 9) / 3 = 7.0. With no entries on either side the
                    // result is 0.
                    float value = total == 0 ? 0.0F : (histArr[i] * (float) count + extraArr[i] * (float) extraCount) / (float) total;
                    combined[i] = value;
                } else if (mode == 1) {
                    float value;
                    // A minimum of 0 means there was no data, so the other side is taken as is.
                    // Only two nonzero minimums are compared.
                    if (histArr[i] == 0.0F) {
                        value = extraArr[i];
                    } else if (extraArr[i] == 0.0F) {
                        value = histArr[i];
                    } else {
                        value = Math.min(histArr[i], extraArr[i]);
                    }

                    combined[i] = value;
                } else if (mode == 2) {
                    combined[i] = Math.max(histArr[i], extraArr[i]);
                }
            }

            return combined;
        } else {
            return histArr;
        }
    }

    public StatsEngine(Context context) {
        this.context = context;
        // prefs supplies the weight and sex values read by getWeightKg, getWeightFactor and
        // getBmr.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        context.getResources();
        // Reads from the same path that loadStats writes to, so the last saved statistics are
        // available before any rebuild.
        this.stats.load(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/statistics.dat");
    }

    static {
        // Each row gives three values for slots 0, 1 and 2 of the window in its key. Both tables
        // use exactly the keys in WINDOW_MINUTES.
        ratioTableHigh.put(15, new int[]{0, 5, 10});
        ratioTableHigh.put(30, new int[]{0, 15, 20});
        ratioTableHigh.put(45, new int[]{10, 20, 30});
        ratioTableHigh.put(60, new int[]{15, 30, 45});
        ratioTableHigh.put(90, new int[]{20, 40, 60});
        ratioTableHigh.put(120, new int[]{30, 55, 75});
        ratioTableHigh.put(180, new int[]{45, 75, 85});
        ratioTableLow.put(15, new int[]{0, 0, 0});
        ratioTableLow.put(30, new int[]{0, 10, 20});
        ratioTableLow.put(45, new int[]{0, 10, 20});
        ratioTableLow.put(60, new int[]{0, 15, 30});
        ratioTableLow.put(90, new int[]{7, 15, 30});
        ratioTableLow.put(120, new int[]{10, 20, 40});
        ratioTableLow.put(180, new int[]{15, 30, 60});
        // The static final WINDOW_MS has no initializer, so this block is where it receives its
        // only value.
        WINDOW_MS = 2000L;
    }

    public static synchronized StatsEngine getInstance(Context context) {
        // synchronized, so concurrent first calls create only one instance.
        if (instance == null) {
            instance = new StatsEngine(context);
        }

        return instance;
    }

    /**
     * Buckets count back from the start of the reference day: 0 is the last 7 days, 1 is 7–14, 2
     * is 14–30, 3 is 30–90, and 4 is anything older.
     */
    public static int ageBucket(long entryTime, long reference) {
        // A reference of -1, which buildStats uses when a range is given, puts every entry into
        // slot 4.
        if (reference == -1L) {
            return 4;
        } else {
            Calendar base = Calendar.getInstance(TimeZone.getDefault());
            base.setTimeInMillis(reference);
            // The bounds count back from local midnight of the reference day. With a reference on
            // a Thursday, an entry at 22:00 on the Wednesday of the week before falls before the
            // first bound and gets slot 1.
            AppUtils.setStartOfDay(base);
            base.add(Calendar.DAY_OF_MONTH, -7);
            long weekStart = base.getTimeInMillis();
            base.add(Calendar.DAY_OF_MONTH, -7);
            long twoWeekStart = base.getTimeInMillis();
            // The offsets add up, so the bounds lie 7, 14, 30 and 90 days back. Calendar.add keeps
            // them at local midnight across daylight-saving changes.
            base.add(Calendar.DAY_OF_MONTH, -16);
            long monthStart = base.getTimeInMillis();
            base.add(Calendar.DAY_OF_MONTH, -60);
            long quarterStart = base.getTimeInMillis();
            if (entryTime >= weekStart) {
                return 0;
            }
            if (entryTime >= twoWeekStart) {
                return 1;
            }
            if (entryTime >= monthStart) {
                return 2;
            }
            if (entryTime >= quarterStart) {
                return 3;
            }
            return 4;
        }
    }

    public static float calcWeightFactor(boolean lbs, boolean st, float weight, float target) {
        // Without either flag the target is returned unchanged and weight is ignored.
        if (!lbs && !st) {
            return target;
        } else {
            float unitFactor = lbs ? 0.035274F : 0.033814F;
            float factor = weight * unitFactor;
            // Otherwise the target is divided by weight times the factor for the chosen flag. With
            // lbs, a weight of 100 and a target of 10, the factor is 3.5274 and the result is
            // about 2.835. A weight of 0 gives Infinity or NaN. Negative results become 0.
            float result = target / factor;
            if (result < 0.0F) {
                result = 0.0F;
            }
            return result;
        }
    }

    public static BolusSession updateBolusSession(UsageStats stats, BolusSession active, LogEntry entry, long insulinStart, long reference) {
        // A session opens only on an entry with a bolus and a glucose reading but no insulinDose,
        // protein or fat.
        if (active == null && entry.getTotalBolus() > 0.0F && entry.glucose > 0.0F && entry.insulinDose == 0.0F && entry.protein == 0.0F && entry.fat == 0.0F) {
            long duration = (long) PreferenceHelper.getInsulinActivityDuration();
            // The caller passes the time of the previous entry with insulin, so a session needs a
            // gap longer than the activity duration since that insulin.
            if (entry.timestamp - insulinStart > duration * 60000L) {
                active = new BolusSession(entry.timestamp, 0.0F, entry.getTotalBolus(), PreferenceHelper.getTargetGlucoseMmol(), entry.glucose, PreferenceHelper.getTargetGlucoseMmol(), 0.0F);
            }
        } else if (active != null) {
            float endGlucose = entry.glucose;
            if (endGlucose > 0.0F) {
                long elapsed = entry.timestamp - active.startMillis;
                // Only readings two to six hours after the bolus are evaluated
                if (elapsed >= 7200000L && elapsed <= 21600000L) {
                    active.endGlucose = endGlucose;
                    Calendar corrStart = Calendar.getInstance();
                    corrStart.setTimeInMillis(active.startMillis);
                    float lowest = active.lowestGlucose;
                    // A lowest value of 0 counts as not set, and the start reading is used
                    // instead. For example, start 12.0, no lowest and end 8.0 with a divisor of 2
                    // give 2.0.
                    float levelDiff = (lowest == 0.0F ? active.startGlucose : lowest) - active.endGlucose;
                    float deduction = levelDiff / active.divisor;
                    if (deduction < 0.0F) {
                        deduction = 0.0F;
                    }

                    if (deduction > 0.0F) {
                        // The slot comes from the closing reading's time, and the hour comes from
                        // the session's start. Unlike the main scan, no isInRange check limits
                        // slot 4 here. lastCount and lastScore feed the mean that buildStats
                        // passes to updateBasalSession.
                        int bucket = ageBucket(entry.timestamp, reference);
                        int hour = corrStart.get(Calendar.HOUR_OF_DAY);
                        ++stats.lastCount;
                        stats.lastScore += deduction;
                        for (; bucket < 5; bucket++) {
                            UsageStats.addValue((Map) stats.mapsB[bucket], hour, deduction);
                        }
                    }

                    // Returning null ends the session whether or not a value was stored.
                    return null;
                }
            }

            // Further insulin or insulinDose during a session sets flagged. The caller then
            // replays the same entry with no session, so it can open a new one.
            if (entry.insulinDose > 0.0F || entry.hasInsulin()) {
                active.flagged = true;
            }
        }
        return active;
    }

    public final float getWeightKg() {
        String rawWeight = prefs.getString("pref_weight", "0");
        String units = PreferenceHelper.getWeightUnit();
        float value = AppUtils.parseLocalizedFloat(rawWeight);
        // Only the unit string lbs, in any case, is converted, using the pound-to-kilogram factor.
        // Any other unit returns the parsed number as is.
        return units.equalsIgnoreCase("lbs") ? value * 0.45359236F : value;
    }

    public final void reloadStats() {
        EntryStore store = EntryStore.getInstance(context);
        // loadStats also replaces the stats field and writes the result to statistics.dat.
        stats = loadStats(store.getEntriesLast91Days());
    }

    public final float adjustedUnits(long timestamp, float doseValue) {
        float precision = PreferenceHelper.getDosePrecision();
        float rounded = AppUtils.roundToStep(doseValue, precision);
        // A rounding that went down, or did not change the dose, is always kept.
        if (rounded <= doseValue) {
            return rounded;
        }
        float target = PreferenceHelper.getTargetGlucoseMmol();
        // A rounding up is undone when the extra units times sensitivity reach target minus max(5,
        // target - 2). That limit is 2 for targets of 7 or more, and target - 5 below 7. With
        // target 6, a rounding from 1.3 to 1.5 (0.2 extra) is kept at sensitivity 3 (0.6 < 1) and
        // rounded down from 0.8 at sensitivity 6 (1.2 ≥ 1).
        if ((rounded - doseValue) * getSensitivityAt(timestamp) >= target - Math.max(5.0F, target - 2.0F)) {
            return AppUtils.roundToStep(Math.max(0.0F, doseValue - precision), precision);
        } else {
            return rounded;
        }
    }

    public final float getBmr() {
        float weight = getWeightKg();
        float height = PreferenceHelper.getHeightCm();
        int age = PreferenceHelper.getAgeYears();
        // A zero weight, height or age makes the result -1.
        if (weight != 0.0F && height != 0.0F && age != 0) {
            String sex = prefs.getString("pref_sex", "Male");
            // Only the exact string Male, which is also the default when unset, picks the first
            // coefficients. For example 70 kg, 175 cm and 30 years give 66 + 959 + 875 - 204 =
            // 1696.
            return sex.equals("Male")
                    ? 66.0F + weight * 13.7F + height * 5.0F - (float) age * 6.8F
                    : 655.0F + weight * 9.6F + height * 1.8F - (float) age * 4.7F;
        } else {
            return -1.0F;
        }
    }

    public final float getDailyBolusLimit() {
        // For example 70 kg gives a weight factor of 38.5 and a limit of 15.4.
        return getWeightFactor() * 0.4F;
    }

    public final float computeCarbBolus(long timestamp, float glucose, float delta, float bottomTrend, float carbs, float[] activeInsulin, float exerciseAdjustment, float sicknessAdjustment, float[] details) {
        // The carb ratio is looked up for the current clock time, while the sensitivity below uses
        // timestamp. A result of -1 keeps the ratio derived from weight.
        float carbRatio = BasalRateUtils.getValueAt(System.currentTimeMillis(), "pref_carbohydrates_ratios");
        float icRatio = getIcRatio();
        if (carbRatio != -1.0F) {
            icRatio = carbRatio;
        }

        float sensitivity = getSensitivityAt(timestamp);
        float baseline = computeTrend(glucose, delta, bottomTrend, activeInsulin, sensitivity, PreferenceHelper.getTargetGlucoseMmol(), details);
        float exerciseRate = exerciseAdjustment / 100.0F;
        float sicknessRate = sicknessAdjustment / 100.0F;
        float rawDose = 0.0F;
        if (icRatio != 0.0F && !Float.isNaN(icRatio) && !Float.isInfinite(icRatio)) {
            rawDose += carbs / icRatio;
        }

        // Both adjustments are percentages of the unadjusted total, so they don't compound.
        // Example: 60 carbs at ratio 10 give 6, plus a trend of 0.75 gives 6.75. Exercise 20
        // removes 1.35 and sickness 10 adds 0.675, for a result of 6.075.
        float total = rawDose + baseline;
        float adjusted = total;
        float reduction = 0.0F;
        if (exerciseAdjustment > 0.0F) {
            reduction = Math.abs(total) * exerciseRate;
            adjusted = total - reduction;
        }

        float increase = 0.0F;
        if (sicknessAdjustment > 0.0F) {
            increase = Math.abs(total) * sicknessRate;
            adjusted += increase;
        }

        // Slots 4 to 9 and 14 are zeroed because no protein or fat split is done here.
        // computeTrend has already filled slots 10 to 13 and 17 to 19.
        if (details != null) {
            details[0] = icRatio;
            details[1] = PreferenceHelper.isGlucoseUnitMgDl() ? sensitivity * 18.018F : sensitivity;
            details[2] = baseline;
            details[3] = adjusted;
            details[4] = 0.0F;
            details[5] = 0.0F;
            details[6] = 0.0F;
            details[7] = 0.0F;
            details[8] = 0.0F;
            details[9] = 0.0F;
            details[14] = 0.0F;
            details[15] = -reduction;
            details[16] = increase;
        }

        return adjusted;
    }

    public final float getIcRatio() {
        int medProfile = PreferenceHelper.getMedication1Id();
        // Medication ids 4, 5 and 17 use 450, all others 500.
        float base = medProfile != 5 && medProfile != 4 && medProfile != 17 ? 500.0F : 450.0F;
        float weightFactor = getWeightFactor();
        // A weight factor of zero or less gives -1. Otherwise the quotient is rounded to the
        // nearest whole number: 70 kg gives 500 / 38.5 ≈ 12.99, which becomes 13.
        float result = weightFactor > 0.0F ? base / weightFactor : -1.0F;
        return Math.round(result);
    }

    public final float getInsulinSensitivity(boolean convert) {
        float weightFactor = getWeightFactor();
        // Only a factor of exactly zero returns -1.
        if (weightFactor == 0.0F) {
            return -1.0F;
        } else {
            int medProfile = PreferenceHelper.getMedication1Id();
            float baseSensitivity = medProfile != 5 && medProfile != 4 && medProfile != 17 ? 1800.0F : 1500.0F;
            float result = baseSensitivity / weightFactor;
            // The quotient is divided by 18.018 unless convert is set and the glucose unit is
            // mg/dL. For example 70 kg gives 1800 / 38.5 ≈ 46.75, which becomes about 2.59.
            return !convert || !PreferenceHelper.isGlucoseUnitMgDl() ? result / 18.018F : result;
        }
    }

    public final UsageStats loadStats(Cursor cursor) {
        // A null range means full-history mode, with slot 4 limited to today's entries. The result
        // is written to the same file the constructor reads.
        stats = buildStats(cursor, null);
        stats.save(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/statistics.dat");
        return stats;
    }

    public final UsageStats buildStats(Cursor cursor, TimeRange range) {
        // Only whether range is null matters; its contents are never read in this method.
        if (range != null) {
            fullHistory = false;
        } else {
            fullHistory = true;
        }

        // Builds into a fresh object. Only loadStats installs the result as the current stats;
        // refreshStats copies slot 4 out of it.
        UsageStats stats = new UsageStats();
        SerializableSparseArray sparseI = stats.histogramI;
        SerializableSparseArray sparseH = stats.histogramH;
        SerializableSparseArray sparseF = stats.histogramF;
        SerializableSparseArray sparseE = stats.histogramE;
        SerializableSparseArray sparseD = stats.histogramD;
        SerializableSparseArray sparseC = stats.histogramC;
        SerializableSparseArray sparseB = stats.histogramB;
        float[] weightLatest = stats.scoresH;
        SerializableSparseArray sparseA = stats.histogramA;
        SerializableSparseArray sparseG = stats.histogramG;
        Calendar statsCal = stats.calendar;
        float[] weekScores = stats.weekScores;
        stats.stateCount = 0;
        Arrays.fill(stats.countsA, 0);
        Arrays.fill(stats.countsB, 0);
        Arrays.fill(stats.countsC, 0);
        Arrays.fill(stats.countsD, 0);
        Arrays.fill(stats.scoresC, 0.0F);
        Arrays.fill(stats.scoresI, 0.0F);
        Arrays.fill(stats.countsH, 0);
        Arrays.fill(stats.scoresJ, 0.0F);
        Arrays.fill(stats.countsI, 0);
        Arrays.fill(stats.scoresK, 0.0F);
        Arrays.fill(stats.countsJ, 0);
        Arrays.fill(stats.scoresL, 0.0F);
        Arrays.fill(stats.countsK, 0);
        Arrays.fill(stats.scoresM, 0.0F);
        Arrays.fill(stats.countsL, 0);
        Arrays.fill(stats.scoresN, 0.0F);
        Arrays.fill(stats.countsM, 0);
        Arrays.fill(stats.scoresO, 0.0F);
        Arrays.fill(stats.countsN, 0);
        stats.weightI = 0.0F;
        Calendar boundary = Calendar.getInstance();
        boundary.set(Calendar.HOUR_OF_DAY, 23);
        boundary.set(Calendar.MINUTE, 59);
        // Without a range, the reference is today at 23:59, so the first slot covers today and the
        // six days before it. With a range, -1 puts every entry into slot 4.
        long reference = range == null ? boundary.getTimeInMillis() : -1L;
        Calendar oneDayAgo = Calendar.getInstance();
        oneDayAgo.setTimeInMillis(reference);
        // With a range the reference is -1, so this bound falls before the epoch and every entry
        // passes the one-day checks below.
        oneDayAgo.add(Calendar.DAY_OF_MONTH, -1);
        cursor.moveToFirst();
        LogEntry entry = EntryStore.nextEntry(cursor);
        if (entry != null) {
            // The first entry sets the day that is open. statsCal moves to midnight only when a
            // later entry starts a new day.
            statsCal.setTimeInMillis(entry.timestamp);
        }

        String[] categoryKeys = CategoryCache.defaultCategoryNames;
        Arrays.fill(stats.scoresA, 0.0F);

        // Each category gets arrays of 15 floats or ints: positions 0 to 4 hold glucose, 5 to 9
        // insulin and 10 to 14 insulinDose, one per slot. The arrays of length 5 hold counts per
        // glucose zone.
        for (int index = 0; index < categoryKeys.length; ++index) {
            sparseA.put(index, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            sparseB.put(index, new int[]{0, 0, 0, 0, 0});
            sparseC.put(index, new int[]{0, 0, 0, 0, 0});
            sparseD.put(index, new int[]{0, 0, 0, 0, 0});
            sparseE.put(index, new int[]{0, 0, 0, 0, 0});
            sparseF.put(index, new int[]{0, 0, 0, 0, 0});
            stats.histogramG.put(index, new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F});
            stats.histogramH.put(index, new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F});
            stats.histogramI.put(index, new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F});
        }

        ArrayList entryList = new ArrayList();
        long lastBasalTime = 0L;
        long lastTime = 0L;
        int entryCount = 0;

        while (entry != null) {
            // Fields set only while still 0 record the first matching entry read from the cursor.
            if (entry.glucose > 0.0F && stats.timeA == 0L && isCountable(entry)) {
                stats.timeA = entry.timestamp;
                stats.scoreB = entry.glucose;
                stats.countB = entry.sourceType;
            }

            if (entry.insulinDose > 0.0F && entry.timestamp > oneDayAgo.getTimeInMillis()) {
                if (stats.timeB == 0L) {
                    stats.timeB = entry.timestamp;
                }

                stats.scoreC += entry.insulinDose;
            }

            // Energy uses calories when present. Otherwise it is 9 per fat plus 4 per protein and
            // per insulinDose: 10, 20 and 30 give 90 + 80 + 120 = 290.
            if ((entry.calories > 0 || entry.insulinDose > 0.0F || entry.protein > 0.0F || entry.fat > 0.0F)
                    && entry.timestamp > oneDayAgo.getTimeInMillis()) {
                if (stats.timeC == 0L) {
                    stats.timeC = entry.timestamp;
                }

                if (entry.calories > 0) {
                    stats.scoreD += entry.calories;
                } else {
                    stats.scoreD = entry.fat * 9.0F + (entry.protein * 4.0F + entry.insulinDose * 4.0F) + stats.scoreD;
                }
            }

            if (entry.getTotalInsulin() > 0.0F && stats.timeD == 0L) {
                stats.timeD = entry.timestamp;
                stats.scoreE = entry.getTotalInsulin();
                stats.countE = entry.activity;
            }

            if (entry.basal > 0.0F && stats.timeE == 0L) {
                stats.timeE = entry.timestamp;
                stats.scoreF = entry.basal;
                stats.countF = entry.carbSource;
            }

            if (entry.notes != null && stats.timeF == 0L) {
                stats.timeF = entry.timestamp;
                stats.dataVersion = entry.formatMedications("<br/>", null);
            }

            entryList.add(entry);
            float glucose = entry.glucose;
            // The converted copy is used only for the zone comparisons below. Sums, minimums and
            // maximums keep the stored value.
            if (PreferenceHelper.isGlucoseUnitMgDl()) {
                glucose = toMgDl(entry.glucose);
            }

            if (entry.glucose > 0.0F && isCountable(entry)) {
                lastTime = entry.timestamp;
                ++stats.stateCount;
            }

            int category = entry.sourceType;
            // Source types outside 0 to 20 count under category 8.
            if (category < 0 || category > 20) {
                category = 8;
            }

            int[] typeCount = (int[]) sparseA.get(category, null);
            int[] typeHigh = (int[]) sparseB.get(category, null);
            int[] typeLow = (int[]) sparseC.get(category, null);
            int[] typeConfirm1 = (int[]) sparseD.get(category, null);
            int[] typeConfirm2 = (int[]) sparseE.get(category, null);
            int[] typeDouble = (int[]) sparseF.get(category, null);
            float[] sumVal = (float[]) sparseG.get(category, null);
            float[] minVal = (float[]) sparseH.get(category, null);
            float[] maxVal = (float[]) sparseI.get(category, null);
            int dateIndex = ageBucket(entry.timestamp, reference);
            // In full mode the scan stops at the first entry older than 90 days. No later entry is
            // read, and the loop below closes the day that is still open.
            if (dateIndex == 4 && range == null) {
                break;
            }

            // Glucose risk scale: the negative side feeds the low risk, the positive side the high risk
            double stdLog = (Math.pow(Math.log(entry.glucose), 1.026) - 1.861) * 1.794;
            // For a reading of 5.5, stdLog is about -0.238, which gives a low risk of about 0.565
            // and a high risk of 0. These sums are added only inside the glucose branch below, so
            // entries without a reading contribute nothing.
            double logVal = 10.0 * stdLog * stdLog;
            double lowRisk = stdLog < 0.0 ? logVal : 0.0;
            double highRisk = stdLog > 0.0 ? logVal : 0.0;
            boolean isFull = fullHistory;

            // Adds the entry to its own slot and every slot above it. In full mode isInRange stops
            // entries from before today at slot 4.
            for (int start = dateIndex; start < 5 && isInRange(isFull, entry.toCalendar(), start); ++start) {
                if (entry.hasInsulin()) {
                    float insulin = entry.getTotalInsulin();
                    int insulinIndex = start + 5;
                    float currentMin = minVal[insulinIndex];
                    // A minimum of 0 means not set yet, so the first value always replaces it.
                    if (currentMin == 0.0F || insulin < currentMin) {
                        minVal[insulinIndex] = insulin;
                    }

                    if (insulin > maxVal[insulinIndex]) {
                        maxVal[insulinIndex] = insulin;
                    }

                    sumVal[insulinIndex] += insulin;
                    typeCount[insulinIndex]++;
                }

                float carbs = entry.insulinDose;
                if (carbs > 0.0F) {
                    int carbIndex = start + 10;
                    float currentMin = minVal[carbIndex];
                    if (currentMin == 0.0F || carbs < currentMin) {
                        minVal[carbIndex] = carbs;
                    }

                    if (carbs > maxVal[carbIndex]) {
                        maxVal[carbIndex] = carbs;
                    }

                    sumVal[carbIndex] += carbs;
                    typeCount[carbIndex]++;
                }

                if (entry.glucose > 0.0F && isCountable(entry)) {
                    if (stats.scoresA[start] == 0.0F || entry.glucose < stats.scoresA[start]) {
                        stats.scoresA[start] = entry.glucose;
                    }

                    float rawGlucose = entry.glucose;
                    if (rawGlucose > stats.scoresB[start]) {
                        stats.scoresB[start] = rawGlucose;
                    }

                    if (minVal[start] == 0.0F || rawGlucose < minVal[start]) {
                        minVal[start] = rawGlucose;
                    }

                    if (rawGlucose > maxVal[start]) {
                        maxVal[start] = rawGlucose;
                    }

                    stats.countsA[start]++;
                    stats.scoresC[start] += rawGlucose;
                    sumVal[start] += rawGlucose;
                    stats.scoresP[start] = (float) (stats.scoresP[start] + lowRisk);
                    stats.scoresQ[start] = (float) (stats.scoresQ[start] + highRisk);
                    typeCount[start]++;
                    // Each counted reading lands in exactly one of five zones: at or below tooLow;
                    // up to the low threshold for its source type; strictly between low and high;
                    // from high up to tooHigh; or at or above tooHigh.
                    if (glucose <= PreferenceHelper.getTooLowGlucose()) {
                        stats.countsE[start]++;
                        typeConfirm2[start]++;
                    } else if (glucose > PreferenceHelper.getTooLowGlucose()
                            && glucose <= PreferenceHelper.getLowGlucoseForMeal(entry.sourceType)) {
                        stats.countsB[start]++;
                        typeHigh[start]++;
                    } else if (glucose > PreferenceHelper.getLowGlucoseForMeal(entry.sourceType)
                            && glucose < PreferenceHelper.getHighGlucoseForMeal(entry.sourceType)) {
                        stats.countsC[start]++;
                        typeLow[start]++;
                    } else if (glucose >= PreferenceHelper.getHighGlucoseForMeal(entry.sourceType)
                            && glucose < PreferenceHelper.getTooHighGlucoseForMeal(entry.sourceType)) {
                        stats.countsD[start]++;
                        typeConfirm1[start]++;
                    } else {
                        stats.countsF[start]++;
                        typeDouble[start]++;
                    }
                }

                float weight = entry.weight;
                if (weight > 0.0F) {
                    if (stats.scoresD[start] == 0.0F || weight < stats.scoresD[start]) {
                        stats.scoresD[start] = weight;
                    }

                    if (stats.scoresE[start] == 0.0F || weight > stats.scoresE[start]) {
                        stats.scoresE[start] = weight;
                    }

                    stats.countsG[start]++;
                    stats.scoresF[start] += weight;
                    // Entries are read in cursor order, so each later weight overwrites this slot.
                    // The value left at the end comes from the last weight entry read into that
                    // slot.
                    weightLatest[start] = weight;
                }
            }

            // The first weight read becomes the reference. Slots below this entry's slot had no
            // weight entries so far, so they receive it too, which makes their change come out as
            // 0.
            if (entry.weight > 0.0F && stats.threshold == 0.0F) {
                stats.threshold = entry.weight;
                for (int start = dateIndex - 1; start >= 0; --start) {
                    weightLatest[start] = entry.weight;
                }
            }

            Calendar dayCalendar = Calendar.getInstance();
            dayCalendar.setTimeInMillis(entry.timestamp);
            // A new calendar day first closes the previous day under its own slot, before this
            // entry's values go into weekScores and the pending readings.
            if (!AppUtils.isSameDay(statsCal, dayCalendar)) {
                int dayBucket = ageBucket(statsCal.getTimeInMillis(), reference);
                flushBuckets(stats, dayBucket, fullHistory);
                addDeviation(stats, dayBucket, fullHistory);
                statsCal.setTimeInMillis(entry.timestamp);
                AppUtils.setStartOfDay(statsCal);
                // Basal durations are measured only within one day, so the previous basal time is
                // cleared.
                lastBasalTime = 0L;
            }

            if (entry.glucose > 0.0F && isCountable(entry)) {
                stats.maxScore += entry.glucose;
                stats.pendingItems.add(entry.glucose);
                ++stats.pendingCount;
            }

            if (entry.insulinDose > 0.0F) {
                weekScores[0] += entry.insulinDose;
            }

            if (entry.protein > 0.0F) {
                weekScores[3] += entry.protein;
            }

            if (entry.fat > 0.0F) {
                weekScores[4] += entry.fat;
            }

            if (entry.calories > 0) {
                weekScores[5] += entry.calories;
            } else {
                weekScores[5] += entry.fat * 9.0F + (entry.protein * 4.0F + entry.insulinDose * 4.0F);
            }

            if (entry.hasInsulin()) {
                weekScores[1] += entry.getTotalInsulin();
                if (entry.glucose > 0.0F) {
                    float target = PreferenceHelper.getTargetGlucoseMmol();
                    // A target of -1 falls back to 5.6.
                    if (target == -1.0F) {
                        target = 5.6F;
                    }

                    float correction = (entry.glucose - target) / entry.targetLevel;
                    // The correction is limited to the range from 0 to the entry's total bolus.
                    // Glucose 10, target 6 and targetLevel 2 give 2, which a bolus of 1.5 reduces
                    // to 1.5.
                    weekScores[6] += Math.min(Math.max(0.0F, correction), entry.getTotalBolus());
                }
            }

            if (entry.basal > 0.0F) {
                // A test basal entry is scaled by the hours until the basal entry read just before
                // it on the same day. The first one read each day runs until the next midnight, or
                // until now when the day is today in full mode. For example a rate of 0.8 at 20:00
                // with the next entry at 22:00 adds 1.6.
                if (entry.isTest) {
                    if (lastBasalTime == 0L) {
                        if (fullHistory && AppUtils.isSameDay(statsCal, Calendar.getInstance(statsCal.getTimeZone()))) {
                            lastBasalTime = Calendar.getInstance().getTimeInMillis();
                        } else {
                            Calendar lastEntryCalendar = entry.toCalendar();
                            AppUtils.setStartOfDay(lastEntryCalendar);
                            lastEntryCalendar.add(Calendar.DAY_OF_MONTH, 1);
                            lastBasalTime = lastEntryCalendar.getTimeInMillis();
                        }
                    }

                    float hours = (lastBasalTime - entry.toCalendar().getTimeInMillis()) / 3.6E06F;
                    weekScores[2] += entry.basal * hours;
                } else {
                    weekScores[2] += entry.basal;
                }

                // Stores this entry's time as the end point for the next basal entry read on the
                // same day.
                lastBasalTime = entry.timestamp;
            }

            entry = EntryStore.nextEntry(cursor);
            ++entryCount;
            // Pause briefly every 500 entries while scanning long histories
            if (entryCount % 500 == 0) {
                // An interrupt is printed and the scan carries on. Catching the exception clears
                // the thread's interrupt flag.
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
            }
        }

        // Closes the last day read, because the loop closes a day only when a new one starts.
        flushBuckets(stats, ageBucket(statsCal.getTimeInMillis(), reference), fullHistory);
        addDeviation(stats, ageBucket(statsCal.getTimeInMillis(), reference), fullHistory);
        // The cursor is closed here, so callers cannot use it afterwards.
        EntryStore.closeCursor(cursor);
        BolusSession activeSession = null;
        long lastInsulinTime = 0L;

        // Replays the collected entries in the opposite order to the cursor. lastInsulinTime is
        // updated only after each call, so it always refers to an earlier insulin entry.
        for (int index = entryList.size() - 1; index >= 0; --index) {
            LogEntry listEntry = (LogEntry) entryList.get(index);
            activeSession = updateBolusSession(stats, activeSession, listEntry, lastInsulinTime, reference);
            if (activeSession != null && activeSession.flagged) {
                activeSession = updateBolusSession(stats, null, listEntry, lastInsulinTime, reference);
            }

            if (listEntry.hasInsulin()) {
                lastInsulinTime = listEntry.timestamp;
            }
        }

        // Runs after the first session pass and before lastScore is averaged. The call with false
        // runs after the second pass.
        stats.removeOutliersAll(true);
        float averageSensitivity;
        if (stats.lastCount > 0) {
            averageSensitivity = stats.lastScore / (float) stats.lastCount;
        } else {
            // With no recorded values the mean is 0, and updateBasalSession then uses
            // getInsulinSensitivity(false) instead.
            averageSensitivity = 0.0F;
        }

        int reverseIndex = entryList.size() - 1;
        activeSession = null;
        lastBasalTime = 0L;

        while (true) {
            if (reverseIndex < 0) {
                stats.removeOutliersAll(false);
                break;
            }

            LogEntry basalEntry = (LogEntry) entryList.get(reverseIndex);
            // Same replay as above, with the mean found in the first pass. lastBasalTime is reused
            // here to hold the time of the last entry with insulin.
            activeSession = updateBasalSession(stats, activeSession, basalEntry, lastBasalTime, averageSensitivity, reference);
            if (activeSession != null && activeSession.flagged) {
                activeSession = updateBasalSession(stats, null, basalEntry, lastBasalTime, averageSensitivity, reference);
            }

            if (basalEntry.hasInsulin()) {
                lastBasalTime = basalEntry.timestamp;
            }

            --reverseIndex;
        }

        for (int bucket = 0; bucket < 5; ++bucket) {
            // Turns each sum into a mean over its own count, and an empty count gives 0. The risk
            // sums share the reading count, and scoresR averages the daily deviations.
            stats.scoresC[bucket] = stats.countsA[bucket] > 0 ? stats.scoresC[bucket] / (float) stats.countsA[bucket] : 0.0F;
            stats.scoresI[bucket] = stats.countsH[bucket] > 0 ? stats.scoresI[bucket] / (float) stats.countsH[bucket] : 0.0F;
            stats.scoresJ[bucket] = stats.countsI[bucket] > 0 ? stats.scoresJ[bucket] / (float) stats.countsI[bucket] : 0.0F;
            stats.scoresK[bucket] = stats.countsJ[bucket] > 0 ? stats.scoresK[bucket] / (float) stats.countsJ[bucket] : 0.0F;
            stats.scoresL[bucket] = stats.countsK[bucket] > 0 ? stats.scoresL[bucket] / (float) stats.countsK[bucket] : 0.0F;
            stats.scoresM[bucket] = stats.countsL[bucket] > 0 ? stats.scoresM[bucket] / (float) stats.countsL[bucket] : 0.0F;
            stats.scoresN[bucket] = stats.countsM[bucket] > 0 ? stats.scoresN[bucket] / (float) stats.countsM[bucket] : 0.0F;
            stats.scoresO[bucket] = stats.countsN[bucket] > 0 ? stats.scoresO[bucket] / (float) stats.countsN[bucket] : 0.0F;
            stats.scoresP[bucket] = stats.countsA[bucket] > 0 ? stats.scoresP[bucket] / (float) stats.countsA[bucket] : 0.0F;
            stats.scoresQ[bucket] = stats.countsA[bucket] > 0 ? stats.scoresQ[bucket] / (float) stats.countsA[bucket] : 0.0F;
            stats.scoresR[bucket] = stats.countsO[bucket] > 0 ? stats.scoresR[bucket] / (float) stats.countsO[bucket] : 0.0F;
            stats.scoresF[bucket] = stats.countsG[bucket] > 0 ? stats.scoresF[bucket] / (float) stats.countsG[bucket] : 0.0F;
            // Change between the first weight read and the last one kept for the slot: 80 against
            // 81 gives -1.
            stats.scoresG[bucket] = stats.threshold - weightLatest[bucket];
        }

        for (int categoryIndex = 0; categoryIndex < categoryKeys.length; ++categoryIndex) {
            float[] values = (float[]) sparseG.get(categoryIndex, null);

            // Category sums become means in place, using the matching counts in histogramA.
            // Minimums and maximums are left as they are.
            for (int index = 0; index < values.length; ++index) {
                float sum = values[index];
                int count = ((int[]) sparseA.get(categoryIndex, null))[index];
                ((float[]) sparseG.get(categoryIndex, null))[index] = count > 0 ? sum / count : 0.0F;
            }
        }

        if (stats.stateCount > 9) {
            // Needs more than 9 counted readings. It uses slot 3's mean converted by toMgDl: a
            // mean of 7.0 gives 126, and (126 + 69.01785) / 31.78571 ≈ 6.14.
            stats.weightI = ((float) toMgDl(stats.scoresC[3]) + 69.01785F) / 31.78571F;
        } else {
            stats.weightI = 0.0F;
        }

        if (lastTime != 0L) {
            // lastTime holds the last counted reading read. Whole days are counted by integer
            // division before the float conversion: 300 readings over 30.5 days give 300 / 30 =
            // 10. With a range the reference is -1, the day count is not positive, and the raw
            // count is used.
            float daysSince = (float) ((reference - lastTime) / 86400000L);
            stats.weightJ = daysSince > 0.0F ? (float) stats.stateCount / daysSince : (float) stats.stateCount;
        }

        stats.loaded = true;
        stats.lastUpdateMillis = System.currentTimeMillis();
        return stats;
    }

    public final void refreshStats(Cursor cursor, TimeRange range) {
        // A build with a range puts every entry into slot 4 with no isInRange limit. Only slot 4
        // is copied, so slots 0 to 3 of the current stats stay as they are, and weightI and
        // weightJ are not touched.
        UsageStats temp = buildStats(cursor, range);
        stats.countsA[4] = temp.countsA[4];
        stats.countsB[4] = temp.countsB[4];
        stats.countsC[4] = temp.countsC[4];
        stats.countsD[4] = temp.countsD[4];
        stats.countsE[4] = temp.countsE[4];
        stats.countsF[4] = temp.countsF[4];
        stats.scoresA[4] = temp.scoresA[4];
        stats.scoresB[4] = temp.scoresB[4];
        stats.scoresC[4] = temp.scoresC[4];
        stats.countsG[4] = temp.countsG[4];
        stats.scoresD[4] = temp.scoresD[4];
        stats.scoresE[4] = temp.scoresE[4];
        stats.scoresF[4] = temp.scoresF[4];
        stats.scoresG[4] = temp.scoresG[4];
        stats.scoresH[4] = temp.scoresH[4];
        stats.scoresI[4] = temp.scoresI[4];
        stats.countsH[4] = temp.countsH[4];
        stats.scoresJ[4] = temp.scoresJ[4];
        stats.countsI[4] = temp.countsI[4];
        stats.scoresK[4] = temp.scoresK[4];
        stats.countsJ[4] = temp.countsJ[4];
        stats.scoresL[4] = temp.scoresL[4];
        stats.countsK[4] = temp.countsK[4];
        stats.scoresM[4] = temp.scoresM[4];
        stats.countsL[4] = temp.countsL[4];
        stats.scoresN[4] = temp.scoresN[4];
        stats.countsM[4] = temp.countsM[4];
        stats.scoresO[4] = temp.scoresO[4];
        stats.countsN[4] = temp.countsN[4];
        stats.scoresP[4] = temp.scoresP[4];
        stats.scoresQ[4] = temp.scoresQ[4];
        stats.scoresR[4] = temp.scoresR[4];
        stats.countsO[4] = temp.countsO[4];
        int index = 0;

        // Keys run from 0 to size minus 1, matching how buildStats fills the categories. Positions
        // 4, 9 and 14 are the slot-4 entries of the glucose, insulin and insulinDose groups.
        for (int size = stats.histogramA.size(); index < size; ++index) {
            ((int[]) stats.histogramA.get(index, null))[4] = ((int[]) temp.histogramA.get(index, null))[4];
            ((int[]) stats.histogramA.get(index, null))[9] = ((int[]) temp.histogramA.get(index, null))[9];
            ((int[]) stats.histogramA.get(index, null))[14] = ((int[]) temp.histogramA.get(index, null))[14];
            ((int[]) stats.histogramB.get(index, null))[4] = ((int[]) temp.histogramB.get(index, null))[4];
            ((int[]) stats.histogramC.get(index, null))[4] = ((int[]) temp.histogramC.get(index, null))[4];
            ((int[]) stats.histogramD.get(index, null))[4] = ((int[]) temp.histogramD.get(index, null))[4];
            ((int[]) stats.histogramE.get(index, null))[4] = ((int[]) temp.histogramE.get(index, null))[4];
            ((int[]) stats.histogramF.get(index, null))[4] = ((int[]) temp.histogramF.get(index, null))[4];
            ((float[]) stats.histogramG.get(index, null))[4] = ((float[]) temp.histogramG.get(index, null))[4];
            ((float[]) stats.histogramG.get(index, null))[9] = ((float[]) temp.histogramG.get(index, null))[9];
            ((float[]) stats.histogramG.get(index, null))[14] = ((float[]) temp.histogramG.get(index, null))[14];
            ((float[]) stats.histogramH.get(index, null))[4] = ((float[]) temp.histogramH.get(index, null))[4];
            ((float[]) stats.histogramH.get(index, null))[9] = ((float[]) temp.histogramH.get(index, null))[9];
            ((float[]) stats.histogramH.get(index, null))[14] = ((float[]) temp.histogramH.get(index, null))[14];
            ((float[]) stats.histogramI.get(index, null))[4] = ((float[]) temp.histogramI.get(index, null))[4];
            ((float[]) stats.histogramI.get(index, null))[9] = ((float[]) temp.histogramI.get(index, null))[9];
            ((float[]) stats.histogramI.get(index, null))[14] = ((float[]) temp.histogramI.get(index, null))[14];
            // The slot-4 maps are taken over by reference from temp, not copied entry by entry.
            stats.mapsA[4] = temp.mapsA[4];
            stats.mapsB[4] = temp.mapsB[4];
        }

    }

    public final void computeCarbDetails(long timestamp, float glucose, float delta, float bottomTrend, float carbs, float protein, float fat, float fatDiscount, float[] activeInsulin, float exerciseAdjustment, float sicknessAdjustment, float[] details) {
        float carbRatio = BasalRateUtils.getValueAt(System.currentTimeMillis(), "pref_carbohydrates_ratios");
        float icRatio = getIcRatio();
        if (carbRatio != -1.0F) {
            icRatio = carbRatio;
        }

        float sensitivity = getSensitivityAt(timestamp);
        // A ratio or sensitivity of exactly zero returns with details untouched.
        if (icRatio == 0.0F || sensitivity == 0.0F) {
            return;
        }

        float baseline = computeTrend(glucose, delta, bottomTrend, activeInsulin, sensitivity, PreferenceHelper.getTargetGlucoseMmol(), details);
        float carbPercent = carbs / 10.0F;
        float extendedHours = 4.0F;
        // Protein and fat are weighted 4 and 9 and divided by 100, on the same scale as carbs
        // divided by 10.
        float proteinFatEquivalent = (9.0F * fat + protein * 4.0F) / 100.0F;
        float bolusRatio = 0.0F;
        float carbRatioUnits = 0.0F;

        if (!(icRatio <= 0.0F) && !Float.isNaN(icRatio) && !Float.isInfinite(icRatio)) {
            // bolusRatio is the units for one carbPercent unit. A ratio of zero or less leaves it
            // at 0, so no dose follows.
            bolusRatio = 10.0F / icRatio;
        }

        float fatProteinExtra = carbPercent + proteinFatEquivalent;
        if (fatProteinExtra != 0.0F) {
            // carbRatioUnits is the carb share of all food. With no food at all it stays 0.
            carbRatioUnits = carbPercent / fatProteinExtra;
        }

        float fatPercent = fatDiscount / 100.0F;
        double carbShare = carbRatioUnits;
        float carbDose = 0.0F;

        // Shares from 0.2 to 0.8 cut the carb dose by fatDiscount percent and raise the extended
        // dose by the same percent. Above 0.8 the full carb dose applies with no extended part.
        // Below 0.2 only an extended dose is given. Example: 50 carbs, 20 protein, 20 fat, ratio
        // 10 and discount 20 give 5 and 2.6, a share of about 0.66, a carb dose of 4 and an
        // extended dose of 3.12.
        if (carbShare >= 0.2 && carbShare <= 0.8) {
            carbDose = (1.0F - fatPercent) * (carbPercent * bolusRatio);
        }

        if (carbShare > 0.8) {
            carbDose = carbPercent * bolusRatio;
        }

        float extendedDose = proteinFatEquivalent >= 1.0F && carbRatioUnits < 0.2F ? proteinFatEquivalent * bolusRatio : 0.0F;
        if (proteinFatEquivalent >= 1.0F && carbShare >= 0.2 && carbShare <= 0.8) {
            extendedDose = (fatPercent + 1.0F) * (bolusRatio * proteinFatEquivalent);
        }

        float discountStart = exerciseAdjustment / 100.0F;
        float correctionLimit = sicknessAdjustment / 100.0F;
        // Only the carb dose and the trend part are adjusted for exercise and sickness. The
        // extended dose is reported separately in details.
        float beforeCorrection = carbDose + baseline;
        float afterCorrection = beforeCorrection;
        float reduction = 0.0F;
        if (exerciseAdjustment > 0.0F) {
            reduction = Math.abs(beforeCorrection) * discountStart;
            afterCorrection -= reduction;
        }

        float increase = 0.0F;
        if (sicknessAdjustment > 0.0F) {
            increase = Math.abs(beforeCorrection) * correctionLimit;
            afterCorrection += increase;
        }

        double equivalent = proteinFatEquivalent;
        // Hours follow the protein and fat amount: under 1 or a carb share over 0.8 gives 0, [1,
        // 2) gives 3, [2, 3) keeps the starting 4, [3, 4) gives 5 and 4 or more gives 8. The
        // example above, at 2.6, gets 4.
        if (equivalent < 1.0 || carbShare > 0.8) {
            extendedHours = 0.0F;
        } else if (proteinFatEquivalent >= 1.0F && equivalent < 2.0) {
            extendedHours = 3.0F;
        } else if (!(proteinFatEquivalent >= 2.0F) || !(equivalent < 3.0)) {
            extendedHours = proteinFatEquivalent >= 3.0F && equivalent < 4.0 ? 5.0F : 8.0F;
        }

        if (details != null) {
            details[0] = icRatio;
            details[1] = PreferenceHelper.isGlucoseUnitMgDl() ? sensitivity * 18.018F : sensitivity;
            details[2] = baseline;
            details[3] = afterCorrection;
            details[4] = extendedDose;
            details[5] = extendedHours;
            details[6] = carbPercent;
            details[7] = proteinFatEquivalent;
            details[8] = carbRatioUnits;
            details[9] = carbDose;
            details[14] = 0.0F;
            details[15] = 0.0F;
            details[16] = 0.0F;
            // Slots 14 to 16 end up with the second set of writes.
            details[14] = 0.0F;
            details[15] = -reduction;
            details[16] = increase;
        }

    }

    public final float[] queryActiveInsulin(Context context, long referenceMillis, long durationMinutes) {
        EntryStore database = EntryStore.getInstance(context);
        // Looks back the insulin duration plus eight hours, so entries a little older than the
        // duration are still included.
        long clampedReference = referenceMillis - durationMinutes * 60000L - 28800000L;

        // Only long values are concatenated into the SQL. Either time bound is left out when it is
        // not positive.
        String query = new StringBuilder("SELECT * FROM entries_table WHERE deleted IS NULL ")
                .append(clampedReference > 0L ? " AND entry_datetime>" + clampedReference : "")
                .append(referenceMillis > 0L ? " AND entry_datetime<" + referenceMillis : "")
                .append(" AND (bolus>0 OR extended_bolus>0)")
                .append(EntryStore.andUserFilter()).toString();

        database.ensureOpen();
        Cursor cursor = database.database.rawQuery(query, null);
        try {
            cursor.moveToFirst();
            LogEntry entry = EntryStore.nextEntry(cursor);
            float[] result = new float[]{0.0F, 0.0F, 0.0F};

            while (entry != null) {
                float mealBolus;
                float correctionBolus;
                if (entry.insulinDose > 0.0F) {
                    float carbRatio = BasalRateUtils.getValueAt(System.currentTimeMillis(), "pref_carbohydrates_ratios");
                    float icRatio = getIcRatio();
                    if (carbRatio == -1.0F) {
                        carbRatio = icRatio;
                    }

                    float carbDose;
                    // The ratio found above does not depend on the entry; a ratio of zero or less
                    // yields no meal share.
                    if (!(carbRatio <= 0.0F) && !Float.isNaN(carbRatio) && !Float.isInfinite(carbRatio)) {
                        carbDose = entry.insulinDose / carbRatio;
                    } else {
                        carbDose = 0.0F;
                    }

                    if (carbRatio > 0.0F) {
                        // The meal share is insulinDose divided by the ratio, limited to the
                        // entry's total bolus. The rest of the bolus counts as correction.
                        mealBolus = Math.min(entry.getTotalBolus(), carbDose);
                    } else {
                        mealBolus = entry.getTotalBolus();
                    }

                    correctionBolus = entry.getTotalBolus() - mealBolus;
                } else {
                    correctionBolus = entry.getTotalBolus();
                    mealBolus = 0.0F;
                }

                // The millisecond difference is cast to int before the division by 60000.
                int normalBolusMinutes = (int) (referenceMillis - entry.timestamp) / 60000;
                int durationInt = (int) durationMinutes;
                float fraction = curveFraction(normalBolusMinutes, durationInt);
                float iob = mealBolus * fraction;
                float cob = correctionBolus * fraction;
                float[] extendedData;

                float extendedBolus = entry.extraBolus;
                if (extendedBolus == 0.0F) {
                    extendedData = new float[]{0.0F, 0.0F};
                } else {
                    long startTime = entry.timestamp;
                    // exerciseLevel is read as the extended length in minutes.
                    long extendedLength = (long) entry.exerciseLevel * 60000L;
                    long endTime = startTime + extendedLength;
                    long triggerInterval = WINDOW_MS;
                    // The extended bolus is spread evenly over steps of WINDOW_MS
                    float dosePerInterval = extendedBolus / (extendedLength / triggerInterval);
                    float totalExtendedFraction = 0.0F;
                    float accumulatedDose = 0.0F;

                    // Each slice already delivered by the reference time adds its size weighted by
                    // curveFraction of its own age. For example 3 units over 30 minutes, read 15
                    // minutes in, have 450 of 900 slices delivered, so 1.5 count as given.
                    for (long stepTime = startTime + triggerInterval; stepTime <= Math.min(referenceMillis, endTime); stepTime += triggerInterval) {
                        totalExtendedFraction += curveFraction((int) (referenceMillis - stepTime) / 60000, durationInt) * dosePerInterval;
                        accumulatedDose += dosePerInterval;
                    }

                    extendedData = new float[]{totalExtendedFraction, accumulatedDose};
                }

                result[0] = iob + extendedData[0] + result[0];
                result[1] += cob;
                // Slot 0 sums the remaining meal share and extended insulin, slot 1 the remaining
                // correction, and slot 2 the extended insulin not delivered yet.
                result[2] += Math.max(entry.extraBolus - extendedData[1], 0.0F);

                entry = EntryStore.nextEntry(cursor);
            }

            if (stats != null) {
                // Also stores the sum of slots 0 and 1 on the current stats, a write that has
                // effects beyond this query.
                stats.scoreA = result[0] + result[1];
            }

            return result;
        } finally {
            EntryStore.closeCursor(cursor);
        }
    }

    public final float getWeightFactor() {
        String rawWeight = prefs.getString("pref_weight", "0");
        String units = PreferenceHelper.getWeightUnit();
        float value = AppUtils.parseLocalizedFloat(rawWeight);
        // Both units give the same scale: 154 lbs / 4 = 38.5 and 70 × 0.55 = 38.5.
        return units.equalsIgnoreCase("lbs") ? value / 4.0F : value * 0.55F;
    }

    public final BolusSession updateBasalSession(UsageStats stats, BolusSession active, LogEntry entry, long insulinStart, float sensitivity, long reference) {
        BolusSession result = active;
        // Opens only on an entry with a normal bolus, no extended part and insulinDose, after the
        // same insulin gap as the correction sessions. A zero mean sensitivity is replaced with
        // getInsulinSensitivity(false).
        if (active == null && entry.getTotalBolus() > 0.0F && entry.extraBolus == 0.0F && entry.insulinDose > 0.0F) {
            long duration = (long) PreferenceHelper.getInsulinActivityDuration();
            if (entry.timestamp - insulinStart > duration * 60000L) {
                result = new BolusSession(entry.timestamp, entry.insulinDose, entry.getTotalBolus(), PreferenceHelper.getTargetGlucoseMmol(), entry.glucose, PreferenceHelper.getTargetGlucoseMmol() + 4.0F, sensitivity == 0.0F ? getInsulinSensitivity(false) : sensitivity);
            }
        } else if (active != null) {
            float amount = active.amount;
            // A session whose amount is 0 or less is never closed or flagged here and stays
            // active.
            if (amount > 0.0F) {
                float endGlucose = entry.glucose;
                if (endGlucose > 0.0F) {
                    long elapsed = entry.timestamp - active.startMillis;
                    // Only readings one to three hours after the meal are evaluated
                    if (elapsed >= 3600000L && elapsed <= 10800000L) {
                        active.endGlucose = endGlucose;
                        Calendar corrStart = Calendar.getInstance();
                        corrStart.setTimeInMillis(active.startMillis);
                        float end = active.endGlucose;
                        float lowLimit = PreferenceHelper.getLowGlucoseMmol();
                        float lowest = active.lowestGlucose;
                        float divisor = active.divisor;
                        float effectiveness;
                        // When the lowest reading is within the low and high limits and the end
                        // lies within the limits for meal type 2, the result is simply amount /
                        // divisor: 60 / 10 = 6.
                        if (!(lowest >= lowLimit)
                                || !(lowest < PreferenceHelper.getHighGlucoseMmol())
                                || !(end >= PreferenceHelper.getLowGlucoseForMealMmol(2))
                                || !(end < PreferenceHelper.getHighGlucoseForMealMmol(2))) {
                            float interval = active.interval;
                            if (interval > 0.0F) {
                                // Otherwise the divisor is corrected by the glucose drift per
                                // interval unit. Start 8, no lowest, end 11 and interval 1.5 give
                                // a drift of 2, a divisor of 8 and 60 / 8 = 7.5. A drift over 5,
                                // or a divisor below 1, discards the result. Only the local copy
                                // of the divisor changes.
                                float drift = (end - (lowest == 0.0F ? active.startGlucose : lowest)) / interval;
                                divisor -= drift;
                                if (!(Math.abs(drift) > 5.0F) && !(divisor < 1.0F)) {
                                    effectiveness = amount / divisor;
                                } else {
                                    effectiveness = 0.0F;
                                }
                            } else {
                                effectiveness = 0.0F;
                            }
                        } else {
                            effectiveness = amount / divisor;
                        }

                        if (effectiveness > 0.0F) {
                            int bucket = ageBucket(entry.timestamp, reference);
                            int hour = corrStart.get(Calendar.HOUR_OF_DAY);
                            for (; bucket < 5; bucket++) {
                                // Stored under the session's start hour for the closing reading's
                                // slot and every slot above it, without an isInRange check.
                                UsageStats.addValue((Map) stats.mapsA[bucket], hour, effectiveness);
                            }
                        }

                        return null;
                    }
                }

                if (entry.insulinDose > 0.0F || entry.hasInsulin()) {
                    active.flagged = true;
                }
            }
        }
        return result;
    }

    public final float getSensitivityAt(long timestamp) {
        float fallback = getInsulinSensitivity(false);
        float overrideValue = BasalRateUtils.getValueAt(timestamp, "pref_insulin_sensitivities");
        // A scheduled value of -1 means none is set and falls back to the value derived from
        // weight, which is computed on every call.
        return overrideValue != -1.0F ? overrideValue : fallback;
    }
}
