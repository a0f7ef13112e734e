/*
 * Answers requests from a paired watch app, choosing the work by message path and replying on the
 * same path to the node that asked. The info, CGM and stats paths return settings, a CGM snapshot
 * or today's figures; /message_calc runs the bolus calculator and returns HTML fragments joined by
 * "|"; /message_save stores a log entry, then starts sync, reloads stats, refreshes widgets, may
 * schedule a reminder, shows a toast and sends an empty reply. PreferenceHelper is initialized in
 * onCreate and again at the top of onMessageReceived, before any branch reads preferences.
 * buildCgmJson and buildStatsText take an explicit Context, so they can run outside this service.
 */
package com.garrotix.receivers;

import app.bridge.MessageSender;
import app.bridge.NodeNotifyTask;
import app.bridge.SendMessageTask;

import app.ui2.UiHelper;
import app.ui2.AppUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.garrotix.R;
import com.garrotix.comm.dto.cgm.CGMData;
import com.garrotix.comm.dto.cgm.CGMRecord;
import com.garrotix.comm.dto.cgm.CGMSensor;
import com.garrotix.comm.dto.cgm.CGMWearData;
import com.garrotix.widget.SmallWidgetProvider;
import com.garrotix.widget.WidgetIntentReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import app.database.CategoryCache;
import app.database.EntryStore;
import app.database.LogEntry;

import app.insulin.BasalRateUtils;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.insulin.TimeSegments;
import app.insulin.UsageStats;

import app.sync.ReportUtils;

import app.diary.list.Reminder;

import app.format.NumberFormatter;

import app.util.StringUtils;

/**
 * The lint suppression covers the SimpleDateFormat objects built from the user's time pattern
 * without a Locale, in the save branch and in buildStatsText.
 */
@SuppressLint("SimpleDateFormat")
public class WearableReceiver extends WearableListenerService {

    public static final int DEFAULT_INDEX = 0;

    @Override
    public final void onCreate() {
        super.onCreate();

        // Static preference access further down needs this initialization with the application
        // context.
        PreferenceHelper.initialize(getApplicationContext(), true);
    }

    /**
     * Blocks the calling thread until the Message API task finishes, so it must run off the main
     * thread, because Tasks.await rejects the main thread. The payload is encoded with the
     * platform default charset. ExecutionException and InterruptedException are caught and not
     * rethrown, so the caller sees the same return whether or not delivery worked.
     */
    public static void sendMessageAndWait(Context context, String id, String path, String message) {
        Task<Integer> sendMessageTask = Wearable.getMessageClient(context).sendMessage(id, path, message.getBytes());
        try {
            Tasks.await(sendMessageTask);
        } catch (ExecutionException exception) {
            exception.toString();
        } catch (InterruptedException exception) {
            exception.toString();
        }
    }

