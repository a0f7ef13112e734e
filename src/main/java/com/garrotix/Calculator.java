/*
 * Computes glucose-log statistics and insulin dose estimates for an Android app. One shared
 * instance, created by obtain(context), first loads cached statistics from statistics.dat.
 * reloadStats and loadStats then read log entries from an EntriesDatabase cursor through
 * buildStats. buildStats fills five age buckets per entry and per calendar day, runs a sensitivity
 * pass and then a meal-coverage pass over the collected entries, and writes the result back to the
 * file. The dose methods combine preference values (targets, ratios, weight, diabetes type) with
 * the formula helpers and report intermediate values in a caller-supplied debug array. The
 * volatile stats field is the shared state: loadStats replaces it, while loadStatsFor (through
 * mergeFrom) and calculateActiveInsulin change it in place.
 */
package com.garrotix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.garrotix.utils.SerializableSparseArray;
import app.insulin.PreferenceHelper;
import com.lorvivel.wtf.EntriesDatabase;
import com.lorvivel.wtf.EntryCategories;
import com.lorvivel.wtf.InsulinActivity;
import com.lorvivel.wtf.LogEntry;
import app.ui2.AppUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mixes static unit and table helpers with instance methods that need preferences and the
 * database; the instance methods are reached through the shared instance returned by
 * obtain/getInstance.
 */
public class Calculator {

    /**
     * Keys must match every value in intervalMinutes, because lookupDuration reads
     * table.get(interval) and a missing key would give a null array; each row has three columns
     * indexed 0..2.
     */
    static final Map<Integer, int[]> primaryTable = new HashMap<>();
    static final Map<Integer, int[]> secondaryTable = new HashMap<>();
    private static Calculator instance = null;
    public final Context context;
    /**
     * Must stay in ascending order: lookupDuration takes the first interval that is greater than
     * or equal to the requested minutes, so an unsorted array would round to the wrong row.
     */
    static int[] intervalMinutes = new int[]{15, 30, 45, 60, 90, 120, 180};
    final SharedPreferences prefs;
    final Resources resources;
    /**
     * Integration step for sumInsulinOverTime; halving it doubles the loop iterations and the
     * number of slices an extended bolus is split into.
     */
    static long timeStepMillis = 2000;
    /**
     * Volatile because reloadStatsAsync assigns a new object from a background thread; mergeFrom
     * and calculateActiveInsulin change the current object's fields in place instead of replacing
     * it.
     */
    volatile EntriesStats stats = new EntriesStats();

    static {
        primaryTable.put(15, new int[]{0, 5, 10});
        primaryTable.put(30, new int[]{0, 15, 20});
        primaryTable.put(45, new int[]{10, 20, 30});
        primaryTable.put(60, new int[]{15, 30, 45});
        primaryTable.put(90, new int[]{20, 40, 60});
        primaryTable.put(120, new int[]{30, 55, 75});
        primaryTable.put(180, new int[]{45, 75, 85});

        secondaryTable.put(15, new int[]{0, 0, 0});
        secondaryTable.put(30, new int[]{0, 10, 20});
        secondaryTable.put(45, new int[]{0, 10, 20});
        secondaryTable.put(60, new int[]{0, 15, 30});
        secondaryTable.put(90, new int[]{7, 15, 30});
        secondaryTable.put(120, new int[]{10, 20, 40});
        secondaryTable.put(180, new int[]{15, 30, 60});
    }

    /**
     * Plain float division; a count of 0 gives infinity or NaN instead of an exception.
     */
    public static float divideByCount(float value, int count) {
        return value / count;
    }

    /**
     * isReverse takes precedence over isLbs and divides by gramsToOunces(weight); isLbs alone
     * divides by mlToFluidOunces(weight). Negative results clamp to 0, and with neither flag the
     * value is returned unchanged. Example: value 10, weight 100, isReverse gives 10 / 3.5274 =
     * 2.835.
     */
    public static float perWeightUnit(boolean isReverse, boolean isLbs, float weight, float value) {
        if (isReverse || isLbs) {
            float perWeight;
            if (isReverse) {
                perWeight = value / gramsToOunces(weight);
            } else {
                perWeight = value / mlToFluidOunces(weight);
            }
            return (perWeight < 0.0f) ? 0.0f : perWeight;
        }
        return value;
    }

    /**
     * Adding 0.5 before the int cast rounds half up for non-negative values, e.g. 5.5 mmol gives
     * 99.099 + 0.5, truncated to 99.
     */
    public static int mmolToMgdlRounded(float value) {
        return (int) (mmolToMgdl(value) + 0.5f);
    }

    /**
     * One step of a per-entry state machine driven by computeAverageCoverage. With no active
     * state, a bolus entry that has carbs and no extended part opens one if it lies more than the
     * insulin activity duration after afterTimestamp. With an open state, a glucose reading 1 to 3
     * hours later closes it and records a coverage sample. Any other carb or bolus entry in
     * between marks the state finished so the caller can restart it.
     */
    private BolusState trackCoverage(EntriesStats stats, BolusState activeBolus,
                                     LogEntry entry, long afterTimestamp, float fixedCorrection, long mealSnapshot) {
        if (activeBolus == null) {
            boolean conditionStart = entry.getInsulinTotal() > 0 && entry.extendedBolus == 0
                    && entry.carbs > 0;
            if (conditionStart) {
                long bgiWindow = PreferenceHelper.getInsulinActivityDuration();
                // The activity duration preference is in minutes; for example, 240 gives
                // 14,400,000 ms. While afterTimestamp is still 0, any positive date passes.
                if (entry.date - afterTimestamp > bgiWindow * 60 * 1000) {
                    // Arguments fill BolusState positionally: carbs go to insulinUnits, the bolus
                    // to glucose, the target to carbs, the reading to activeTime, 4 + target to
                    // durationStart, 0 to lastGlucose and the correction factor to lastCarbs.
                    // computeRatioWithSafety receives them in the same order, so changing either
                    // side breaks the other.
                    activeBolus = new BolusState(entry.date, entry.carbs, entry.bolusInsulin,
                            PreferenceHelper.getTargetGlucose(), entry.glucose,
                            4 + PreferenceHelper.getTargetGlucose(), 0,
                            fixedCorrection == 0 ? getCorrectionFactor(false) : fixedCorrection);
                }
            }
        } else if (activeBolus.insulinUnits > 0) {
            // The window is inclusive on both ends: 3,600,000 to 10,800,000 ms after the opening
            // entry.
            boolean conditionEnd = entry.glucose > 0 &&
                    entry.date - activeBolus.timestamp >= 3600000 &&
                    entry.date - activeBolus.timestamp <= 3 * 3600000;
            if (conditionEnd) {
                activeBolus.lastGlucose = entry.glucose;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(activeBolus.timestamp);
                // Passes the seven BolusState fields in constructor order; see
                // computeRatioWithSafety for how they combine into one ratio.
                float coverage = computeRatioWithSafety(activeBolus.insulinUnits,
                        activeBolus.glucose, activeBolus.carbs, activeBolus.activeTime,
                        activeBolus.durationStart,
                        activeBolus.lastGlucose, activeBolus.lastCarbs);
                // A result of 0 means computeRatioWithSafety rejected the episode, so nothing is
                // recorded.
                if (coverage > 0) {
                    // mealSnapshot is the endTime that buildStats passes on; a value of -1 puts
                    // every sample into bucket 4.
                    int bucket = ageBucketOf(entry.date, mealSnapshot);
                    // The hour comes from the opening entry's time, not from the closing reading,
                    // so samples group by when the meal was dosed.
                    stats.addCoverage(bucket, cal.get(Calendar.HOUR_OF_DAY), coverage);
                }
                // The state resets whether or not a sample was recorded, so the next qualifying
                // meal can open a new one.
                activeBolus = null;
            } else if (entry.carbs > 0 || entry.hasBolus()) {
                // The caller sees finished and calls again with null, so this same interrupting
                // entry can open the next episode.
                activeBolus.finished = true;
            }
        }
        return activeBolus;
    }

    /**
     * Same state machine as trackCoverage, but for correction doses. An entry with insulin and a
     * reading and no carbs, protein or fat opens a state. A reading 2 to 6 hours later closes it
     * and records the glucose drop per unit through computeDeviationRatio.
     */
    private BolusState trackSensitivity(EntriesStats stats, BolusState activeBolus,
                                        LogEntry entry, long endTimestamp, long mealSnapshot) {
        if (activeBolus == null) {
            boolean conditionStart = entry.getInsulinTotal() > 0 && entry.glucose > 0
                    && entry.carbs == 0 && entry.proteins == 0
                    && entry.fats == 0;
            if (conditionStart) {
                long bgiWindow = PreferenceHelper.getInsulinActivityDuration();
                if (entry.date - endTimestamp > bgiWindow * 60 * 1000) {
                    // Positional fill: 0 goes to insulinUnits, the insulin total to glucose, the
                    // target to carbs, the starting reading to activeTime and the target to
                    // durationStart.
                    activeBolus = new BolusState(entry.date, 0, entry.getInsulinTotal(),
                            PreferenceHelper.getTargetGlucose(), entry.glucose, PreferenceHelper.getTargetGlucose(), 0, 0);
                }
            }
        } else {
            // Inclusive window from 7,200,000 to 21,600,000 ms after the opening entry.
            boolean conditionEnd = entry.glucose > 0 &&
                    entry.date - activeBolus.timestamp >= 2 * 3600000 &&
                    entry.date - activeBolus.timestamp <= 6 * 3600000;
            if (conditionEnd) {
                activeBolus.lastGlucose = entry.glucose;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(activeBolus.timestamp);
                // With the positional fill this computes (starting reading - later reading) /
                // insulin total; for example, 12 dropping to 8 after 2 units gives 2.0.
                float sensitivity = computeDeviationRatio(activeBolus.glucose,
                        activeBolus.carbs, activeBolus.activeTime, activeBolus.lastGlucose);
                // A zero result means glucose did not fall, and such episodes are not stored.
                if (sensitivity > 0) {
                    int bucket = ageBucketOf(entry.date, mealSnapshot);
                    stats.addSensitivity(bucket, cal.get(Calendar.HOUR_OF_DAY), sensitivity);
                }
                activeBolus = null;
            } else if (entry.carbs > 0 || entry.hasBolus()) {
                activeBolus.finished = true;
            }
        }
        return activeBolus;
    }

    /**
     * Callers pass current glucose first and the target glucose as tolerance. The first argument
     * minus tolerance, divided by refThreshold, gives the correction; above tolerance it loses
     * max(0, ref0 + ref1) and is floored at 0, otherwise it loses max(0, ref1) and may go
     * negative. The second argument divided by refThreshold is clipped by timeFactor. Example: 10,
     * 1, 5 with tolerance 6, threshold 2 and ref {0.5, 0.3} gives 1.2 + 0.5 = 1.7.
     */
    private float computeSegment(float carbs, float glucose, float timeFactor,
                                 float fixedCorrection, float[] refValues, float refThreshold, float tolerance, float[] debug) {
        // refValues needs at least two elements; only indices 0 and 1 are read here.
        float upperTolerance = refValues[0] + refValues[1];
        float safeLowerBias = refValues[0] < 0 ? 0 : refValues[0];
        float safeUpperBias = refValues[1] < 0 ? 0 : refValues[1];
        float safeRefDiff = upperTolerance < 0 ? 0 : upperTolerance;
        // A threshold of 0 turns both ratios into 0 instead of dividing by zero.
        float carbRatio = (refThreshold == 0) ? 0 : glucose / refThreshold;
        // Non-negative inputs take min(ratio, timeFactor), which caps the term; negative inputs
        // take max, so timeFactor acts as a floor on that side.
        float carbComponent = (glucose < 0) ? Math.max(carbRatio, timeFactor) : Math.min(carbRatio, timeFactor);
        float direction = (refThreshold == 0) ? 0 : (carbs - tolerance) / refThreshold;
        float correction = 0;
        if (carbs > tolerance) {
            correction = direction - safeRefDiff;
            if (correction < 0) correction = 0;
        } else {
            correction = direction - safeUpperBias;
        }
        float total = correction + carbComponent;
        // A first argument of 0 means there is no reading, so the whole result is forced to 0
        // whatever the second term was.
        if (carbs == 0) {
            direction = 0;
            total = 0;
        }
        // Writes indices 10 to 13 and 17, so a debug array must have at least 18 entries.
        if (debug != null) {
            debug[10] = safeRefDiff;
            debug[11] = safeLowerBias;
            debug[12] = safeUpperBias;
            debug[13] = direction;
            debug[17] = carbComponent;
        }
        return total;
    }

    public static float timesInt(float factor, int n) {
        return factor * n;
    }

    /**
     * Inverse of mmolToMgdl, using the same 18.018 factor.
     */
    public static float mgdlToMmol(float f) {
        return f / 18.018f;
    }

    /**
     * Zero is kept as 0, and fromLogScale maps it back to 0; other values go through a linear map
     * that fromLogScale reverses.
     */
    public static float toLogScale(float glucose) {
        return ((glucose != 0) ? 10.929f * (glucose - 2.15f) : 0);
    }

    public static float fromLogScale(float z) {
        return ((z != 0) ? 2.15f + z / 10.929f : 0);
    }

    /**
     * toRoundedUnitsA rounds half up via +0.5 and truncation; scaleByFactorA multiplies by about
     * the reciprocal (1/5.81 ≈ 0.17212) without rounding.
     */
    public static int toRoundedUnitsA(float v) {
        return (int) (5.81f * v + 0.5f);
    }

    public static float scaleByFactorA(float v) {
        return 0.17212f * v;
    }

    /**
     * Same pattern as the A pair: 0.02586 is about 1/38.67, so scaleByFactorB roughly reverses
     * this before rounding.
     */
    public static int toRoundedUnitsB(float v) {
        return (int) (38.67f * v + 0.5f);
    }

    public static float scaleByFactorB(float v) {
        return 0.02586f * v;
    }

    /**
     * Pairs with scaleByFactorC, whose 0.01129 is about 1/88.57.
     */
    public static int toRoundedUnitsC(float v) {
        return (int) (88.57f * v + 0.5f);
    }

    /**
     * Multiplies by the carb unit size preference; perConfiguredRatio divides by it, and a size of
     * 0 there gives infinity or NaN.
     */
    public static float timesConfiguredRatio(float v) {
        return timesInt(v, PreferenceHelper.getCarbUnitSize());
    }

    /**
     * 0.45359236 is the exact number of kilograms in a pound, so kgToLbs and lbsToKg are inverses.
     */
    public static float kgToLbs(float kg) {
        return kg / 0.45359236f;
    }

    public static float scaleByFactorC(float v) {
        return 0.01129f * v;
    }

    public static float scaleByFactorD(float v) {
        return 0.239f * v;
    }

    /**
     * Returns four values per age band. Ages below 15 share the 15 to 19 row, and ages from 65 up
     * share the 60 to 64 row. Non-whole ages that fall between bands, such as 19.5 or 24.5, match
     * no range and reach the final else.
     */
    public static float[] ageReferenceValues(float age) {
        if (age < 15) return new float[]{73, 81, 105, 120};
        else if (age >= 15 && age <= 19) return new float[]{73, 81, 105, 120};
        else if (age >= 20 && age <= 24) return new float[]{75, 83, 108, 132};
        else if (age >= 25 && age <= 29) return new float[]{76, 84, 109, 133};
        else if (age >= 30 && age <= 34) return new float[]{77, 85, 110, 134};
        else if (age >= 35 && age <= 39) return new float[]{78, 86, 111, 135};
        else if (age >= 40 && age <= 44) return new float[]{79, 87, 112, 137};
        else if (age >= 45 && age <= 49) return new float[]{80, 88, 115, 139};
        else if (age >= 50 && age <= 54) return new float[]{81, 89, 116, 142};
        else if (age >= 55 && age <= 59) return new float[]{82, 90, 118, 144};
        else if (age >= 60 && age <= 64) return new float[]{83, 91, 121, 147};
        else return new float[]{83, 91, 121, 147};
    }

    public static float cmToInches(float cm) {
        return cm / 2.54f;
    }

    /**
     * Used by computeBgiPair; the result is always non-negative.
     */
    public double tenTimesSquare(double z) {
        return 10.0 * z * z;
    }

    /**
     * Rounds minutes up to the first interval at or above it and returns that row's column (0..2),
     * so 50 minutes reads row 60. Zero or negative minutes use row 15. Past 180 minutes, the
     * primary table keeps the 180 row, while the secondary table scales whole hours by 5, 10 or
     * 20. Example: secondary, column 1, 300 minutes gives 5 × 10 = 50.
     */
    public static int lookupDuration(boolean isPrimary, int column, int minutes) {
        Map<Integer, int[]> table = isPrimary ? primaryTable : secondaryTable;
        int duration = 0;
        for (int interval : intervalMinutes) {
            if (minutes <= interval) {
                duration = interval;
                break;
            }
        }
        if (duration == 0) {
            if (isPrimary) return table.get(180)[column];
            else {
                // Integer division drops partial hours, so 239 minutes counts as 3.
                int hours = (minutes / 60);
                switch (column) {
                    case 0:
                        return (int) (hours * 5f);
                    case 1:
                        return (int) (hours * 10f);
                    case 2:
                        return (int) (hours * 20f);
                }
            }
        }
        return table.get(duration)[column];
    }

    /**
     * Uses durationMinutes unless it is 0, then falls back to userCorrection. Subtracts
     * insulinTrack, divides by insulinUnits and floors the result at 0. Example: 12 and 8 over 2
     * units gives 2.0.
     */
    float computeDeviationRatio(float insulinUnits, float userCorrection, float durationMinutes, float insulinTrack) {
        float num = (durationMinutes != 0) ? durationMinutes : userCorrection;
        float variance = (num - insulinTrack) / insulinUnits;
        return variance < 0 ? 0 : variance;
    }

    /**
     * If both the starting reading (4th argument) and the later reading (6th) lie in the
     * configured ranges, the result is simply insulinUnits / userCorrection. Otherwise the drift
     * per factor (later minus starting reading, divided by the 7th argument) is subtracted from
     * userCorrection. Drift beyond ±5, or an adjusted divisor below 1, is rejected with 0.
     * Example: 60 and 6, readings 12 then 9, factor 2: drift -1.5, divisor 7.5, result 8.
     */
    float computeRatioWithSafety(float insulinUnits, float userCorrection,
                                 float userDuration, float insightsDuration,
                                 float userSoftDuration, float insightsCorrect, float insightDuration) {
        // Lower bounds are inclusive and upper bounds exclusive; the later reading is checked
        // against the category-2 meal limits.
        if (insightsDuration >= PreferenceHelper.getLowGlucose() && insightsDuration < PreferenceHelper.getHighGlucose() &&
                insightsCorrect >= PreferenceHelper.getLowGlucoseForMeal(2) && insightsCorrect < PreferenceHelper.getHighGlucoseForMeal(2)) {
            return insulinUnits / userCorrection;
        } else {
            // Without a positive 7th argument there is no way to scale the drift, so the episode
            // is rejected.
            if (insightDuration > 0) {
                float real = (insightsCorrect - (insightsDuration != 0 ? insightsDuration : userDuration))
                        / insightDuration;
                float varianceCorrection = userCorrection - real;
                if (Math.abs(real) > 5f || varianceCorrection < 1) {
                    return 0;
                }
                return insulinUnits / varianceCorrection;
            } else {
                return 0;
            }
        }
    }

    /**
     * Starts from getDailyTargetUnits and getCorrectionFactor(false), each replaced by its
     * time-of-day preference when that is not -1. Adds userDuration / NIP to the computeSegment
     * term, then adjusts by percentages of |res|. Example: res 5, maxReduction 20 and maxIncrease
     * 10 gives 5 - 1 + 0.5 = 4.5. debugInfo, when given, needs at least 18 entries.
     */
    public float computeTotalInsulin(float currentGlucose, float carbs, float userCorrection,
                                     float userDuration, float[] refValues, float maxReduction,
                                     boolean reachedIdeal, float maxIncrease, float[] debugInfo) {
        float NIP = getDailyTargetUnits();
        float targetOverride = PreferenceHelper.getCarbRatioAt(System.currentTimeMillis());
        if (targetOverride != -1) {
            NIP = targetOverride;
        }
        float userNIG = getCorrectionFactor(false);
        float targetOverrideNIG = PreferenceHelper.getCorrectionFactorAt(System.currentTimeMillis());
        if (targetOverrideNIG != -1) {
            userNIG = targetOverrideNIG;
        }
        // The argument order matters: computeSegment treats currentGlucose as its first value and
        // compares it with the target glucose.
        float insightsCarbs = computeSegment(currentGlucose, carbs, userCorrection, userDuration, refValues, userNIG, PreferenceHelper.getTargetGlucose(), debugInfo);
        float maxReductionParts = maxReduction / 100f;
        float maxIncreaseParts = maxIncrease / 100f;
        float res = userDuration / NIP + insightsCarbs;
        float total = res - 0;
        // Both percentages apply to |res|, so a negative res still gets its size reduced or
        // increased rather than its sign flipped.
        if (maxReduction > 0) {
            total -= Math.abs(res) * maxReductionParts;
        }
        if (maxIncrease > 0) {
            total += Math.abs(res) * maxIncreaseParts;
        }
        // debug info
        if (debugInfo != null) {
            debugInfo[0] = NIP;
            // getCorrectionFactor(false) returns mmol units, so the value is converted for display
            // when mg/dL is preferred.
            debugInfo[1] = PreferenceHelper.isGlucoseUnitMgDl() ? mmolToMgdl(userNIG) : userNIG;
            debugInfo[2] = insightsCarbs;
            debugInfo[3] = total;
            debugInfo[4] = 0;
            debugInfo[5] = 0;
            debugInfo[6] = 0;
            debugInfo[7] = 0;
            debugInfo[8] = 0;
            debugInfo[9] = 0;
            debugInfo[14] = 0;
            debugInfo[15] = -0f;
            debugInfo[16] = 0f;
        }
        return total;
    }

    /**
     * Spreads startUnits evenly over `end` minutes in timeStepMillis slices. Each slice after
     * start, up to the earlier of now and the spread's end, is weighted by insulinActivityAt for
     * the minutes between that slice and now; insightsCarbs is passed as the activity duration.
     * Example: 3 units over 60 minutes gives 1800 slices of about 0.00167 units each.
     */
    float sumInsulinOverTime(float startUnits, long now, long start, long end,
                             long insightsCarbs, boolean isFaster) {
        long duration = end * 60 * 1000;
        long endTime = start + duration;
        // Long division counts the slices; when end is 0 this divides by 0 slices, but the loop
        // then has no steps and the result is 0.
        float totalTime = startUnits / (duration / timeStepMillis);
        float insulinSum = 0;
        for (long t = start + timeStepMillis; t <= Math.min(now, endTime); t += timeStepMillis) {
            // Elapsed minutes are truncated to whole minutes, so a slice 90 seconds before now
            // counts as 1 minute.
            int timeElapsedMinutes = (int) (now - t) / 60 / 1000;
            insulinSum += insulinActivityAt(timeElapsedMinutes, (int) insightsCarbs, isFaster) * totalTime;
        }
        return insulinSum;
    }

    /**
     * Walks insights from the last element to the first, feeding trackSensitivity, which records
     * samples into stats. Then trims hour-map outliers and returns sum / count. That sum and count
     * are not affected by the trim, so the average still includes removed samples; with no samples
     * it returns 0.
     */
    float computeAverageSensitivity(EntriesStats stats, List<LogEntry> insights, long minDate) {
        long mealTimestamp = 0;
        BolusState currentBolus = null;
        int i = insights.size() - 1;
        while (i >= 0) {
            LogEntry entry = insights.get(i);
            currentBolus = trackSensitivity(stats, currentBolus, entry, mealTimestamp, minDate);
            if (currentBolus != null && currentBolus.finished) {
                // Restarting with a null state lets the entry that interrupted the old episode
                // open a new one.
                currentBolus = trackSensitivity(stats, null, entry, mealTimestamp, minDate);
            }
            // mealTimestamp updates after tracking, so an entry is never measured against its own
            // date and the next episode must start an activity duration after this bolus.
            if (entry.hasBolus()) {
                mealTimestamp = entry.date;
            }
            i--;
        }
        stats.trimOutliers(true);
        return stats.m_sensitivityCounts > 0 ?
                (stats.m_sensitivitySum / stats.m_sensitivityCounts) : 0;
    }

    /**
     * isMax picks averages (0), lowest (1) or highest (2); other values leave the map null and the
     * following get fails. Categories 1, 3 and 5 are merged with 11, 12 and 13, which must have
     * arrays as long as the main one. Averages are weighted by count, lowest skips zeros and
     * highest takes the maximum. Example: 6.0 × 2 and 9.0 × 1 give 21 / 3 = 7.0.
     */
    public static float[] categoryAverages(int category, EntriesStats s, int isMax) {
        SerializableSparseArray<float[]> categoryMax;
        float[] avgs;
        float[] combined;
        switch (isMax) {
            case 0:
                categoryMax = s.m_categoryAvgs;
                break;
            case 1:
                categoryMax = s.m_categoryLowest;
                break;
            case 2:
                categoryMax = s.m_categoryHighest;
                break;
            default:
                categoryMax = null;
                break;
        }
        assert categoryMax != null;
        avgs = categoryMax.get(category);
        if (category == 1 || category == 3 || category == 5) {
            combined = new float[avgs.length];
            int[] catCounts = s.m_categoryCounts.get(category);
            float[] invisibleAvgs;
            int[] invisibleCounts;
            if (category == 1) {
                invisibleAvgs = categoryMax.get(11);
                invisibleCounts = s.m_categoryCounts.get(11);
            } else if (category == 3) {
                invisibleAvgs = categoryMax.get(12);
                invisibleCounts = s.m_categoryCounts.get(12);
            } else {
                invisibleAvgs = categoryMax.get(13);
                invisibleCounts = s.m_categoryCounts.get(13);
            }
            for (int j = 0; j < avgs.length; j++) {
                switch (isMax) {
                    case 0: {
                        // When both counts are 0 the result is 0 instead of NaN.
                        int c = catCounts[j] + invisibleCounts[j];
                        combined[j] = (c == 0 ? 0 :
                                (avgs[j] * catCounts[j] + invisibleAvgs[j] * invisibleCounts[j]) / c);
                        break;
                    }
                    case 1: {
                        // Zero means no value was seen, so a zero on either side yields the other
                        // side instead of winning the minimum.
                        if (avgs[j] == 0) {
                            combined[j] = invisibleAvgs[j];
                        } else if (invisibleAvgs[j] == 0) {
                            combined[j] = avgs[j];
                        } else {
                            combined[j] = Math.min(avgs[j], invisibleAvgs[j]);
                        }
                        break;
                    }
                    case 2: {
                        combined[j] = Math.max(avgs[j], invisibleAvgs[j]);
                        break;
                    }
                    default:
                        break;
                }
            }
            return combined;
        } else {
            return avgs;
        }
    }