    @Override
    public final void onMessageReceived(MessageEvent messageEvent) {
        // Runs before any branch below reads PreferenceHelper values.
        PreferenceHelper.initialize(getApplicationContext(), true);

        Objects.toString(messageEvent);
        // Target of every reply; sendReply picks a different delivery route when this is null.
        String fromNodeId = messageEvent.getSourceNodeId();

        // Here you receive a message with a given path sent from the wear app
        if (messageEvent.getPath().equals("/message_info")) {
            Resources resources = getResources();

            String units = PreferenceHelper.getGlucoseUnit();
            String sugarUnit = resources.getString(R.string.gram_short);
            String carbohydratesUnit = PreferenceHelper.getCarbohydratesUnit();
            String carbohydratesUnitShort = PreferenceHelper.getCarbsUnitShort(false);
            String targetGlucose = AppUtils.formatFloat(PreferenceHelper.getTargetGlucose(), true, 1);
            String hypoTreatment = getString(R.string.glucose_hypo_treatment);
            String fav1 = getString(R.string.misc_fav1);
            String fav2 = getString(R.string.misc_fav2);
            StringBuilder sbCategoryNames = new StringBuilder();
            // Joins the cached names with "@" and no leading separator, e.g. ["A","B","C"] gives
            // "A@B@C"; an empty cache gives "".
            for (String name : CategoryCache.categoryNames) {
                sbCategoryNames.append(sbCategoryNames.length() > 0 ? "@" : "").append(name);
            }
            String categoryNames = sbCategoryNames.toString();
            String precision = PreferenceHelper.getDosePrecision() + "";
            String appLanguage = PreferenceHelper.getLanguage2() + "";
            String dateFormats = getString(R.string.formats_date_time);
            // "PILLS" is sent whenever the bolus advisor is off; otherwise the stored therapy
            // preference is sent, "MDI" if unset.
            String therapyType = PreferenceHelper.isBolusAdvisorEnabled() ? PreferenceHelper.prefs.getString("pref_therapy", "MDI") : "PILLS";

            // Thirteen fields in a fixed order with no trailing separator; the watch splits on
            // "|", so a value that contains "|" would shift every later field.
            StringBuilder reply = new StringBuilder();
            reply.append(units).append("|");
            reply.append(sugarUnit).append("|");
            reply.append(carbohydratesUnit).append("|");
            reply.append(carbohydratesUnitShort).append("|");
            reply.append(targetGlucose).append("|");
            reply.append(hypoTreatment).append("|");
            reply.append(fav1).append("|");
            reply.append(fav2).append("|");
            reply.append(categoryNames).append("|");
            reply.append(precision).append("|");
            reply.append(appLanguage).append("|");
            reply.append(dateFormats).append("|");
            reply.append(therapyType);

            sendReply(getApplicationContext(), fromNodeId, messageEvent.getPath(), reply.toString());

        } else if (messageEvent.getPath().equals("/message_info_cgm")) {
            // Passing nulls makes buildCgmJson load the current CGM data and sensor state itself.
            String config = buildCgmJson(getBaseContext(), null, null);
            sendReply(getApplicationContext(), fromNodeId, messageEvent.getPath(), config);

        } else if (messageEvent.getPath().equals("/message_stats")) {
            UsageStats stats = StatsEngine.getInstance(getBaseContext()).stats;
            String reply = buildStatsText(getBaseContext(), stats);
            sendReply(getApplicationContext(), fromNodeId, messageEvent.getPath(), reply);

        } else if (messageEvent.getPath().equals("/message_calc")) {
            // Payload is "glucose|carbs[|sugar[|fiber]]". Glucose is required; carbs left empty at
            // the end are dropped by split and count as 0. Float.parseFloat throws on an empty or
            // non-numeric field elsewhere.
            String message = new String(messageEvent.getData());
            String[] tmp = message.split("\\|");
            float currentGlucose = Float.parseFloat(tmp[0]);
            float carbsInGrams = tmp.length > 1 ? Float.parseFloat(tmp[1]) : 0;
            float sugar = tmp.length > 2 ? Float.parseFloat(tmp[2]) : 0;
            float fiber = tmp.length > 3 ? Float.parseFloat(tmp[3]) : 0;

            // Singleton engine that serves both the active-insulin query and the bolus
            // computation.
            StatsEngine se = StatsEngine.getInstance(this);

            float convertedGlucose = PreferenceHelper.isGlucoseUnitMgDl() ? (currentGlucose / 18.018f) : currentGlucose;           // convert mg/dL to mmol/L
            // Converts carb units to grams, e.g. 3 units with a unit size of 12 gives 36.
            float estimatedCarbs = carbsInGrams * PreferenceHelper.getCarbUnitSize();

            // Stays all zero when the active-insulin option is off, so the computation then
            // assumes no insulin on board.
            float[] acInsulin = new float[] {0,0,0};
            if (PreferenceHelper.isCalcActiveInsulin()) {
                long activeInsulinDuration = PreferenceHelper.getInsulinActivityDuration();
                acInsulin = se.queryActiveInsulin(this, System.currentTimeMillis(), activeInsulinDuration);
            }
            // Active insulin shown to the user is the sum of the first two slots returned by the
            // query.
            float bolusWizardActiveInsulin = acInsulin[0] + acInsulin[1];

            // Only used later to build the dual-wave timing tip, and only when it is positive.
            float diff = StatsEngine.adjustedValue(convertedGlucose);

            // Output buffer filled by the compute call; only slots 3 (dose now), 4 (later dose)
            // and 5 (its period in hours) are read afterwards.
            float[] ersInfo = new float[20];

            // In dual-wave mode the sugar and fiber fields from the payload are passed as fat and
            // protein grams.
            if(!PreferenceHelper.prefs.getBoolean("pref_calc_dualwave", false)) {
                se.computeCarbBolus(System.currentTimeMillis(), convertedGlucose, 0, 0, estimatedCarbs, acInsulin, 0, 0, ersInfo);
            } else {
                float fatGrams = sugar;
                float proteinGrams = fiber;
                se.computeCarbDetails(System.currentTimeMillis(), convertedGlucose, 0, 0, estimatedCarbs, fatGrams, proteinGrams, 0, acInsulin, 0, 0, ersInfo);
            }

            // create reply
            float bolusWizardInsulinIOB = ersInfo[3];
            float bolusWizardInsulinIOL = ersInfo[4];
            float iolPeriod = ersInfo[5];
            float precision = PreferenceHelper.getDosePrecision();

            // dont adjust when negative insulin
            if (bolusWizardInsulinIOB < 0) {
                bolusWizardInsulinIOB = 0;
            } else {
                // Rounds a non-negative dose to the user's dose step.
                bolusWizardInsulinIOB = AppUtils.roundToStep(bolusWizardInsulinIOB, precision);
            }
            if (bolusWizardInsulinIOL < 0) {
                bolusWizardInsulinIOL = 0;
            } else {
                bolusWizardInsulinIOL = AppUtils.roundToStep(bolusWizardInsulinIOL, precision);
            }
            // The unclamped dose: below zero it is the insulin to make up with carbs.
            float bolusWizardInsulin = ersInfo[3] + ersInfo[4];

            StringBuilder reply = new StringBuilder();
            float glucoseTarget = PreferenceHelper.getTargetGlucoseMmol();
            float carbRatio = BasalRateUtils.getValueAt(System.currentTimeMillis(), "pref_carbohydrates_ratios");
            // Grams that match the size of the dose, e.g. a dose of -0.5 with a carb ratio of 10
            // gives 5.
            int equivalentCarbs = Math.round(Math.abs(bolusWizardInsulin) * carbRatio);

            String sugarUnit = getString(R.string.gram_short);

            String warning = null;

            // check hypo warning
            if (bolusWizardInsulin <= 0 && equivalentCarbs > 0) {
                String carbs = StringUtils.concat("<b>", equivalentCarbs, "</b>");
                int resId = convertedGlucose > 0 && convertedGlucose < glucoseTarget ? R.string.glucose_hypo_info3 : R.string.glucose_hypo_info;
                warning = "<font color=\"" + "#" + "5b86a2" + "\">" + "‼" + getString(resId, carbs) + "</font><br/>";
            }

            // Clamped only after the warning check, which needs the sign.
            if (bolusWizardInsulin < 0) {
                bolusWizardInsulin = 0;
            }

            // The value can no longer be negative here, so it is always rounded to the dose step.
            float bolusWizardInsulinAdjusted = bolusWizardInsulin < 0 ? 0 : AppUtils.roundToStep(bolusWizardInsulin, PreferenceHelper.getDosePrecision());

            // Field 1: active insulin, colored orange_bolus when it is exactly zero and orange
            // otherwise.
            reply.append("<font color=\"").append(UiHelper.getHexColor(getBaseContext(), bolusWizardActiveInsulin == 0 ? R.color.orange_bolus : R.color.orange)).append("\">");
            NumberFormatter.format(bolusWizardActiveInsulin, 2, true, reply, " ");
            reply.append(sugarUnit).append("</font>|");

            // Field 2: a single rounded dose when nothing is deferred; otherwise "now + later
            // (hours)".
            if (bolusWizardInsulinIOL == 0) {
                NumberFormatter.format(bolusWizardInsulinAdjusted, 1, true, reply, " ");
                reply.append(sugarUnit).append("|");
            } else {
                NumberFormatter.format(bolusWizardInsulinIOB, 1, true, reply, " ");
                reply.append(sugarUnit)
                        .append(" + ").append(AppUtils.formatFloat(bolusWizardInsulinIOL, true, 1)).append(" ").append(sugarUnit)
                        .append(" (").append(AppUtils.formatTrimmed(iolPeriod, 1)).append("h)");

                // without a pump, list the scheduled splits as well
                if(!PreferenceHelper.isTherapyPump()) {
                    reply.append("<br/> ");

                    // Both settings are stored as indexes into resource arrays (default 0); an
                    // index beyond the array throws ArrayIndexOutOfBoundsException.
                    final int waitMinsEntry = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("CALCULATOR_BOLUS_DELAY", 0);
                    int waitMins = getResources().getIntArray(R.array.calc_delay_options_values)[waitMinsEntry];

                    final int splitTresholdEntry = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("CALCULATOR_MAX_SPLITS", 0);
                    int splitTreshold = getResources().getIntArray(R.array.calc_split_options_values)[splitTresholdEntry];

                    // Splits the deferred dose over the period given in minutes, e.g. 2.5 h is
                    // passed as 150.
                    TimeSegments weights = new TimeSegments(
                            bolusWizardInsulinIOL,
                            waitMins,
                            PreferenceHelper.getDosePrecision(),
                            (int) (iolPeriod * 60),
                            splitTreshold);

                    // Heading worded for the number of segments, followed by one "+mark → amount"
                    // line for each segment.
                    String fmt = getResources().getQuantityString(R.plurals.segments_formatter, weights.weights.size(), weights.weights.size());
                    reply.append(fmt).append("<br/>");

                    int digits = PreferenceHelper.getDosePrecisionDigits();
                    for (int i = 0; i < weights.weights.size(); i++) {
                        fmt = String.format("&nbsp;&nbsp;+%1$s \u2192 %2$s<br/>",
                                weights.formatMark(i),
                                AppUtils.formatTrimmed(weights.weights.get(i), digits) + " " + getString(R.string.gram_short));

                        reply.append(fmt);
                    }
                }

                reply.append("|");
            }

            // Field 3: the hypo warning if one was built; otherwise the dual-wave tip when both
            // diff and carbs are positive; otherwise "-".
            if (warning != null) {
                reply.append(warning).append("|");
            } else {
                // suggest dualwave
                if (diff > 0 && estimatedCarbs > 0) {
                    int dualwave1;
                    int dualwave2;
                    int dualStep = 10;
                    // Rounds diff down and up to multiples of 10, e.g. 37.4 gives "30 - 40 min"
                    // and exactly 40 gives "40 - 50 min".
                    dualwave1 = (int) diff;
                    dualwave1 = dualwave1 - (dualwave1 % dualStep);
                    dualwave2 = (int) diff + dualStep;
                    dualwave2 = dualwave2 - (dualwave2 % dualStep);

                    String wave = "<b>" + dualwave1 + " - " + dualwave2 + " min" + "</b>";
                    reply.append("<font color=\"#5b86a2\">").append("‼").append(getString(R.string.tip_calculator_dual_wave_desc_with_value, wave)).append("</font>").append("<br/>");
                    reply.append("|");
                } else {
                    reply.append("-|");
                }
            }

            // Fields 4 to 6 are the raw clamped and rounded doses and the period, and the reply
            // ends with a trailing "|".
            reply.append(bolusWizardInsulinIOB).append("|");
            reply.append(bolusWizardInsulinIOL).append("|");
            reply.append(iolPeriod).append("|");

            sendReply(getApplicationContext(), fromNodeId, messageEvent.getPath(), reply.toString());

        } else if (messageEvent.getPath().equals("/message_save_info")) {

            // Reply is the list position, as a decimal string, of the category the helper returns
            // for the current time.
            int position = CategoryCache.getPositionForId(PreferenceHelper.getMealTimeCategory(System.currentTimeMillis(), true));
            String reply = position + "";

            sendReply(getApplicationContext(), fromNodeId, messageEvent.getPath(), reply);
        } else if (messageEvent.getPath().equals("/message_save")) {
            // save treatment
            String message = new String(messageEvent.getData());
            // Payload is
            // "glucose|carbs|bolus|categoryPosition[|notes[|sugar|fiber|pulse|extraBolus|exercise]]".
            // The first four fields must be present; once more than five arrive, fields 5 to 9 are
            // all read. split drops trailing empty fields, so empty optional fields at the end
            // count as absent.
            String[] data = message.split("\\|");
            String glucoseString = data[0];
            String carbsString = data[1];
            String bolusString = data[2];
            String categoryPositionString = data[3];
            String notes = data.length > 4 ? data[4] : "";

            String sugarString = data.length > 5 ? data[5] : "0";
            String fiberString = data.length > 5 ? data[6] : "0";
            String pulseString = data.length > 5 ? data[7] : "0";
            String extraBolusString = data.length > 5 ? data[8] : "0";
            String exerciseString = data.length > 5 ? data[9] : "0";

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            long mealTime = cal.getTimeInMillis();
            // Cut to whole seconds, e.g. 1700000000123 becomes 1700000000000. This time is the
            // entry's time and is used for the existing-entry lookup, the rate lookups and the
            // reminder time.
            mealTime -= (mealTime % 1000);

            // Empty numeric fields are treated as zero before parsing.
            if (glucoseString.isEmpty()) glucoseString = "0";
            float glucoseValue = AppUtils.parseLocalizedFloat(glucoseString);
            // convert mg/dL to mmol/L
            if (PreferenceHelper.isGlucoseUnitMgDl()) glucoseValue = glucoseValue / 18.018f;

            if (carbsString.isEmpty()) carbsString = "0";
            float carbsValue = AppUtils.parseLocalizedFloat(carbsString);
            // Stored carbs are grams: the entered units times the carb unit size.
            carbsValue *= PreferenceHelper.getCarbUnitSize();

            if (bolusString.isEmpty()) bolusString = "0";
            float bolusValue = AppUtils.parseLocalizedFloat(bolusString);

            float bolus2Value = AppUtils.parseLocalizedFloat(extraBolusString.isEmpty() ? "0" : extraBolusString);
            float exerciseValue = AppUtils.parseLocalizedFloat(exerciseString.isEmpty() ? "0" : exerciseString);
            float sugarValue = AppUtils.parseLocalizedFloat(sugarString.isEmpty() ? "0" : sugarString);
            float fiberValue = AppUtils.parseLocalizedFloat(fiberString.isEmpty() ? "0" : fiberString);
            float pulseValue = AppUtils.parseLocalizedFloat(pulseString.isEmpty() ? "0" : pulseString);

            // Maps the watch's list position back to a category id; a non-integer field makes
            // parseInt throw.
            int categoryId = CategoryCache.getIdForPosition(Integer.parseInt(categoryPositionString));

            int tag1 = PreferenceHelper.getMedication1Id();
            int tag2 = PreferenceHelper.getMedication2Id();
            int category1 = tag1;
            int category2 = tag2;
            // The entry's category is the first medication id on pump therapy and the second
            // otherwise, while tag1 is always the first medication id.
            int category = PreferenceHelper.isTherapyPump() ? category1 : category2;

            LogEntry entry = new LogEntry(mealTime, glucoseValue, carbsValue, 0, bolusValue,
                    category,
                    tag1, PreferenceHelper.getWeightKg(),
                    BasalRateUtils.getValueAt(mealTime, "pref_carbohydrates_ratios"),
                    BasalRateUtils.getValueAt(mealTime, "pref_insulin_sensitivities"),
                    categoryId,
                    notes.isEmpty() ? null : notes);
            entry.extraBolus = bolus2Value;
            // Exercise value times 60, truncated to int, e.g. 1.5 becomes 90.
            entry.location = (int) (exerciseValue * 60);

            entry.sugar = sugarValue;
            entry.fiberUnits = fiberValue;
            entry.pulse = (int) pulseValue;

            // The flag value 1 is set on every entry saved from this branch.
            entry.flagBits = 1;

            // Save into database
            EntryStore db = EntryStore.getInstance(this);

            // check if entry exists already
            LogEntry originalEntry = db.getEntryAtTime(mealTime);
            if (originalEntry == null) {
                db.saveEntry(entry);
            } else {
                entry.externalId = originalEntry.externalId;
                db.updateEntry(entry);
            }

            // trigger sync
            ReportUtils.startSync(getBaseContext(), false, false, false, true, false, false);

            // recalculate stats
            StatsEngine.getInstance(getBaseContext()).loadStats(db.getEntriesLast91Days());

            // update widgets
            WidgetIntentReceiver.updateWidgets(getBaseContext(), null);
            SmallWidgetProvider.updateAllWidgets(getBaseContext());

            // Stays 0 when no reminder is created; the toast suffix below is only added when it is
            // not 0.
            long reminderNextExecutionTime = 0;
            // schedule automatic reminders
            if (PreferenceHelper.prefs.getBoolean("pref_enable_reminder_auto", true)) {
                // Delays are stored as minute strings; "-1" disables that reminder kind.
                int carbRemindTime = Integer.parseInt(PreferenceHelper.prefs.getString("pref_reminder_carb_auto", "-1"));
                int lowRemindTime = Integer.parseInt(PreferenceHelper.prefs.getString("pref_reminder_low_glucose_auto", "-1"));
                int hightRemindTime = Integer.parseInt(PreferenceHelper.prefs.getString("pref_reminder_hi_glucose_auto", "-1"));

                int scheduleMinS;
                String reminderText;

                // The shortest enabled delay wins. The carb reminder needs carbs, the low reminder
                // glucose at or below the low limit, and the high reminder glucose at or above the
                // high limit, e.g. carbs 120 and low 15 give 15 with the low-glucose title.
                if (carbRemindTime != -1 && carbsValue > 0) {
                    scheduleMinS = carbRemindTime;
                    reminderText = getString(R.string.reminder_title_reminder);
                } else {
                    // Integer.MAX_VALUE marks "no reminder yet" so Math.min below picks any
                    // enabled delay.
                    scheduleMinS = Integer.MAX_VALUE;
                    reminderText = "";
                }
                if (lowRemindTime != -1 && glucoseValue > 0 && glucoseValue <= PreferenceHelper.getLowGlucoseMmol()) {
                    scheduleMinS = Math.min(lowRemindTime, scheduleMinS);
                    if (scheduleMinS == lowRemindTime) {
                        reminderText = getString(R.string.reminder_title_reminder_low_glucose);
                    }
                }
                if (hightRemindTime != -1 && glucoseValue > 0 && glucoseValue >= PreferenceHelper.getHighGlucoseMmol()) {
                    scheduleMinS = Math.min(hightRemindTime, scheduleMinS);
                    if (scheduleMinS == hightRemindTime) {
                        reminderText = getString(R.string.reminder_title_reminder_hi_glucose);
                    }
                }
                if (scheduleMinS != Integer.MAX_VALUE) {
                    // The chosen title is formatted with the delay in minutes.
                    reminderText = String.format(reminderText, scheduleMinS);
                    long id = System.currentTimeMillis();
                    Reminder reminder = new Reminder((int) id + 1000, reminderText);
                    // Fires the given number of minutes after the entry time, e.g. 15 adds 900000
                    // ms.
                    reminder.scheduleOnce(mealTime + 60000 * (scheduleMinS));
                    reminder.setMode(Integer.parseInt(PreferenceHelper.prefs.getString("pref_reminder_alarm", "0")));
                    // The alarm is scheduled from the serialized reminder, then the reminder is
                    // stored, and its time is read back for the toast.
                    RemindersBroadcastReceiver.scheduleAlarm(this, reminder.serialize());
                    AppUtils.addReminder(this, reminder);
                    reminderNextExecutionTime = reminder.time.getTime();
                }
            }

            String postAction = "";
            if (reminderNextExecutionTime != 0) {
                String dateFormatStr = PreferenceHelper.getTimeFormatPattern(getBaseContext());
                String dateFormatted = new SimpleDateFormat(dateFormatStr).format(new Date(reminderNextExecutionTime));
                postAction += "<br/>" + "<font color=\"" + UiHelper.getHexColor(getBaseContext(), R.color.reminder_text) + "\">" + getString(R.string.reminder_auto_created, dateFormatted) + "</font>";
            }

            // Toast is posted to the main thread because this callback is not on it.
            UiHelper.showToastOnMain(getBaseContext(), "Watch: " + getResources().getString(R.string.entry_saved) + postAction);

            // An empty reply on the save path acknowledges the save to the watch.
            String reply = "";
            sendReply(getApplicationContext(), fromNodeId, messageEvent.getPath(), reply);
        } else if (messageEvent.getPath().equals("/message_refresh_after_save")) {
            // nothing to do for a refresh request
        }
    }