    /**
     * Same pairing as categoryAverages (1 with 11, 3 with 12, 5 with 13). Sums counts index by
     * index; other categories return the stored array itself, not a copy.
     */
    public static int[] categoryCountSums(int category, EntriesStats s) {
        int[] counts;
        if (category == 1 || category == 3 || category == 5) {
            counts = s.m_categoryCounts.get(category);
            int[] sum = new int[counts.length];

            int[] invisibleCounts;
            if (category == 1) {
                invisibleCounts = s.m_categoryCounts.get(11);
            } else if (category == 3) {
                invisibleCounts = s.m_categoryCounts.get(12);
            } else {
                invisibleCounts = s.m_categoryCounts.get(13);
            }

            for (int j = 0; j < sum.length; j++) {
                sum[j] = counts[j] + invisibleCounts[j];
            }
            return sum;
        } else {
            return s.m_categoryCounts.get(category);
        }
    }

    public static float mmolToMgdl(float mmol) {
        return mmol * 18.018f;
    }

    public static float lbsToKg(float lbs) {
        return lbs * 0.45359236f;
    }

    public static float perConfiguredRatio(float v) {
        return divideByCount(v, PreferenceHelper.getCarbUnitSize());
    }

    public static float inchesToCm(float inches) {
        return inches * 2.54f;
    }

    /**
     * Multiplies grams by 0.035274 to get ounces; perWeightUnit uses it when isReverse is set.
     */
    public static float gramsToOunces(float g) {
        return g * 0.035274f;
    }

    public static float mlToFluidOunces(float ml) {
        return ml * 0.033814f;
    }

    /**
     * Adds one entry to its own bucket and every wider one (timeType up to 4), stopping at the
     * first bucket isWithinWindow rejects. Category arrays hold glucose at slot, bolus at slot + 5
     * and carbs at slot + 10. Lowest and highest trackers treat 0 as unset. Range classification
     * uses g, which may be converted to mg/dL, while sums and extremes store the raw reading.
     */
    void accumulateEntry(EntriesStats s, float g, LogEntry entry, int timeType, boolean onlyLast9Weeks,
                         int[] avgCounts, int[] catTooLow, int[] catLow, int[] catNorm, int[] catHigh, int[] catTooHigh,
                         float[] catSum, float[] catMin, float[] catMax, double lbgi, double hbgi) {
        for (int slot = timeType; slot < 5; slot++) {
            // Only slot 4 can fail this test, so the break skips at most the all-time bucket.
            if (!isWithinWindow(onlyLast9Weeks, entry.getCalendar(), slot)) {
                break;
            }
            if (entry.hasBolus()) {
                float insulinValue = entry.getBolusTotal();
                if (catMin[slot + 5] == 0 || insulinValue < catMin[slot + 5]) {
                    catMin[slot + 5] = insulinValue;
                }
                if (insulinValue > catMax[slot + 5]) {
                    catMax[slot + 5] = insulinValue;
                }
                catSum[slot + 5] += insulinValue;
                avgCounts[slot + 5]++;
            }
            if (entry.carbs > 0) {
                if (catMin[slot + 10] == 0 || entry.carbs < catMin[slot + 10]) {
                    catMin[slot + 10] = entry.carbs;
                }
                if (entry.carbs > catMax[slot + 10]) {
                    catMax[slot + 10] = entry.carbs;
                }

                catSum[slot + 10] += entry.carbs;
                avgCounts[slot + 10]++;
            }
            if (entry.glucose > 0) {
                if (s.m_glucoseLowest[slot] == 0 || entry.glucose < s.m_glucoseLowest[slot]) {
                    s.m_glucoseLowest[slot] = entry.glucose;
                }
                if (entry.glucose > s.m_glucoseHighest[slot]) {
                    s.m_glucoseHighest[slot] = entry.glucose;
                }
                if (catMin[slot] == 0 || entry.glucose < catMin[slot]) {
                    catMin[slot] = entry.glucose;
                }
                if (entry.glucose > catMax[slot]) {
                    catMax[slot] = entry.glucose;
                }
                s.m_counts[slot]++;
                s.m_glucoseAvgs[slot] += entry.glucose;
                catSum[slot] += entry.glucose;
                // LBGI/HBGI terms are added only for entries with a reading, so the NaN or
                // infinite values computeBgiPair gives for a 0 reading never reach the sums.
                s.m_LBGI[slot] += lbgi;
                s.m_HBGI[slot] += hbgi;

                avgCounts[slot]++;
                // Bands: at or below too-low; above too-low up to the category's low limit;
                // strictly between low and high; from high up to, but not including, too-high;
                // anything else counts as too high.
                if (g <= PreferenceHelper.getTooLowGlucose()) {
                    s.m_tooLowCounts[slot]++;
                    catTooLow[slot]++;
                } else if (g > PreferenceHelper.getTooLowGlucose() && g <= PreferenceHelper.getLowGlucoseForMeal(entry.category)) {
                    s.m_lowCounts[slot]++;
                    catLow[slot]++;
                } else if (g > PreferenceHelper.getLowGlucoseForMeal(entry.category) && g < PreferenceHelper.getHighGlucoseForMeal(entry.category)) {
                    s.m_normCounts[slot]++;
                    catNorm[slot]++;
                } else if (g >= PreferenceHelper.getHighGlucoseForMeal(entry.category) && (g < PreferenceHelper.getTooHighGlucoseForMeal(entry.category))) {
                    s.m_hiCounts[slot]++;
                    catHigh[slot]++;
                } else {
                    s.m_tooHiCounts[slot]++;
                    catTooHigh[slot]++;
                }
            }
            if (entry.weight > 0) {
                if (s.m_weightLowest[slot] == 0 || entry.weight < s.m_weightLowest[slot]) {
                    s.m_weightLowest[slot] = entry.weight;
                }
                if (s.m_weightHighest[slot] == 0 || entry.weight > s.m_weightHighest[slot]) {
                    s.m_weightHighest[slot] = entry.weight;
                }
                s.m_weightCounts[slot]++;
                s.m_weightAvgs[slot] += entry.weight;
                // Overwritten on every weighted entry, so it ends as the last weight visited for
                // that bucket; buildStats later subtracts it from m_weightEnd.
                s.m_weightStart[slot] = entry.weight;
            }
        }
        if (entry.weight > 0) {
            // The first weight seen becomes the end weight and also seeds the start of every
            // narrower bucket, which otherwise would stay 0 and show a full-weight change.
            if (s.m_weightEnd == 0) {
                s.m_weightEnd = entry.weight;
                // earlier buckets start at the latest weight
                for (int i = timeType - 1; i >= 0; i--) {
                    s.m_weightStart[i] = entry.weight;
                }
            }
        }

    }

    /**
     * Adds the finished day's seven totals, in the m_currentDayCarbInsulinSum order, to each
     * bucket from timeType up. A day counts toward a total only when that total is positive, so
     * days without food do not pull the carb average down. The daily totals are then cleared even
     * if the window check stopped the loop early.
     */
    void flushDayCarbs(EntriesStats s, int timeType, boolean onlyLast9Weeks) {
        int i = timeType;
        while (i < 5) {
            if (!isWithinWindow(onlyLast9Weeks, s.m_currentTime, i)) {
                break;
            }
            if (s.m_currentDayCarbInsulinSum[0] > 0) {
                s.m_carbAvgs[i] += s.m_currentDayCarbInsulinSum[0]; // carbs
                s.m_carbCounts[i]++;
            }
            if (s.m_currentDayCarbInsulinSum[1] > 0) {
                s.m_bolusAvgs[i] += s.m_currentDayCarbInsulinSum[1]; // bolus
                s.m_bolusCounts[i]++;
            }
            if (s.m_currentDayCarbInsulinSum[2] > 0) {
                s.m_basalAvgs[i] += s.m_currentDayCarbInsulinSum[2]; // basal
                s.m_basalCounts[i]++;
            }

            if (s.m_currentDayCarbInsulinSum[3] > 0) {
                s.m_protAvgs[i] += s.m_currentDayCarbInsulinSum[3]; // prot
                s.m_protCounts[i]++;
            }
            if (s.m_currentDayCarbInsulinSum[4] > 0) {
                s.m_fatAvgs[i] += s.m_currentDayCarbInsulinSum[4]; // fat
                s.m_fatCounts[i]++;
            }
            if (s.m_currentDayCarbInsulinSum[5] > 0) {
                s.m_calAvgs[i] += s.m_currentDayCarbInsulinSum[5]; // cal
                s.m_calCounts[i]++;
            }
            if (s.m_currentDayCarbInsulinSum[6] > 0) {
                s.m_bolusCorrAvgs[i] += s.m_currentDayCarbInsulinSum[6]; // corr only
                s.m_bolusCorrCounts[i]++;
            }
            i++;
        }
        // Clearing must happen after every bucket has read the totals; moving it into the loop
        // would give later buckets zeros.
        for (i = 0; i < s.m_currentDayCarbInsulinSum.length; i++) {
            s.m_currentDayCarbInsulinSum[i] = 0;
        }
    }

    /**
     * Computes the sample standard deviation (n - 1) of the day's readings and adds it once to
     * each bucket in the window. A day with one reading adds 0 but is still counted. Example: 5, 7
     * and 9 have mean 7 and squared deviations 8, so √(8 / 2) = 2. A negative timeType returns
     * without clearing the day's values.
     */
    void flushDayDeviation(EntriesStats s, int timeType, boolean onlyLast9Weeks) {
        if (timeType < 0) {
            return;
        }
        float mean = s.m_currentDayGlucoseCount != 0 ? s.m_currentDayGlucoseSum / s.m_currentDayGlucoseCount : 0;
        float variance = 0;
        for (float v : s.m_currentDayGlucoseValues) {
            float deviation = v - mean;
            variance += deviation * deviation;
        }
        for (int i = timeType; i < 5; i++) {
            if (!isWithinWindow(onlyLast9Weeks, s.m_currentTime, i)) {
                break;
            }
            // Recomputed for each bucket, but the inputs do not change inside the loop, so every
            // bucket gets the same value.
            double res = Math.sqrt(s.m_currentDayGlucoseCount > 1 ? variance / (s.m_currentDayGlucoseCount - 1) : 0);
            s.m_deviation[i] += res;
            s.m_deviationCounts[i]++;
        }
        // Resetting after the loop starts the next day from empty accumulators; buildStats calls
        // this on every day change.
        s.m_currentDayGlucoseCount = 0;
        s.m_currentDayGlucoseSum = 0;
        s.m_currentDayGlucoseValues.clear();
    }

    /**
     * Returns the debug array itself, with the dose in index 3, rather than a float; a null
     * debugInfo gives back null. When NIP or the factor is exactly 0 it returns before writing
     * anything. Adds a term from the 4th argument, with its share of a+b (a = 4th / 10, b = (5th ×
     * 4 + 6th × 9) / 100) and protPct, to computeSegment, then applies the percent reduction and
     * increase.
     */
    public float[] computeDoseBreakdown(float currentGlucose, float carbs, float userCorrection, float insightsDuration,
                                        float insightsCarbs, float insightsProtDuration,
                                        float insightsProtCorr, float protPct,
                                        float[] refValues, float maxReduction,
                                        boolean reachedIdeal, float maxIncrease, float[] debugInfo) {
        float NIP = getDailyTargetUnits();
        float targetOverride = PreferenceHelper.getCarbRatioAt(System.currentTimeMillis());
        if (targetOverride != -1) {
            NIP = targetOverride;
        }
        float userNIG = getCorrectionFactor(false);
        float targetOverrideNIG = PreferenceHelper.getCorrectionFactorAt(System.currentTimeMillis());
        if (targetOverrideNIG != -1) {
            userNIG = targetOverrideNIG;
        }
        if (NIP == 0 || userNIG == 0) {
            return debugInfo;
        }
        float insulinA = computeSegment(currentGlucose, carbs, userCorrection, insightsDuration, refValues, userNIG, PreferenceHelper.getTargetGlucose(), debugInfo);
        // Example: 20 gives a = 2; with 25 and 10 as the next two arguments, b = (100 + 90) / 100
        // = 1.9, so the share is 2 / 3.9 ≈ 0.513.
        float insulinProtCarb = insightsDuration / 10.0f;
        float fatCarbs = insightsCarbs * 4.0f;
        float protFatCarbs = (fatCarbs + 9.0f * insightsProtDuration) / 100.0f;
        // Example: NIP 10 gives a factor of 1.0 per unit of a or b.
        float kcalRatioProt = 10.0f / NIP;
        float sum = insulinProtCarb + protFatCarbs;
        float prot_cal_ratio = sum == 0 ? 0 : insulinProtCarb / sum;
        float protPctParts = protPct / 100.0f;
        float insulinAdjProt;
        // Inside the 0.2 to 0.8 band the term is reduced by protPct; above 0.8 it is used in full;
        // below 0.2 it is 0. Example: a = 2, factor 1, protPct 0 gives 2.
        if (prot_cal_ratio >= 0.2 && prot_cal_ratio <= 0.8) {
            insulinAdjProt = insulinProtCarb * kcalRatioProt * (1f - protPctParts);
        } else {
            insulinAdjProt = 0;
        }
        if (prot_cal_ratio > 0.8) {
            insulinAdjProt = insulinProtCarb * kcalRatioProt;
        }
        // Reported only in debugInfo[4] and not added to total. Below 0.2 it is b × factor; in the
        // middle band it is raised by protPct; with b under 1 it is 0. Example: 1.9.
        float insulinCatKcal = protFatCarbs >= 1f && prot_cal_ratio < 0.2f ? protFatCarbs * kcalRatioProt : 0;
        if (protFatCarbs >= 1f && prot_cal_ratio >= 0.2 && prot_cal_ratio <= 0.8) {
            insulinCatKcal = (kcalRatioProt * protFatCarbs) * (protPctParts + 1f);
        }
        // adjust parts
        float maxReductionParts = maxReduction / 100f;
        float maxIncreaseParts = maxIncrease / 100f;

        float insulinAdjAll = insulinAdjProt + insulinA;
        float total = insulinAdjAll - 0;

        float reduction;
        if (maxReduction > 0) {
            // Based on |insulinAdjAll|, so a negative base still loses magnitude instead of
            // gaining it.
            reduction = Math.abs(insulinAdjAll) * maxReductionParts;
            total -= reduction;
        } else {
            reduction = 0;
        }

        float increase;
        if (maxIncrease > 0) {
            increase = Math.abs(insulinAdjAll) * maxIncreaseParts;
            total += increase;
        } else {
            increase = 0;
        }

        // Starts at 3 for b in [1, 2); b in [2, 3) gives 4, [3, 4) gives 5 and 4 or more gives 8.
        // It is 0 when b is under 1 or the share is above 0.8.
        float insulinBreakdown = 3f;
        if (protFatCarbs < 1 || prot_cal_ratio > 0.8) {
            insulinBreakdown = 0;
        } else if (!(protFatCarbs >= 1 && protFatCarbs < 2)) {
            insulinBreakdown = protFatCarbs >= 2 && protFatCarbs < 3 ? 4
                    : protFatCarbs >= 3 && protFatCarbs < 4 ? 5 : 8;
        }

        // debug info
        if (debugInfo != null) {
            debugInfo[0] = NIP;
            debugInfo[1] = PreferenceHelper.isGlucoseUnitMgDl() ? mmolToMgdl(userNIG) : userNIG;
            debugInfo[2] = insulinA;
            debugInfo[3] = total;
            debugInfo[4] = insulinCatKcal;
            debugInfo[5] = insulinBreakdown;
            debugInfo[6] = insulinProtCarb;
            debugInfo[7] = protFatCarbs;
            debugInfo[8] = prot_cal_ratio;
            debugInfo[9] = insulinAdjProt;
            // Indices 14 to 16 are written twice; only the second set, with the negative reduction
            // in 15 and the increase in 16, survives.
            debugInfo[14] = 0f;
            debugInfo[15] = 0f;
            debugInfo[16] = 0f;
            debugInfo[14] = 0f;
            debugInfo[15] = -reduction;
            debugInfo[16] = increase;
        }
        return debugInfo;
    }

    /**
     * Online mean and population variance (m2 / count) using an update that never stores the
     * samples. Example: add 2 then 4 gives mean 3, m2 2, variance 1 and standard deviation 1.
     */
    public static class RunningStats {

        private long count = 0;
        private double m2 = 0;
        private double sum = 0;
        private double mean = 0;

        public void reset() {
            count = 0;
            m2 = 0;
            this.sum = 0;
            mean = 0;
        }

        public void add(double x) {
            count++;
            this.sum += x;
            double delta = x - mean;
            double newMean = mean + delta / count;
            // Uses the old mean on the left and the new mean on the right; swapping either one
            // changes m2.
            m2 += (x - mean) * (x - newMean);
            mean = newMean;
        }

        public double getMean() {
            return mean;
        }

        public double getVariance() {
            // Returns 0 for no samples instead of dividing by zero.
            return ((count > 0) ? m2 / count : 0);
        }

        public double getStdDev() {
            return Math.sqrt(getVariance());
        }
    }

    /**
     * Splits totalValue into slots placed inside totalMinutes; the constructor computes the slots
     * immediately, so the fields are final in effect afterwards. A fixedSlot of 0 means the first
     * slot is spaced like the others; otherwise the first slot sits at fixedSlot. getSlotCount
     * reports the slots actually placed, which can differ from the slotCount field.
     */
    public static class SlotSchedule {
        final int interval = 15;
        float totalValue;
        long startMillis;
        int fixedSlot;
        int slotCount;
        List<Integer> slotMinutes = new ArrayList<>();
        List<Float> slotValues = new ArrayList<>();
        int totalMinutes;
        float minValue;

        public SlotSchedule(float totalValue, long start, int fixedSlot, int totalMinutes, int slotCount, float minValue) {
            this.totalValue = totalValue;
            this.startMillis = start;
            this.fixedSlot = fixedSlot;
            this.slotCount = slotCount;
            this.totalMinutes = totalMinutes;
            this.minValue = minValue;
            computeSlots();
        }

        /**
         * Example: 95 minutes gives "1h " + AppUtils.formatIntPadded(35, 2) + "m"; the hours part
         * has no padding.
         */
        public String formatSlotTime(int index) {
            int mins = slotMinutes.get(index);
            String hours = String.valueOf((mins / 60));
            mins = mins % 60;
            String minutesPart = AppUtils.formatIntPadded(mins, 2);
            return hours + "h " + minutesPart + "m";
        }

        void computeSlots() {
            // An automatic count gives 1 slot up to 180 minutes, 2 below 360 and 3 beyond.
            if (slotCount == 0) {
                if (totalMinutes <= 180) {
                    slotCount = 1;
                } else if (totalMinutes < 360) {
                    slotCount = 2;
                } else {
                    slotCount = 3;
                }
            }
            float remaining = totalMinutes - fixedSlot;
            float timeSlotInterval;
            if (fixedSlot != 0) {
                timeSlotInterval = (float) remaining / slotCount;
            } else {
                // Both operands are int, so the division truncates before widening: 250 / 3 gives
                // 83, not 83.33.
                timeSlotInterval = totalMinutes / (slotCount + 1);
            }
            // Fewer slots are used until the spacing is at least 15 minutes, but never fewer than
            // one.
            while (timeSlotInterval < interval && slotCount > 1) {
                slotCount--;
                if (fixedSlot != 0) {
                    timeSlotInterval = (float) remaining / slotCount;
                } else {
                    timeSlotInterval = totalMinutes / (slotCount + 1);
                }
            }
            float valuePerSlot = (float) totalValue / slotCount;
            // Reduce the slot count until each slot reaches the minimum value
            while (valuePerSlot < minValue && slotCount > 1) {
                slotCount--;
                valuePerSlot = (float) totalValue / slotCount;
                if (fixedSlot != 0) {
                    timeSlotInterval = (float) remaining / slotCount;
                } else {
                    timeSlotInterval = totalMinutes / (slotCount + 1);
                }
            }
            // Rounded with AppUtils.roundToStep using minValue as the step; any rounding error is
            // absorbed by the leftover correction below.
            valuePerSlot = AppUtils.roundToStep(valuePerSlot, minValue);
            float currentSlotTime = fixedSlot != 0 ? fixedSlot : timeSlotInterval;
            // When the first slot falls at or after the end, a single slot sits exactly at
            // totalMinutes and no leftover correction is applied.
            if (currentSlotTime >= totalMinutes) {
                currentSlotTime = totalMinutes;
                slotMinutes.add((int) currentSlotTime);
                slotValues.add(valuePerSlot);
            } else {
                float valueSum = 0;
                // Stops once the placed value reaches the total or time runs out. Example: 6 over
                // 240 minutes with two automatic slots gives spacing 80 and slots at 80 and 160 of
                // 3 each, provided rounding keeps 3.
                while (valueSum < totalValue && currentSlotTime < totalMinutes) {
                    slotMinutes.add((int) (currentSlotTime));
                    slotValues.add(valuePerSlot);
                    valueSum += valuePerSlot;
                    currentSlotTime += timeSlotInterval;
                }
                float leftOver = totalValue - valueSum;
                // Overshoot is taken from the last slot; a shortfall or exact match goes to the
                // first slot, which the set on index 0 leaves unchanged when the leftover is 0.
                if (leftOver < 0) {
                    slotValues.set(slotValues.size() - 1, slotValues.get(slotValues.size() - 1) + leftOver);
                } else {
                    slotValues.set(0, slotValues.get(0) + leftOver);
                }
            }
        }

        public int getSlotCount() {
            return slotValues.size();
        }

        public int getSlotMinutes(int i) {
            return slotMinutes.get(i);
        }

        public float getSlotValue(int i) {
            return slotValues.get(i);
        }
    }

    /**
     * Inner class, so each instance is tied to a Calculator. Five-element arrays are indexed by
     * age bucket: 7, 14, 30 and 90 days, then all entries. The file format is fixed by readObject
     * and writeObject, which must list fields in the same order and types. Fields those methods
     * skip, such as m_weightStart, m_weightEnd, the sensitivity and coverage sums, and the per-day
     * accumulators, keep their initial values after loadFromFile.
     */
    @SuppressLint("UseSparseArrays")
    public class EntriesStats implements Serializable {
        public boolean m_invalidated = false;
        public boolean m_calculated = false;
        public float m_activeInsulin = 0f;
        public long m_lastDateGlucose = 0;
        public float m_lastGlucose = 0;
        public int m_lastGlucoseCategory = -1;
        public long m_lastDateCarbs = 0;
        public float m_lastCarbs = 0;
        public long m_lastDateCalories = 0;
        public float m_lastCalories = 0;
        public long m_lastDateBolus = 0;
        public float m_lastBolus = 0;
        public int m_lastBolusIndex = -1;
        public long m_lastDateBasal = 0;
        public float m_lastBasal = 0;
        public int m_lastBasalIndex = -1;
        public long m_lastDateMedication = 0;
        public String m_lastMedication = null;
        public int m_totalCount = 0;
        public int[] m_counts = new int[]{0, 0, 0, 0, 0}; // 7 days, 14 days, 30 days, 90 days, all
        public int[] m_lowCounts = new int[]{0, 0, 0, 0, 0};
        public int[] m_normCounts = new int[]{0, 0, 0, 0, 0};
        public int[] m_hiCounts = new int[]{0, 0, 0, 0, 0};
        public int[] m_tooLowCounts = new int[]{0, 0, 0, 0, 0};
        public int[] m_tooHiCounts = new int[]{0, 0, 0, 0, 0};
        public float[] m_glucoseLowest = new float[]{0f, 0, 0, 0, 0};
        public float[] m_glucoseHighest = new float[]{0, 0, 0, 0, 0};
        public float[] m_glucoseAvgs = new float[]{0, 0, 0, 0, 0};
        public float m_estimatedHbA1c = 0;
        public float m_avgReadingsPerDay = 0;
        public int[] m_weightCounts = new int[]{0, 0, 0, 0, 0};
        public float[] m_weightLowest = new float[]{0, 0, 0, 0, 0};
        public float[] m_weightHighest = new float[]{0, 0, 0, 0, 0};
        public float[] m_weightAvgs = new float[]{0, 0, 0, 0, 0};
        public float[] m_weightChange = new float[]{0, 0, 0, 0, 0};
        public float[] m_weightStart = new float[]{0, 0, 0, 0, 0};
        public float m_weightEnd = 0;
        public float m_weightLastStart = 0;
        /**
         * Date of the day being accumulated; buildStats sets it to midnight whenever the day
         * changes.
         */
        Calendar m_currentTime = Calendar.getInstance();
        // carbs, bolus, basal, protein, fat, calories, correction bolus of the current day
        float[] m_currentDayCarbInsulinSum = new float[]{0, 0, 0, 0, 0, 0, 0};
        public float[] m_carbAvgs = new float[]{0, 0, 0, 0, 0};
        public int[] m_carbCounts = new int[]{0, 0, 0, 0, 0};
        public float[] m_protAvgs = new float[]{0, 0, 0, 0, 0}; // protein (g)
        public int[] m_protCounts = new int[]{0, 0, 0, 0, 0};
        public float[] m_fatAvgs = new float[]{0, 0, 0, 0, 0}; // fat (g)
        public int[] m_fatCounts = new int[]{0, 0, 0, 0, 0};
        public float[] m_calAvgs = new float[]{0, 0, 0, 0, 0}; // calories
        public int[] m_calCounts = new int[]{0, 0, 0, 0, 0};
        public float[] m_bolusAvgs = new float[]{0, 0, 0, 0, 0};
        public int[] m_bolusCounts = new int[]{0, 0, 0, 0, 0};
        public float[] m_bolusCorrAvgs = new float[]{0, 0, 0, 0, 0};
        public int[] m_bolusCorrCounts = new int[]{0, 0, 0, 0, 0};
        public float[] m_basalAvgs = new float[]{0, 0, 0, 0, 0};
        public int[] m_basalCounts = new int[]{0, 0, 0, 0, 0};
        public float[] m_LBGI = new float[]{0, 0, 0, 0, 0};
        public float[] m_HBGI = new float[]{0, 0, 0, 0, 0};
        float m_currentDayGlucoseSum = 0;
        /**
         * Holds every reading of the current day so flushDayDeviation can compute a sample
         * deviation; cleared on each flush.
         */
        List<Float> m_currentDayGlucoseValues = new ArrayList<>();
        int m_currentDayGlucoseCount = 0;
        // deviation stats..
        public float[] m_deviation = new float[]{0, 0, 0, 0, 0};
        public int[] m_deviationCounts = new int[]{0, 0, 0, 0, 0};

        // stats for certain category keys
        public SerializableSparseArray<int[]> m_categoryCounts = new SerializableSparseArray<>();
        public SerializableSparseArray<int[]> m_categoryLowCounts = new SerializableSparseArray<>();
        public SerializableSparseArray<int[]> m_categoryNormCounts = new SerializableSparseArray<>();
        public SerializableSparseArray<int[]> m_categoryHighCounts = new SerializableSparseArray<>();
        public SerializableSparseArray<int[]> m_categoryTooLowCounts = new SerializableSparseArray<>();
        public SerializableSparseArray<int[]> m_categoryTooHighCounts = new SerializableSparseArray<>();
        /**
         * Holds sums while buildStats runs and is converted to averages at the end, so a
         * half-built object holds totals here.
         */
        public SerializableSparseArray<float[]> m_categoryAvgs = new SerializableSparseArray<>();
        public SerializableSparseArray<float[]> m_categoryLowest = new SerializableSparseArray<>();
        public SerializableSparseArray<float[]> m_categoryHighest = new SerializableSparseArray<>();

        /**
         * One hour → sample-list map per bucket, typed as Object, so every reader casts without
         * checks; HashMap and ArrayList keep these serializable by writeObject.
         */
        public Object[] m_carbCoverageByHour = new Object[]{new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new HashMap<>(), new HashMap<>()};
        public Object[] m_sensitivityByHour = new Object[]{new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new HashMap<>(), new HashMap<>()};