    /**
     * Both routes wrap the payload in a MessageSender. Mode 0 goes through NodeNotifyTask; mode 1
     * goes through SendMessageTask with the node id as a second argument.
     */
    public static void sendReply(Context context, String fromNodeId, String path, String message) {
        // without a source node the message goes to all nodes
        if (fromNodeId == null) {
            new NodeNotifyTask(context).execute(new MessageSender(context, path, message, 0));
        } else {
            new SendMessageTask().execute(new MessageSender(context, path, message, 1), fromNodeId);
        }
    }


    @Override
    public final void onPeerConnected(Node node) {
        node.getId();
    }

    @Override
    public final void onPeerDisconnected(Node node) {
        node.getId();
    }

    @Override
    public final void onDataChanged(DataEventBuffer dataEvents) {
    }

    /**
     * Compares year, month and day of month against now in the default time zone, e.g. 23:59
     * yesterday gives false.
     */
    public static boolean isSameDay(long epochMillis) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(epochMillis);
        boolean sameDay = c2.get(Calendar.YEAR) == c1.get(Calendar.YEAR)
                && c2.get(Calendar.MONTH) == c1.get(Calendar.MONTH)
                && c2.get(Calendar.DAY_OF_MONTH) == c1.get(Calendar.DAY_OF_MONTH);
        return sameDay;
    }

    /**
     * Builds a JSON snapshot for the watch chart: CGM records from the last 9 hours, the chart
     * maximum, the last stored estimates in the user's unit and the sensor state. Null arguments
     * are loaded from the Context.
     */
    public static String buildCgmJson(Context context, CGMData cgmData, CGMSensor sensor) {
        CGMWearData config = new CGMWearData();

        if (cgmData == null) {
            cgmData = new CGMData(context);
        }

        //
        // CGM data
        //
        CGMRecord[] records = cgmData.getRecords();
        long now = System.currentTimeMillis();
        int visibleCount = 0;
        // Walks back from the end of the array and counts the trailing run inside the window. The
        // first older record stops the count, so any in-window records before it are left out; the
        // records are therefore expected in ascending time order.
        for (int n = records.length - 1; n >= 0; n--) {
            long delta = now - records[n].t;
            // keep the records of the last 9 hours
            if (delta <= 32400000L) {
                visibleCount++;
            } else {
                break;
            }
        }

        config.cgmRecords = new CGMRecord[visibleCount];

        config.max = 0;
        // Copies the counted tail to the start of the new array, e.g. length 100 with 10 visible
        // maps indexes 90..99 to 0..9.
        for (int n = records.length - visibleCount; n < records.length; n++) {
            config.cgmRecords[n - records.length + visibleCount] = records[n];
            // The maximum covers every value and every non-null c field; it stays 0 when no record
            // is visible.
            config.max = Math.max(config.max, records[n].v);

            if (records[n].c != null)
                config.max = Math.max(config.max, records[n].c);
        }

        //
        // cgm estimations
        //
        SharedPreferences prefs = context.getSharedPreferences("CGM_PREFS", Context.MODE_PRIVATE);
        // Values come from the CGM preference file and default to 0 when absent.
        config.trend = prefs.getFloat("CGM_PREF_LAST_TREND", 0);

        config.time = prefs.getLong("CGM_PREF_LAST_GLUCOSE_TIME", 0);

        config.estimatedGlucose = prefs.getFloat("CGM_PREF_LAST_GLUCOSE_ESTIMATION", 0);
        // Text is converted to mg/dL when that is the user's unit; otherwise it is formatted as
        // stored.
        config.estimatedGlucoseText = PreferenceHelper.isGlucoseUnitMgDl() ? AppUtils.formatTrimmed(StatsEngine.toMgDl(config.estimatedGlucose), 1) : AppUtils.formatFloat(config.estimatedGlucose, false, 1);

        config.estimatedGlucoseRaw = prefs.getFloat("CGM_PREF_LAST_GLUCOSE_RAW_ESTIMATION", 0);
        config.estimatedGlucoseRawText = PreferenceHelper.isGlucoseUnitMgDl() ? AppUtils.formatTrimmed(StatsEngine.toMgDl(config.estimatedGlucoseRaw), 1) : AppUtils.formatFloat(config.estimatedGlucoseRaw, false, 1);

        config.useCalibrated = prefs.getBoolean("CGM_PREF_SAVE_CALIBRATED_GLUCOSE", true);

        //
        // sensor status
        //
        if (sensor == null) {
            sensor = CGMSensor.load(context);
        }

        config.sensorStartTime = sensor.startTime;
        config.sensorState = sensor.state;

        // Gson serializes the config fields as they were set above.
        return new Gson().toJson(config);
    }

    /**
     * Returns seven "|"-terminated fields: active insulin, then a time and a value for each of
     * three daily figures. Each pair is shown only when its score is positive and its time falls
     * on today; otherwise both are "-".
     */
    public static String buildStatsText(Context context, UsageStats stats) {
        String sugarUnit = context.getString(R.string.gram_short);

        StringBuilder reply = new StringBuilder();
        String activeStyle = "<font color=\"";
        String activeSeparator = "</font>|";

        String datFormatStr = PreferenceHelper.getTimeFormatPattern(context);
        SimpleDateFormat sdf = new SimpleDateFormat(datFormatStr);
        StatsEngine se = StatsEngine.getInstance(context);
        float[] ai = se.queryActiveInsulin(context, System.currentTimeMillis(), PreferenceHelper.getInsulinActivityDuration());
        float activeInsulin = ai[0] + ai[1];
        reply.append(activeStyle).append(UiHelper.getHexColor(context, activeInsulin == 0 ? R.color.orange_bolus : R.color.orange)).append("\">").append(AppUtils.formatFloat(activeInsulin, true, 2)).append(" ")
                .append(sugarUnit).append(activeSeparator);

        // Time and value use the same check, so they are always both shown or both "-".
        reply.append((stats.scoreB > 0 && isSameDay(stats.timeA)) ? sdf.format(new Date(stats.timeA)) : "-").append("|");
        if (stats.scoreB > 0 && isSameDay(stats.timeA)) {
            String color = UiHelper.getHexColor(context, ReportUtils.getCarbColorResId(stats.scoreB, stats.countB));
            reply.append("<font color=\"").append(color).append("\">").append(AppUtils.formatDisplayValue(stats.scoreB));
            reply.append("</font>");
        } else {
            reply.append("-");
        }
        reply.append("|");

        reply.append((stats.scoreC > 0 && isSameDay(stats.timeB)) ? sdf.format(new Date(stats.timeB)) : "-").append("|");
        // The score is converted to carb units and labelled with the unit name.
        reply.append((stats.scoreC > 0 && isSameDay(stats.timeB)) ? AppUtils.formatFloat(StatsEngine.convertToUnits(stats.scoreC), true, 1) + " " + PreferenceHelper.getCarbsUnitLabel(true, false) : "-").append("|");

        reply.append((stats.scoreE > 0 && isSameDay(stats.timeD)) ? sdf.format(new Date(stats.timeD)) : "-").append("|");
        String insulinText = "-";
        if (stats.scoreE > 0 && isSameDay(stats.timeD)) {
            StringBuilder insulinBuilder = new StringBuilder();
            NumberFormatter.format(stats.scoreE, 1, true, insulinBuilder, " ");
            insulinText = insulinBuilder.append(sugarUnit).toString();
        }
        reply.append(insulinText).append("|");
        return reply.toString();
    }

}