        /**
         * Set to the build time; isFresh and the file both use it.
         */
        public long m_statsVersion = 0;

        float m_sensitivitySum = 0;
        int m_sensitivityCounts = 0;
        float m_coverageSum = 0;
        int m_coverageCounts = 0;


        /**
         * Reads exactly what writeObject wrote, in the same order. The category arrays are read
         * using the current EntryCategories.getNames() length, which must equal the length at
         * write time or every later field is read out of step.
         */
        private void readObject(ObjectInputStream in)
                throws IOException, ClassNotFoundException {
            m_statsVersion = in.readLong();
            m_activeInsulin = in.readFloat();
            m_lastDateGlucose = in.readLong();
            m_lastGlucose = in.readFloat();
            m_lastGlucoseCategory = in.readInt();
            m_lastDateCarbs = in.readLong();
            m_lastCarbs = in.readFloat();
            m_lastDateCalories = in.readLong();
            m_lastCalories = in.readFloat();
            m_lastDateBolus = in.readLong();
            m_lastBolus = in.readFloat();
            m_lastBolusIndex = in.readInt();
            m_lastDateBasal = in.readLong();
            m_lastBasal = in.readFloat();
            m_lastBasalIndex = in.readInt();
            m_lastDateMedication = in.readLong();
            m_lastMedication = in.readUTF();
            // writeObject stores null as an empty string, so this maps it back to null.
            if (m_lastMedication.isEmpty()) m_lastMedication = null;
            m_totalCount = in.readInt();
            m_counts = (int[]) in.readObject();
            m_lowCounts = (int[]) in.readObject();
            m_normCounts = (int[]) in.readObject();
            m_hiCounts = (int[]) in.readObject();
            m_tooLowCounts = (int[]) in.readObject();
            m_tooHiCounts = (int[]) in.readObject();
            m_glucoseLowest = (float[]) in.readObject();
            m_glucoseHighest = (float[]) in.readObject();
            m_glucoseAvgs = (float[]) in.readObject();
            m_estimatedHbA1c = in.readFloat();
            m_avgReadingsPerDay = in.readFloat();
            m_weightCounts = (int[]) in.readObject();
            m_weightLowest = (float[]) in.readObject();
            m_weightHighest = (float[]) in.readObject();
            m_weightAvgs = (float[]) in.readObject();
            m_weightChange = (float[]) in.readObject();
            m_carbAvgs = (float[]) in.readObject();
            m_carbCounts = (int[]) in.readObject();
            m_protAvgs = (float[]) in.readObject();
            m_protCounts = (int[]) in.readObject();
            m_fatAvgs = (float[]) in.readObject();
            m_fatCounts = (int[]) in.readObject();
            m_calAvgs = (float[]) in.readObject();
            m_calCounts = (int[]) in.readObject();
            m_bolusAvgs = (float[]) in.readObject();
            m_bolusCounts = (int[]) in.readObject();
            m_bolusCorrAvgs = (float[]) in.readObject();
            m_bolusCorrCounts = (int[]) in.readObject();
            m_basalAvgs = (float[]) in.readObject();
            m_basalCounts = (int[]) in.readObject();
            m_LBGI = (float[]) in.readObject();
            m_HBGI = (float[]) in.readObject();
            m_deviation = (float[]) in.readObject();
            m_deviationCounts = (int[]) in.readObject();

            // read special categories
            String[] categories = EntryCategories.getNames();
            readIntArrays(in, m_categoryCounts, categories.length);
            readIntArrays(in, m_categoryLowCounts, categories.length);
            readIntArrays(in, m_categoryNormCounts, categories.length);
            readIntArrays(in, m_categoryHighCounts, categories.length);
            readIntArrays(in, m_categoryTooLowCounts, categories.length);
            readIntArrays(in, m_categoryTooHighCounts, categories.length);
            readFloatArrays(in, m_categoryAvgs, categories.length);
            readFloatArrays(in, m_categoryLowest, categories.length);
            readFloatArrays(in, m_categoryHighest, categories.length);

            // Coverage and sensitivity maps alternate per bucket, matching the write loop.
            for (int i = 0; i < 5; i++) {
                m_carbCoverageByHour[i] = in.readObject();
                m_sensitivityByHour[i] = in.readObject();
            }
        }

        /**
         * Fills keys 0 to size - 1 in order; a null written for a missing key is stored back as
         * null.
         */
        void readIntArrays(ObjectInputStream in, SerializableSparseArray<int[]> list, int size)
                throws IOException, ClassNotFoundException {
            for (int i = 0; i < size; i++) {
                list.put(i, (int[]) in.readObject());
            }
        }

        /**
         * Writes list.get(i) for every index, null included, so the reader's count always matches.
         */
        void writeIntArrays(ObjectOutputStream out, SerializableSparseArray<int[]> list, int size)
                throws IOException {
            for (int i = 0; i < size; i++) {
                out.writeObject(list.get(i));
            }
        }

        /**
         * Removes, in place, values farther than 1.5 sample standard deviations from the mean
         * computed by computeMeanAndCount. Example: 2, 2, 2, 2, 10 has mean 3.6 and standard
         * deviation 3.58, giving a range of about -1.77 to 8.97, so 10 is removed. Lists emptied
         * by removal stay in the map under their hour.
         */
        void removeOutliers(Map<Integer, List<Float>> dayMap) {
            if (dayMap == null) return;
            Object[] tmp = computeMeanAndCount(dayMap);
            float mean = (float) tmp[0];
            float count = (Integer) tmp[1];
            // Compute std for map
            float sqrSum = 0;
            for (List<Float> day : dayMap.values()) {
                for (float value : day) {
                    float dev = value - mean;
                    sqrSum += dev * dev;
                }
            }
            // With one or no counted values the deviation is 0, so only values exactly equal to
            // the mean survive.
            double variance = (count > 1) ? (sqrSum / (count - 1)) : 0;
            double std = Math.sqrt(variance);
            float stdDeviationGap = (float) std * 1.5f;
            // Remove values farther than 1.5 standard deviations from the mean
            float upperRange = mean + stdDeviationGap;
            float lowerRange = mean - stdDeviationGap;
            for (List<Float> day : dayMap.values()) {
                int j = 0;
                // Advances the index only when nothing was removed, because remove(j) shifts the
                // next value into position j.
                while (j < day.size()) {
                    float value = day.get(j);
                    if (value > upperRange || value < lowerRange) {
                        day.remove(j);
                    } else {
                        j++;
                    }
                }

            }
        }

        /**
         * Trims each bucket's map independently, so a value can be an outlier in the 7-day bucket
         * and kept in the all-time one.
         */
        void trimOutliers(boolean isSensitivity) {
            for (int i = 0; i < 5; i++) {
                if (isSensitivity) {
                    removeOutliers((Map<Integer, List<Float>>) m_sensitivityByHour[i]);
                } else {
                    removeOutliers((Map<Integer, List<Float>>) m_carbCoverageByHour[i]);
                }
            }
        }

        /**
         * True only after a successful build or load, and only for less than 86,400,000 ms (24 h)
         * after m_statsVersion.
         */
        public boolean isFresh() {
            return m_calculated && (System.currentTimeMillis() - m_statsVersion) < 86400000;
        }

        /**
         * Writes fields straight to the stream without the default object header, which is why
         * loadFromFile must call readObject directly rather than in.readObject().
         */
        private void writeObject(ObjectOutputStream out)
                throws IOException {
            out.writeLong(m_statsVersion);
            out.writeFloat(m_activeInsulin);
            out.writeLong(m_lastDateGlucose);
            out.writeFloat(m_lastGlucose);
            out.writeInt(m_lastGlucoseCategory);
            out.writeLong(m_lastDateCarbs);
            out.writeFloat(m_lastCarbs);
            out.writeLong(m_lastDateCalories);
            out.writeFloat(m_lastCalories);
            out.writeLong(m_lastDateBolus);
            out.writeFloat(m_lastBolus);
            out.writeInt(m_lastBolusIndex);
            out.writeLong(m_lastDateBasal);
            out.writeFloat(m_lastBasal);
            out.writeInt(m_lastBasalIndex);
            out.writeLong(m_lastDateMedication);
            // writeUTF does not accept null, so an empty string stands for no medication.
            out.writeUTF(m_lastMedication == null ? "" : m_lastMedication);
            out.writeInt(m_totalCount);
            out.writeObject(m_counts);
            out.writeObject(m_lowCounts);
            out.writeObject(m_normCounts);
            out.writeObject(m_hiCounts);
            out.writeObject(m_tooLowCounts);
            out.writeObject(m_tooHiCounts);
            out.writeObject(m_glucoseLowest);
            out.writeObject(m_glucoseHighest);
            out.writeObject(m_glucoseAvgs);
            out.writeFloat(m_estimatedHbA1c);
            out.writeFloat(m_avgReadingsPerDay);
            out.writeObject(m_weightCounts);
            out.writeObject(m_weightLowest);
            out.writeObject(m_weightHighest);
            out.writeObject(m_weightAvgs);
            out.writeObject(m_weightChange);
            out.writeObject(m_carbAvgs);
            out.writeObject(m_carbCounts);
            out.writeObject(m_protAvgs);
            out.writeObject(m_protCounts);
            out.writeObject(m_fatAvgs);
            out.writeObject(m_fatCounts);
            out.writeObject(m_calAvgs);
            out.writeObject(m_calCounts);
            out.writeObject(m_bolusAvgs);
            out.writeObject(m_bolusCounts);
            out.writeObject(m_bolusCorrAvgs);
            out.writeObject(m_bolusCorrCounts);
            out.writeObject(m_basalAvgs);
            out.writeObject(m_basalCounts);
            out.writeObject(m_LBGI);
            out.writeObject(m_HBGI);
            out.writeObject(m_deviation);
            out.writeObject(m_deviationCounts);

            // write special categories
            String[] categories = EntryCategories.getNames();
            writeIntArrays(out, m_categoryCounts, categories.length);
            writeIntArrays(out, m_categoryLowCounts, categories.length);
            writeIntArrays(out, m_categoryNormCounts, categories.length);
            writeIntArrays(out, m_categoryHighCounts, categories.length);
            writeIntArrays(out, m_categoryTooLowCounts, categories.length);
            writeIntArrays(out, m_categoryTooHighCounts, categories.length);
            writeFloatArrays(out, m_categoryAvgs, categories.length);
            writeFloatArrays(out, m_categoryLowest, categories.length);
            writeFloatArrays(out, m_categoryHighest, categories.length);

            for (int i = 0; i < 5; i++) {
                out.writeObject(m_carbCoverageByHour[i]);
                out.writeObject((m_sensitivityByHour[i]));
            }
        }

        void readFloatArrays(ObjectInputStream in, SerializableSparseArray<float[]> list, int size)
                throws IOException, ClassNotFoundException {
            for (int i = 0; i < size; i++) {
                list.put(i, (float[]) in.readObject());
            }
        }

        void writeFloatArrays(ObjectOutputStream out, SerializableSparseArray<float[]> list, int size)
                throws IOException {
            for (int i = 0; i < size; i++) {
                out.writeObject(list.get(i));
            }
        }

        /**
         * Writes fields with writeObject instead of os.writeObject(this), so the enclosing
         * Calculator is not serialized. Only IOException is caught and reported as false; other
         * runtime exceptions reach the caller.
         */
        public boolean saveToFile(String name) {
            ObjectOutputStream os = null;
            try {
                os = new ObjectOutputStream(new FileOutputStream(name));
                writeObject(os);
                return true;
            } catch (IOException e) {
                Log.e("EntriesStats", "Cannot write entries stats!");
                e.printStackTrace();
                return false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.e("EntriesStats", "Cannot close stream");
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * m_calculated is false while reading and true only after every field is read. On any
         * exception it returns false, and fields already read keep their new values. Closing the
         * object stream also closes the file stream; the file stream is closed directly only when
         * the object stream was never created.
         */
        public boolean loadFromFile(String name) {
            ObjectInputStream os = null;
            FileInputStream fis = null;
            try {
                m_calculated = false;
                fis = new FileInputStream(name);
                os = new ObjectInputStream(fis);
                readObject(os);
                m_calculated = true;
                return true;
            } catch (Exception e) {
                Log.e("EntriesStats", "Cannot read saved entries stats!");
                return false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.e("EntriesStats", "Cannot close stream");
                        e.printStackTrace();
                    }
                } else if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e("EntriesStats", "Cannot close stream");
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Sums every value but counts only positive ones, so zeros lower the mean without
         * increasing the count. Example: 0 and 4 give 4 / 1 = 4. Returns a boxed Float and Integer
         * pair.
         */
        Object[] computeMeanAndCount(Map<Integer, List<Float>> dayMap) {
            float totalSum = 0;
            int count = 0;
            for (List<Float> day : dayMap.values()) {
                for (float value : day) {
                    totalSum += value;
                    count += (value > 0 ? 1 : 0);
                }
            }
            float mean = count > 0 ? (totalSum / count) : 0;
            return new Object[]{mean, count};
        }

        /**
         * The sum and count used by computeAverageSensitivity grow once per sample, while the
         * sample itself goes into every bucket's hour map from timeType through 4.
         */
        public void addSensitivity(int timeType, int hour, float sensitivity) {
            m_sensitivityCounts++;
            m_sensitivitySum += sensitivity;
            for (int slot = timeType; slot < 5; slot++) {
                Map<Integer, List<Float>> dayMap = (Map<Integer, List<Float>>) m_sensitivityByHour[slot];
                addToHourMap(dayMap, hour, sensitivity);
            }
        }

        /**
         * Copies only the all-time index (4) of every bucket array, plus category indices 4, 9 and
         * 14, the all-time slot of each of the glucose, bolus and carb sections. The coverage and
         * sensitivity maps for bucket 4 are shared by reference with s. Both objects must have
         * arrays for the same category keys; the loop bound comes from this object's size.
         */
        public EntriesStats mergeFrom(EntriesStats s) {
            m_counts[4] = s.m_counts[4];
            m_lowCounts[4] = s.m_lowCounts[4];
            m_normCounts[4] = s.m_normCounts[4];
            m_hiCounts[4] = s.m_hiCounts[4];
            m_tooLowCounts[4] = s.m_tooLowCounts[4];
            m_tooHiCounts[4] = s.m_tooHiCounts[4];
            m_glucoseLowest[4] = s.m_glucoseLowest[4];
            m_glucoseHighest[4] = s.m_glucoseHighest[4];
            m_glucoseAvgs[4] = s.m_glucoseAvgs[4];
            // weights
            m_weightCounts[4] = s.m_weightCounts[4];
            m_weightLowest[4] = s.m_weightLowest[4];
            m_weightHighest[4] = s.m_weightHighest[4];
            m_weightAvgs[4] = s.m_weightAvgs[4];
            m_weightChange[4] = s.m_weightChange[4];
            m_weightStart[4] = s.m_weightStart[4];
            m_carbAvgs[4] = s.m_carbAvgs[4];
            m_carbCounts[4] = s.m_carbCounts[4];
            m_protAvgs[4] = s.m_protAvgs[4];
            m_protCounts[4] = s.m_protCounts[4];
            m_fatAvgs[4] = s.m_fatAvgs[4];
            m_fatCounts[4] = s.m_fatCounts[4];
            m_calAvgs[4] = s.m_calAvgs[4];
            m_calCounts[4] = s.m_calCounts[4];
            m_bolusAvgs[4] = s.m_bolusAvgs[4];
            m_bolusCounts[4] = s.m_bolusCounts[4];
            m_bolusCorrAvgs[4] = s.m_bolusCorrAvgs[4];
            m_bolusCorrCounts[4] = s.m_bolusCorrCounts[4];
            m_basalAvgs[4] = s.m_basalAvgs[4];
            m_basalCounts[4] = s.m_basalCounts[4];
            m_LBGI[4] = s.m_LBGI[4];
            m_HBGI[4] = s.m_HBGI[4];
            m_deviation[4] = s.m_deviation[4];
            m_deviationCounts[4] = s.m_deviationCounts[4];
            // stuff per category
            for (int i = 0; i < m_categoryCounts.size(); i++) {
                m_categoryCounts.get(i)[4] = s.m_categoryCounts.get(i)[4];
                m_categoryCounts.get(i)[9] = s.m_categoryCounts.get(i)[9];
                m_categoryCounts.get(i)[14] = s.m_categoryCounts.get(i)[14];
                m_categoryLowCounts.get(i)[4] = s.m_categoryLowCounts.get(i)[4];
                m_categoryNormCounts.get(i)[4] = s.m_categoryNormCounts.get(i)[4];
                m_categoryHighCounts.get(i)[4] = s.m_categoryHighCounts.get(i)[4];
                m_categoryTooLowCounts.get(i)[4] = s.m_categoryTooLowCounts.get(i)[4];
                m_categoryTooHighCounts.get(i)[4] = s.m_categoryTooHighCounts.get(i)[4];
                m_categoryAvgs.get(i)[4] = s.m_categoryAvgs.get(i)[4];
                m_categoryAvgs.get(i)[9] = s.m_categoryAvgs.get(i)[9];
                m_categoryAvgs.get(i)[14] = s.m_categoryAvgs.get(i)[14];
                m_categoryLowest.get(i)[4] = s.m_categoryLowest.get(i)[4];
                m_categoryLowest.get(i)[9] = s.m_categoryLowest.get(i)[9];
                m_categoryLowest.get(i)[14] = s.m_categoryLowest.get(i)[14];
                m_categoryHighest.get(i)[4] = s.m_categoryHighest.get(i)[4];
                m_categoryHighest.get(i)[9] = s.m_categoryHighest.get(i)[9];
                m_categoryHighest.get(i)[14] = s.m_categoryHighest.get(i)[14];
                m_carbCoverageByHour[4] = s.m_carbCoverageByHour[4];
                m_sensitivityByHour[4] = s.m_sensitivityByHour[4];
            }
            return this;
        }

        /**
         * Creates the hour's list on first use, so absent hours have no key at all.
         */
        void addToHourMap(Map<Integer, List<Float>> dayMap, int hour, float carbCoverage) {
            List<Float> day = dayMap.get(hour);
            if (day == null) {
                day = new ArrayList<>();
                dayMap.put(hour, day);
            }
            day.add(carbCoverage);
        }

        /**
         * Mirrors addSensitivity: one increment of the overall sum and count, plus the sample in
         * every bucket's map from timeType through 4.
         */
        public void addCoverage(int timeType, int hour, float carbCoverage) {
            m_coverageCounts++;
            m_coverageSum += carbCoverage;
            for (int slot = timeType; slot < 5; slot++) {
                Map<Integer, List<Float>> dayMap = (Map<Integer, List<Float>>) m_carbCoverageByHour[slot];
                addToHourMap(dayMap, hour, carbCoverage);
            }
        }
    }

    /**
     * Either a relative span of dayCount days back from now (start and end 0, isUnbounded) or an
     * absolute range snapped to day boundaries. Negative inputs become 0.
     */
    public static class DateSpan {
        long startMillis = 0;
        long endMillis = 0;
        int dayCount = 0;


        public DateSpan(int dayCount) {
            this.dayCount = dayCount;
        }

        public DateSpan(long startTime, long endTime) {
            if (startTime < 0) startTime = 0;
            if (endTime < 0) endTime = 0;
            this.startMillis = startTime;
            this.endMillis = endTime;
            // Each bound is snapped only when it is positive; a 0 bound stays 0 and means open.
            if (this.startMillis > 0) {
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(startTime);
                AppUtils.setStartOfDay(c1);
                this.startMillis = c1.getTimeInMillis();
            }
            if (this.endMillis > 0) {
                Calendar c1 = Calendar.getInstance();
                c1.setTimeInMillis(endTime);
                AppUtils.setEndOfDay(c1);
                this.endMillis = c1.getTimeInMillis();
            }
            // An absolute span without an end counts days up to today's end; an unbounded span
            // compares with 0, so dayCount stays 0.
            long endTimeMinus = (!isUnbounded() && endTime == 0) ? AppUtils.endOfDayMillis() : this.endMillis;
            dayCount = 0;
            Calendar c1 = Calendar.getInstance();
            c1.setTimeInMillis(this.startMillis);
            // Counts calendar-day steps from start until reaching the end. Example: Monday 00:00
            // to the end of Wednesday gives 3.
            while (c1.getTimeInMillis() < (endTimeMinus)) {
                c1.add(Calendar.DAY_OF_MONTH, 1);
                dayCount++;
            }
        }

        /**
         * Relative spans are recomputed on every call, so the start moves with the clock.
         */
        public long getStart() {
            if (startMillis > 0) return startMillis;
            Calendar c1 = Calendar.getInstance();
            c1.setTimeInMillis(System.currentTimeMillis());
            c1.add(Calendar.DAY_OF_MONTH, -dayCount);
            return c1.getTimeInMillis();
        }

        public long getEnd() {
            return (endMillis > 0) ? endMillis : System.currentTimeMillis();
        }

        public int getDayCount() {
            return dayCount;
        }

        /**
         * True when both bounds are 0, which is the state the dayCount constructor leaves.
         */
        public boolean isUnbounded() {
            return (startMillis == 0 && endMillis == 0);
        }

        /**
         * A relative span is returned as a fresh copy. Otherwise an open start becomes the first
         * database entry's date, or 0 when the database is empty, and the end is clamped to
         * today's end. Ranges longer than 63,072,000,000 ms (730 days) are cut to that length
         * ending at the end time.
         */
        public DateSpan resolveRange(Context context) {
            if (isUnbounded()) return new DateSpan(dayCount);
            long endTime = AppUtils.endOfDayMillis();
            long startTime;
            if (hasStart()) {
                // start at the first entry
                LogEntry firstEntry = EntriesDatabase.getInstance(context).getFirstEntry();
                startTime = (firstEntry != null) ? firstEntry.date : 0;
            } else {
                startTime = getStart();
            }
            // A stored end is kept only if it is not after today's end; getEnd returns now when
            // endMillis is 0.
            if (getEnd() > 0 && getEnd() <= endTime) {
                endTime = getEnd();
            }
            // dont show more than 2 years...
            long rangeStart = Math.abs(endTime - startTime) > 63072000000L ? endTime - 63072000000L : startTime;
            return new DateSpan(rangeStart, endTime);
        }

        /**
         * True only when the span is bounded but has no start, which tells resolveRange to begin
         * at the first entry.
         */
        public boolean hasStart() {
            return (!isUnbounded()) && startMillis == 0;
        }
    }

    /**
     * Working state for one trackCoverage or trackSensitivity episode; the trackers fill the
     * fields by position, and the field names do not describe what each one holds.
     */
    public class BolusState {
        public long timestamp = 0;
        public float insulinUnits = 0;
        public float glucose = 0;
        public float carbs = 0;
        public float activeTime = 0;
        public float durationStart = 0;
        public float lastGlucose = 0;
        public float lastCarbs = 0;
        public boolean finished = false;

        public BolusState(long timestamp, float insulinUnits, float glucose, float carbs, float activeTime, float durationStart, float lastGlucose, float lastCarbs) {
            this.timestamp = timestamp;
            this.insulinUnits = insulinUnits;
            this.glucose = glucose;
            this.carbs = carbs;
            this.activeTime = activeTime;
            this.durationStart = durationStart;
            this.lastGlucose = lastGlucose;
            this.lastCarbs = lastCarbs;
        }
    }

    /**
     * Package-private; obtain is the intended entry. If the cached file is missing or unreadable,
     * stats stays an empty EntriesStats with m_calculated false.
     */
    Calculator(Context context) {

        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.resources = context.getResources();
        // Get latest known stats
        String fileStatistics = Environment.getDataDirectory() + "/data/" + this.context.getPackageName() + "/" + "statistics.dat";
        stats.loadFromFile(fileStatistics);
    }

    /**
     * Computes 1.794 × (ln(g)^1.026 - 1.861). Values between 0 and 1 give NaN because a negative
     * base is raised to a non-integer power, and 0 gives infinity.
     */
    public double glucoseToZ(float g) {
        double exp = 1.026;
        double factor = 1.794;
        double gCon = 1.861;
        double diff = Math.pow(Math.log(g), exp) - gCon;
        return diff * factor;
    }

    /**
     * Only one side is non-zero: 10z² goes in first when z < 0 and in second when z > 0. Example:
     * z = -1 gives (10, 0).
     */
    public Pair<Double, Double> computeBgiPair(float g) {
        double z = glucoseToZ(g);
        double res2 = tenTimesSquare(z);
        return new Pair<>((z < 0 ? res2 : 0),
                (z > 0 ? res2 : 0));
    }

    /**
     * Returns null until obtain has run once.
     */
    public static Calculator getInstance() {
        return instance;
    }

    /**
     * Creates the instance on first call and keeps that first context for its whole life; later
     * contexts are ignored.
     */
    public static Calculator obtain(Context context) {
        if (instance == null) {
            instance = new Calculator(context);
        }
        return instance;
    }

    /**
     * Buckets 0 to 3 always pass; bucket 4 passes when unrestricted or when the date is at or
     * after AppUtils.getHistoryStartMillis().
     */
    private boolean isWithinWindow(boolean onlyLast9Weeks, Calendar cal, int slot) {
        return !onlyLast9Weeks || slot < 4 || cal.getTimeInMillis() >= AppUtils.getHistoryStartMillis();
    }

    /**
     * (glucose - target) / 0.17 above target, with any result under 10 returned as 0. Example:
     * target 5, glucose 7 gives 11.76; glucose 6 gives 5.88, so 0.
     */
    public float computeInsulinDose(float glucose) {
        float deviation = glucose - PreferenceHelper.getTargetGlucose();
        float dose = deviation > 0 ? deviation / 0.17f : 0;
        if (dose < 10) {
            return (float) 0.0f;
        } else {
            return dose;
        }
    }

    /**
     * Returns {carb-covering insulin, other insulin} still active at time, and stores their sum in
     * stats.m_activeInsulin. The hours value is multiplied by 60,000 ms and passed as the activity
     * duration in minutes to insulinActivityAt. Entries from a further 8 hours back are also
     * queried. The cursor is closed in finally even if reading fails.
     */
    public float[] calculateActiveInsulin(Context context, long time, long hours, boolean fast) {
        long start = time - hours * 60 * 1000 - 8 * 60 * 60 * 1000; // 8 hours more
        long end = time;
        Cursor c1 = EntriesDatabase.getInstance(context).queryEntries(start, end);
        try {
            c1.moveToFirst();
            LogEntry entry = EntriesDatabase.readEntry(c1);
            // carbs, normal
            float[] returnArray = new float[]{0, 0};
            while (entry != null) {
                float normalInsulin = 0;
                float carbsInsulin = 0;
                if (entry.carbs > 0) { // carbs entered...
                    float maxDay = PreferenceHelper.getCarbRatioAt(System.currentTimeMillis());
                    float nig = this.getDailyTargetUnits();
                    maxDay = (maxDay == -1) ? nig : maxDay;
                    // Only the part the carbs need counts as carb insulin. Example: 60 g at ratio
                    // 10 needs 6 units, so a bolus of 8 splits into 6 and 2. A ratio of 0 or less
                    // puts the whole bolus on the carb side.
                    carbsInsulin = (maxDay > 0) ? Math.min(entry.bolusInsulin, entry.carbs / maxDay) : entry.bolusInsulin;
                    normalInsulin = entry.bolusInsulin - carbsInsulin;
                } else {
                    normalInsulin = entry.bolusInsulin;
                    carbsInsulin = 0;
                }
                // The difference is cast to int before dividing, and the elapsed time is truncated
                // to whole minutes.
                int timeElapsedMinutes = (int) (time - entry.date) / 60 / 1000;
                float activity = insulinActivityAt(timeElapsedMinutes, (int) hours, fast);
                float carbsAdd = carbsInsulin * activity;
                float normalAdd = normalInsulin * activity;
                // Extended boluses are added to the carb total only, through sumInsulinOverTime
                // ending at the query end.
                if (entry.extendedBolus != 0) {
                    carbsAdd += sumInsulinOverTime(entry.extendedBolus, end, entry.date, entry.extendedMinutes,
                            hours, fast);

                }
                returnArray[0] += carbsAdd;
                returnArray[1] += normalAdd;
                entry = EntriesDatabase.readEntry(c1);
            }
            if (stats != null) {
                stats.m_activeInsulin = returnArray[0] + returnArray[1];
            }
            return returnArray;
        } finally {
            EntriesDatabase.closeCursor(c1);
        }
    }

    public float[] calculateActiveInsulinNow(Context context, long hours, boolean fast) {
        return calculateActiveInsulin(context, System.currentTimeMillis(), hours, fast);
    }

    /**
     * In fast mode, a curve stored for this duration is used. Arrays longer than two elements are
     * sampled curves; shorter ones hold the keys of two curves to blend. Otherwise activity falls
     * linearly from 1 to 0 over duration minutes. Example: 60 of 240 minutes gives 0.75.
     */
    public float insulinActivityAt(int minutes, int duration, boolean fast) {
        if (fast) {
            float[] activityArray = InsulinActivity.curves.get(duration);
            // use the stored insulin activity curve if there is one
            if (activityArray != null) {
                if (activityArray.length > 2) {
                    return interpolateCurve(minutes, duration, activityArray);
                } else { // combination of two stored curves
                    float[] first = InsulinActivity.curves.get((int) activityArray[0]);
                    float[] second = InsulinActivity.curves.get((int) activityArray[1]);
                    float firstValue = interpolateCurve(minutes, duration, first);
                    float secondValue = interpolateCurve(minutes, duration, second);
                    if (firstValue == 0
                            && secondValue == 0) { // both are at 0, return 0
                        return 0;
                    } else {
                        // While the first curve is still active the two are averaged; once it
                        // reaches 0, the average of both curves' samples at the first curve's last
                        // index fades out over 30 minutes.
                        if (firstValue > 0) {
                            return (firstValue + secondValue) / 2.0f;
                        } else {
                            // get the length of the first curve...
                            int length = (first.length - 1) * 15;
                            // Minutes past the first curve's end, whose length is (points - 1) ×
                            // 15. Example: 13 points give 180 minutes, so at 195 minutes half the
                            // averaged value remains. The second curve must have at least as many
                            // points as the first.
                            float lastX = (minutes - length);
                            float weakDuration = 30 * 1f; // period of time it decreases from 1 to 0
                            return 1f * ((first[first.length - 1] + second[first.length - 1]) / 2.0f * (1 - lastX / weakDuration));
                        }
                    }
                }
            }
        }
        // no stored insulin activity, linear decrease
        return (minutes < duration) ? (1 - (minutes / (float) duration)) : 0;
    }

    /**
     * Linear interpolation between samples spaced 15 minutes apart. Minutes outside 0 to duration,
     * or past the last sample, give 0. Example: samples 0.8 and 0.6 at 15 and 30 minutes give 0.6
     * + 0.2 × (1 - 5/15) ≈ 0.733 at 20 minutes.
     */
    public float interpolateCurve(int minutes, int duration, float[] activityArray) {
        if (minutes < 0 || minutes > duration) return 0;
        // assume 15 minutes resolution
        int startIndex = minutes / 15;
        if (startIndex == (activityArray.length - 1)) {
            return activityArray[startIndex];
        } else if (startIndex > (activityArray.length - 1)) return 0;
        float value0 = activityArray[startIndex];
        float value1 = activityArray[startIndex + 1];
        return value1 + (value0 - value1) * (1 - (minutes % 15) / 15f);
    }

    /**
     * Reads the weight preference as a string through AppUtils.parseLocalizedFloat; the default
     * "0" gives 0, and "lbs" converts to kilograms.
     */
    float getWeight() {
        String weightUnit = PreferenceHelper.getWeightUnit();
        String weightStr = prefs.getString("pref_weight", "0");
        float weight = AppUtils.parseLocalizedFloat(weightStr);
        weight = weightUnit.equalsIgnoreCase("lbs") ? lbsToKg(weight) : weight;
        return weight;
    }

    /**
     * 0.40 times getBodyWeightKg, not times getWeight.
     */
    public float getTotalBodyWater() {
        return getBodyWeightKg() * 0.40f;
    }

    /**
     * 500 (or 450 for diabetes types 4, 5 and 17) divided by getBodyWeightKg and rounded to a
     * whole number; -1 when that weight is not positive. Example: 50 gives 10.
     */
    public float getDailyTargetUnits() {
        int category = PreferenceHelper.getDiabetesType();
        float dailyTarget = 500.0f; // default value
        if (category == 5 || category == 4 || category == 17) {
            dailyTarget = 450.0f;
        }
        float body = getBodyWeightKg();
        float NIP = body > 0 ? dailyTarget / body : -1;
        return Math.round(NIP);
    }

    /**
     * Reads the same preference as getWeight but scales it: divided by 4 for "lbs", otherwise
     * times 0.55. Example: 80 gives 44.
     */
    public float getBodyWeightKg() {
        String bodyUnit = PreferenceHelper.getWeightUnit();
        String bodyWeightStr = prefs.getString("pref_weight", "0");
        float body = AppUtils.parseLocalizedFloat(bodyWeightStr);
        body = bodyUnit.equalsIgnoreCase("lbs") ? body / 4 : body * 0.55f;
        return body;
    }

    /**
     * Returns -1 when age is 0. The first formula applies only when the stored sex string is
     * exactly "Male", and every other value uses the second. Example: 70 kg, 175 cm, age 30, male
     * gives 66 + 959 + 875 - 204 = 1696.
     */
    public float getBmr() {
        float weight = getWeight();
        float heightCm = PreferenceHelper.getHeightCm();
        int age = PreferenceHelper.getAgeYears();
        if (age == 0) return -1.0f;
        String sex = prefs.getString("pref_sex", "Male");
        float a = sex.equals("Male") ? 66.0f + 13.7f * weight + heightCm * 5.0f : 655.0f + 9.6f * weight + heightCm * 1.8f;
        float b = sex.equals("Male") ? 6.8f : 4.7f;
        return a - age * b;
    }

    /**
     * Multiplies by the activity factor, so the -1 from getBmr for a missing age becomes a
     * negative energy value.
     */
    public float getDailyEnergy() {
        return getBmr() * PreferenceHelper.getActivityFactor();
    }

    /**
     * Weight in kilograms over height in metres squared. Example: 70 kg and 175 cm give about
     * 22.86; a height of 0 gives -1.
     */
    public float getBmi() {
        float weight = getWeight();
        float heightCm = PreferenceHelper.getHeightCm();
        float heightMeters = heightCm / 100.0f;
        float bmi = heightMeters > 0 ? weight / (heightMeters * heightMeters) : -1.0f;
        return bmi;
    }

    public void reloadStatsAsync() {
        // Runs the full rebuild on a new thread, with no callback; readers see the new object once
        // the volatile stats field is assigned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                reloadStats();
            }
        }).start();
    }

    public void reloadStats() {
        // loadStats already assigns stats, so this assignment stores the same object again.
        stats = loadStats(EntriesDatabase.getInstance(context).queryAllEntries());
    }

    public EntriesStats getStats() {
        return stats;
    }

    /**
     * Replaces stats with a full build, using the same statistics.dat path the constructor reads,
     * and saves it; a failed save is only logged.
     */
    public EntriesStats loadStats(Cursor c1) {
        stats = buildStats(c1, null);
        // Save stats to file
        String fileStatistics = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/" + "statistics.dat";
        stats.saveToFile(fileStatistics);
        return stats;
    }

    /**
     * A non-null selection makes buildStats put every entry into bucket 4. mergeFrom then copies
     * that bucket into the current stats object, so the narrower buckets keep their all-history
     * values and the same object is returned.
     */
    public EntriesStats loadStatsFor(Cursor c1, DateSpan selection) {
        EntriesStats temp = buildStats(c1, selection);
        return stats.mergeFrom(temp);
    }

    /**
     * Reads the cursor once and accumulates, for every entry: the latest values, per-bucket and
     * per-category sums, counts and extremes, and per-day totals flushed on each day change. It
     * then runs sensitivity and coverage over the collected entries, turns sums into averages, and
     * derives the HbA1c estimate and readings per day. With a null limit it uses today's end and
     * stops at the first entry older than 90 days; with a limit every entry goes into bucket 4.
     */
    public EntriesStats buildStats(Cursor c1, DateSpan limit) {

        EntriesStats s = new EntriesStats();
        s.m_invalidated = true;
        s.m_totalCount = 0;
        Arrays.fill(s.m_counts, 0);
        Arrays.fill(s.m_lowCounts, 0);
        Arrays.fill(s.m_normCounts, 0);
        Arrays.fill(s.m_hiCounts, 0);
        Arrays.fill(s.m_glucoseAvgs, 0f);
        Arrays.fill(s.m_carbAvgs, 0f);
        Arrays.fill(s.m_carbCounts, 0);
        Arrays.fill(s.m_protAvgs, 0f);
        Arrays.fill(s.m_protCounts, 0);
        Arrays.fill(s.m_fatAvgs, 0f);
        Arrays.fill(s.m_fatCounts, 0);
        Arrays.fill(s.m_calAvgs, 0f);
        Arrays.fill(s.m_calCounts, 0);
        Arrays.fill(s.m_bolusAvgs, 0f);
        Arrays.fill(s.m_bolusCounts, 0);
        Arrays.fill(s.m_bolusCorrAvgs, 0f);
        Arrays.fill(s.m_bolusCorrCounts, 0);
        Arrays.fill(s.m_basalAvgs, 0f);
        Arrays.fill(s.m_basalCounts, 0);
        s.m_estimatedHbA1c = 0;
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);

        // -1 makes ageBucketOf return 4 for every entry, so a limited build never stops early and
        // fills only the all-time bucket.
        long endTime = (limit == null) ? endCalendar.getTimeInMillis() : -1;
        Calendar lastWeek = Calendar.getInstance();
        // This is one day before endTime; when endTime is -1 the cutoff lies before the epoch, so
        // every positive date passes.
        lastWeek.setTimeInMillis(endTime);
        lastWeek.add(Calendar.DAY_OF_MONTH, -1);

        c1.moveToFirst();
        LogEntry se = EntriesDatabase.readEntry(c1);
        if (se != null) {
            // The first entry's date starts the day tracking; it is moved to midnight only after
            // the first day change.
            s.m_currentTime.setTimeInMillis(se.date);
        }
        String[] cats = EntryCategories.getNames();
        Arrays.fill(s.m_glucoseLowest, 0);
        for (int i = 0; i < cats.length; i++) {
            s.m_categoryCounts.put(i, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0});
            s.m_categoryLowCounts.put(i, new int[]{0, 0, 0, 0, 0});
            s.m_categoryNormCounts.put(i, new int[]{0, 0, 0, 0, 0});
            s.m_categoryHighCounts.put(i, new int[]{0, 0, 0, 0, 0});
            s.m_categoryTooLowCounts.put(i, new int[]{0, 0, 0, 0, 0});
            s.m_categoryTooHighCounts.put(i, new int[]{0, 0, 0, 0, 0});
            s.m_categoryAvgs.put(i, new float[]{0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0});
            s.m_categoryLowest.put(i, new float[]{0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0});
            s.m_categoryHighest.put(i, new float[]{0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0});

        }
        List<LogEntry> insights = new ArrayList<>();
        // Restricts the all-time bucket to the history window in full builds only.
        boolean last9weeks = limit == null;
        long lastDate = 0;
        // Date of the previously processed basal entry; a basal rate runs until this time.
        long lastBasalDate = 0; // 0 --> not set
        int historyCounter = 0;
        while (se != null) {
            // Save multiple stats
            if (se.glucose > 0 && s.m_lastDateGlucose == 0) {
                s.m_lastDateGlucose = se.date;
                s.m_lastGlucose = se.glucose;
                s.m_lastGlucoseCategory = se.category;
            }
            if (se.carbs > 0 && se.date > lastWeek.getTimeInMillis()) {
                if (s.m_lastDateCarbs == 0) {
                    s.m_lastDateCarbs = se.date;
                }
                s.m_lastCarbs += se.carbs;
            }
            if ((se.calories > 0 || se.carbs > 0 || se.proteins > 0 || se.fats > 0)
                    && se.date > lastWeek.getTimeInMillis()) {
                if (s.m_lastDateCalories == 0) {
                    s.m_lastDateCalories = se.date;
                }
                if (se.calories > 0) {
                    s.m_lastCalories += se.calories;
                } else {
                    // Without a calorie value, energy is estimated at 4 per gram of carbs and
                    // protein and 9 per gram of fat.
                    s.m_lastCalories +=
                            (se.carbs * 4) + (se.proteins * 4) + (se.fats * 9);
                }
            }
            if (se.getBolusTotal() > 0 && s.m_lastDateBolus == 0) {
                s.m_lastDateBolus = se.date;
                s.m_lastBolus = se.getBolusTotal();
                s.m_lastBolusIndex = se.bolusInsulinIndex;
            }
            if (se.basal > 0 && s.m_lastDateBasal == 0) {
                s.m_lastDateBasal = se.date;
                s.m_lastBasal = se.basal;
                s.m_lastBasalIndex = se.basalInsulinIndex;
            }
            if (se.medications != null && s.m_lastDateMedication == 0) {
                s.m_lastDateMedication = se.date;
                s.m_lastMedication = se.getMedicationsText("<br/>", null);
            }
            // Added before the 90-day check below, so the first entry older than that is still in
            // insights and in m_totalCount even though it is not accumulated.
            insights.add(se);
            // convert directly to mgdl
            float g = se.glucose;
            if (PreferenceHelper.isGlucoseUnitMgDl()) {
                // Range thresholds are compared in the preferred unit, so g is converted and
                // rounded, while the stored statistics keep the raw reading.
                g = mmolToMgdlRounded(se.glucose);
            }
            if (se.glucose > 0) {
                lastDate = se.date;
                s.m_totalCount++;
            }
            int cat = se.category;
            // Categories outside 0 to 20 are counted as 8; category arrays must exist for every
            // index up to 20.
            if (cat < 0 || cat > 20) cat = 8;
            int[] avgCounts = s.m_categoryCounts.get(cat);
            int[] catLow = s.m_categoryLowCounts.get(cat);
            int[] catNorm = s.m_categoryNormCounts.get(cat);
            int[] catHigh = s.m_categoryHighCounts.get(cat);
            int[] catTooLow = s.m_categoryTooLowCounts.get(cat);
            int[] catTooHigh = s.m_categoryTooHighCounts.get(cat);
            float[] catSum = s.m_categoryAvgs.get(cat);
            float[] catMin = s.m_categoryLowest.get(cat);
            float[] catMax = s.m_categoryHighest.get(cat);
            int timeType = ageBucketOf(se.date, endTime);
            // In a full build the first entry in bucket 4 ends the loop, so only the last 90 days
            // are accumulated.
            if (timeType == 4 && limit == null) {
                break;
            }
            Pair<Double, Double> res = computeBgiPair(se.glucose);
            accumulateEntry(s, g, se, timeType, last9weeks, avgCounts, catTooLow, catLow, catNorm, catHigh, catTooHigh, catSum, catMin, catMax, res.first, res.second);

            Calendar entryCalendar = Calendar.getInstance();
            entryCalendar.setTimeInMillis(se.date);
            // The previous day is flushed into its own bucket before m_currentTime moves on, so an
            // entry is never added to the day before it.
            if (!AppUtils.isSameDay(s.m_currentTime, entryCalendar)) {
                // new day
                flushDayCarbs(s, ageBucketOf(s.m_currentTime.getTimeInMillis(), endTime), last9weeks);
                flushDayDeviation(s, ageBucketOf(s.m_currentTime.getTimeInMillis(), endTime), last9weeks);
                s.m_currentTime.setTimeInMillis(se.date);
                // set to midnight
                AppUtils.setStartOfDay(s.m_currentTime);
            }
            // Added after the flush so the reading belongs to its own day.
            if (se.glucose > 0) {
                s.m_currentDayGlucoseSum += se.glucose;
                s.m_currentDayGlucoseValues.add(se.glucose);
                s.m_currentDayGlucoseCount++;
            }
            if (se.carbs > 0) {
                s.m_currentDayCarbInsulinSum[0] += se.carbs;
            }

            if (se.proteins > 0) {
                s.m_currentDayCarbInsulinSum[3] += se.proteins;
            }
            if (se.fats > 0) {
                s.m_currentDayCarbInsulinSum[4] += se.fats;
            }

            if (se.calories > 0) {
                s.m_currentDayCarbInsulinSum[5] += se.calories;
            } else {
                // Entries without food add an estimate of 0, so the total only grows with entered
                // values.
                float tmp = (se.carbs * 4) + (se.proteins * 4) + (se.fats * 9);
                s.m_currentDayCarbInsulinSum[5] += tmp;
            }
            if (se.hasBolus()) {
                s.m_currentDayCarbInsulinSum[1] += se.getBolusTotal();
                // Track corr only
                if (se.glucose > 0) {
                    // Correction part = (reading - target) / the entry's correction factor, with
                    // target 5.6 when the preference is -1, clamped to between 0 and the bolus.
                    // Example: reading 10, target 6, factor 2 gives 2, capped to a 1.5 bolus.
                    float g_eff = PreferenceHelper.getTargetGlucose();
                    g_eff = g_eff == -1 ? 5.6f : g_eff;
                    float correctionOnly = (se.glucose - g_eff) / se.correctionFactor;
                    s.m_currentDayCarbInsulinSum[6] += Math.min(Math.max(0, correctionOnly), se.bolusInsulin);
                }
            }
            if (se.basal > 0) {
                if (se.isBasalRate()) {
                    // A first basal rate runs to midnight after its own day, or to now when it
                    // belongs to today in a full build.
                    if (lastBasalDate == 0) {
                        if (!last9weeks || !AppUtils.isSameDay(s.m_currentTime, Calendar.getInstance(s.m_currentTime.getTimeZone()))) {
                            Calendar end2 = se.getCalendar();
                            AppUtils.setStartOfDay(end2);
                            end2.add(Calendar.DATE, 1);
                            lastBasalDate = end2.getTimeInMillis();
                        } else {
                            lastBasalDate = Calendar.getInstance().getTimeInMillis();
                        }
                    }
                    // Total = rate × hours until the next basal entry. Example: 0.8 from 18:00 to
                    // midnight gives 6 h × 0.8 = 4.8.
                    float hrs = (lastBasalDate - se.getCalendar().getTimeInMillis()) / (60f * 60f * 1000f);
                    float basal = se.basal * hrs;
                    s.m_currentDayCarbInsulinSum[2] += basal;
                } else {
                    s.m_currentDayCarbInsulinSum[2] += se.basal;
                }
                // The next rate entry runs until this entry's time.
                lastBasalDate = se.date;
            }
            se = EntriesDatabase.readEntry(c1);
            historyCounter++;
            // Sleeps for 100 ms after every 500 entries; an interrupt is printed and the loop goes
            // on.
            if (historyCounter % 500 == 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Finalize
        int timeType = ageBucketOf(s.m_currentTime.getTimeInMillis(), endTime);
        flushDayCarbs(s, timeType, last9weeks);
        flushDayDeviation(s, timeType, last9weeks);
        EntriesDatabase.closeCursor(c1);
        // Runs after the cursor is closed and only uses the in-memory insights list; endTime is
        // passed so samples land in the same buckets as the rest.
        finalizeActiveInsulin(s, insights, endTime);
        // Convert sums to averages
        for (int i = 0; i < 5; i++) {
            // Every average falls back to 0 when its count is 0; weight change is the end weight
            // minus each bucket's start weight.
            s.m_glucoseAvgs[i] = s.m_counts[i] > 0 ? s.m_glucoseAvgs[i] / s.m_counts[i] : 0;
            s.m_carbAvgs[i] = s.m_carbCounts[i] > 0 ? s.m_carbAvgs[i] / s.m_carbCounts[i] : 0;
            s.m_protAvgs[i] = s.m_protCounts[i] > 0 ? s.m_protAvgs[i] / s.m_protCounts[i] : 0;
            s.m_fatAvgs[i] = s.m_fatCounts[i] > 0 ? s.m_fatAvgs[i] / s.m_fatCounts[i] : 0;
            s.m_calAvgs[i] = s.m_calCounts[i] > 0 ? s.m_calAvgs[i] / s.m_calCounts[i] : 0;
            s.m_bolusAvgs[i] = s.m_bolusCounts[i] > 0 ? s.m_bolusAvgs[i] / s.m_bolusCounts[i] : 0;
            s.m_bolusCorrAvgs[i] = s.m_bolusCorrCounts[i] > 0 ? s.m_bolusCorrAvgs[i] / s.m_bolusCorrCounts[i] : 0;
            s.m_basalAvgs[i] = s.m_basalCounts[i] > 0 ? s.m_basalAvgs[i] / s.m_basalCounts[i] : 0;
            s.m_LBGI[i] = s.m_counts[i] > 0 ? s.m_LBGI[i] / s.m_counts[i] : 0;
            s.m_HBGI[i] = s.m_counts[i] > 0 ? s.m_HBGI[i] / s.m_counts[i] : 0;
            s.m_deviation[i] = s.m_deviationCounts[i] > 0 ? s.m_deviation[i] / s.m_deviationCounts[i] : 0;
            s.m_weightAvgs[i] = s.m_weightCounts[i] > 0 ? s.m_weightAvgs[i] / s.m_weightCounts[i] : 0;
            s.m_weightChange[i] = s.m_weightEnd - s.m_weightStart[i];

        }
        // Divides each of the 15 category sums by its own count, turning m_categoryAvgs from
        // totals into averages.
        for (int i = 0; i < cats.length; i++) {
            float[] catSum = s.m_categoryAvgs.get(i);
            for (int j = 0; j < catSum.length; j++) {
                float sum = catSum[j];
                int catCount = s.m_categoryCounts.get(i)[j];
                s.m_categoryAvgs.get(i)[j] = catCount > 0 ? sum / catCount : 0;
            }
        }
        // Estimate HbA1c when there are enough readings
        if (s.m_totalCount > 9) {
            // Uses the 90-day average converted to rounded mg/dL, and only with at least 10
            // readings. Example: an average of 7 mmol gives 126, so (126 + 69.01785) / 31.78571 ≈
            // 6.14.
            s.m_estimatedHbA1c = ((mmolToMgdlRounded(s.m_glucoseAvgs[3]) + 69.01785f) / 31.78571f);
        } else {
            s.m_estimatedHbA1c = 0;
        }
        if (lastDate != 0) {
            // Long division keeps whole days only. Example: 500 readings with the last one 50.5
            // days before the end give 500 / 50 = 10 per day. A non-positive day count, including
            // the negative one from a limited build, stores the plain total.
            float diff = (endTime - lastDate) / 86400000L;
            s.m_avgReadingsPerDay = (diff > 0) ? (s.m_totalCount / diff) : s.m_totalCount;
        }
        s.m_calculated = true;
        s.m_statsVersion = System.currentTimeMillis();
        return s;
    }

    /**
     * Sensitivity must run first, because its average becomes the fixed correction factor used for
     * the coverage samples.
     */
    void finalizeActiveInsulin(EntriesStats s, List<LogEntry> insights, long limit) {
        float currentSensitivity = computeAverageSensitivity(s, insights, limit);
        computeAverageCoverage(s, insights, currentSensitivity, limit);
    }

    /**
     * Mirrors computeAverageSensitivity for meals: walks insights from the last element to the
     * first, restarts finished episodes, updates mealTimestamp after each bolus entry, and trims
     * coverage outliers. It returns the untrimmed mean of all recorded samples, or 0 when there
     * are none.
     */
    float computeAverageCoverage(EntriesStats s, List<LogEntry> insights, float sensitivity, long limit) {
        long mealTimestamp = 0;
        BolusState mealBolus = null;
        for (int i = insights.size() - 1; i >= 0; i--) {
            LogEntry se = insights.get(i);
            // A sensitivity of 0 (no samples) makes trackCoverage fall back to
            // getCorrectionFactor(false).
            mealBolus = trackCoverage(s, mealBolus, se, mealTimestamp, sensitivity, limit);
            if (mealBolus != null && mealBolus.finished) {
                mealBolus = trackCoverage(s, null, se, mealTimestamp, sensitivity, limit);
            }
            if (se.hasBolus()) {
                mealTimestamp = se.date;
            }
        }
        s.trimOutliers(false);
        return s.m_coverageCounts > 0 ?
                (s.m_coverageSum / s.m_coverageCounts) : 0;
    }

    /**
     * 1800 (or 1500 for diabetes types 4, 5 and 17) divided by getBodyWeightKg, in mg/dL units.
     * The result is returned in mg/dL only when useNIG is set and mg/dL is preferred; otherwise it
     * is converted to mmol. Example: 44 gives 40.9 mg/dL, or 2.27 mmol. A weight of 0 gives -1.
     */
    public float getCorrectionFactor(boolean useNIG) {
        float currentEffectiveG = getBodyWeightKg();
        if (currentEffectiveG == 0) {
            return -1;
        } else {
            int category = PreferenceHelper.getDiabetesType();
            float dailyTarget = 1800.0f; // default value
            if (category == 5) {
                dailyTarget = 1500.0f;
            } else if (category == 4) {
                dailyTarget = 1500.0f;
            } else if (category == 17) {
                dailyTarget = 1500.0f;
            }
            float NIG = dailyTarget / currentEffectiveG;
            float NIG2 = useNIG ? (PreferenceHelper.isGlucoseUnitMgDl() ? NIG : mgdlToMmol(NIG)) : mgdlToMmol(NIG);
            return NIG2;
        }
    }

    /**
     * Comparisons are strict, so a timestamp exactly 7 days before endTime falls in bucket 1, not
     * 0. The 7- and 14-day spans fit in int arithmetic, while the longer spans use long constants.
     */
    int ageBucketOf(long timestamp, long endTime) {
        if (endTime == -1) {
            return 4;
        }
        long oneWeekAgo = endTime - (1000 * 60 * 60 * 24 * 7); // 7 days
        long twoWeeksAgo = endTime - (1000 * 60 * 60 * 24 * 14); // 14 days
        long oneMonthAgo = endTime - (1000L * 60 * 60 * 24 * 30); // 30 days
        long threeMonthsAgo = endTime - (1000L * 60 * 60 * 24 * 90L); // 90 days
        if (timestamp > oneWeekAgo) {
            return 0;
        } else if (timestamp > twoWeeksAgo) {
            return 1;
        } else if (timestamp > oneMonthAgo) {
            return 2;
        } else if (timestamp > threeMonthsAgo) {
            return 3;
        } else {
            return 4;
        }
    }
}
