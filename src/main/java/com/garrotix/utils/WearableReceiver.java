/*
 * Answers requests from a paired wearable and replies over the Wearable message API.
 * onMessageReceived reads the request path and builds a reply string, with fields joined by "|".
 * It covers summary info, today's stats, a dose calculation, the day-start time, and saving an
 * entry. Each reply goes back to the sender through sendToNodes and sendMessageToNode on the same
 * path, so the watch can match it to its request. The service owns one GoogleApiClient: onCreate
 * builds and connects it, onDestroy disconnects it, and every reply sent in between uses it.
 */
package com.garrotix.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.garrotix.AppSettings;
import com.garrotix.InsulinCalculator;
import com.garrotix.R;
import com.garrotix.db.Database;
import com.garrotix.db.GlucoseRecord;
import com.garrotix.widget.WidgetIntentReceiver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WearableReceiver extends WearableListenerService {

    /**
     * Client for the Wearable API, created in onCreate and passed to every reply sent from
     * onMessageReceived.
     */
    GoogleApiClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // AppSettings is initialized before anything else, because every message handler below
        // reads from it.
        AppSettings.initialize(getBaseContext()); // make sure it's initialized

        // The connection callbacks only log, so the service keeps no connection state of its own.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d("WearableReceiver", "onConnected: " + connectionHint);
                    }
                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.d("WearableReceiver", "onConnectionSuspended: " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.d("WearableReceiver", "onConnectionFailed: " + result);
                    }
                })
                .addApi(Wearable.API)
                .build();

        // The connect call is asynchronous, so it returns before the connection is made.
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        // The client is disconnected before super.onDestroy so the connection does not outlive the
        // service.
        apiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Data item changes are ignored; the watch talks to this service only through messages.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    /**
     * A non-null nodeId sends to that one node. A null nodeId first asks for the connected nodes
     * and sends the same message to each of them inside the result callback, so those sends happen
     * later and not within this call.
     */
    public static void sendToNodes(final GoogleApiClient client, final String nodeId, final String path, final String data) {
        if (nodeId != null) {

            sendMessageToNode(client, nodeId, path, data);

        } else {

            // No target node given: send to every connected node
            Wearable.NodeApi.getConnectedNodes(client).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult result) {
                    for (Node node : result.getNodes()) {
                        sendMessageToNode(client, node.getId(), path, data);
                    }
                }
            });
        }

    }

    /**
     * The payload is sent as data.getBytes() in the platform default charset, matching the new
     * String(bytes) decoding on receipt. The result callback only logs the status, so a failed
     * send is neither retried nor reported to the caller.
     */
    public static void sendMessageToNode(GoogleApiClient client, String nodeId, String path, String data) {
        Log.v("DEVELOPER", "......Phone: Sending Msg: " + data + " to node:  " + nodeId);
        PendingResult<MessageApi.SendMessageResult> messageResult = Wearable.MessageApi.sendMessage(client, nodeId, path, data.getBytes());
        messageResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
            @Override
            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                Status status = sendMessageResult.getStatus();
                Log.v("DEVELOPER", "......Phone: " + status.getStatusMessage());
            }
        });
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d("WearableReceiver", "onMessageReceived: " + messageEvent);
        // Replies go back only to the node that sent the request, not to every connected node.
        String nodeId = messageEvent.getSourceNodeId();

        // Each branch echoes the request path back unchanged, so the watch can tell which request
        // a reply answers.
        if (messageEvent.getPath().equals("/message_info")) {
            String info = buildInfoMessage();
            sendToNodes(apiClient, nodeId, messageEvent.getPath(), info);

        } else if (messageEvent.getPath().equals("/message_stats")) {
            // The stats come from the calculator's cached state; buildStatsMessage works out
            // insulin totals on its own.
            InsulinCalculator.Stats stats = InsulinCalculator.getInstance(getBaseContext()).getStats();
            String info = buildStatsMessage(getBaseContext(), stats);
            sendToNodes(apiClient, nodeId, messageEvent.getPath(), info);

        } else if (messageEvent.getPath().equals("/message_calc")) {
            String data = new String(messageEvent.getData());
            String[] vals = data.split("\\|");
            // Payload is "glucose|carbs" in the user's display units; carbs left empty are dropped
            // by split and count as 0. A missing glucose or a non-numeric field throws before any
            // reply is sent.
            String info = buildCalcMessage(Float.parseFloat(vals[0]), vals.length > 1 ? Float.parseFloat(vals[1]) : 0);
            sendToNodes(apiClient, nodeId, messageEvent.getPath(), info);

        } else if (messageEvent.getPath().equals("/message_save_info")) {

            String info = getTimeInfo();
            sendToNodes(apiClient, nodeId, messageEvent.getPath(), info);

        } else if (messageEvent.getPath().equals("/message_save")) {

            String data = new String(messageEvent.getData());
            // The payload is "glucose|carbs|insulin|tagIndex|note". The first four fields are
            // indexed directly, so fewer than four throws before any reply; the note is optional.
            String[] vals = data.split("\\|");
            // saveEntry returns an empty string, so the watch's reply only confirms that the save
            // finished.
            String info = saveEntry(vals[0], vals[1], vals[2], vals[3], vals.length > 4 ? vals[4] : "");
            sendToNodes(apiClient, nodeId, messageEvent.getPath(), info);

        } else if (messageEvent.getPath().equals("/message_refresh_after_save")) {
            // The refresh path only logs and sends no reply.
            Log.d("WearableReceiver", "REFRESH");

        }
    }

    /**
     * Builds a record from the watch's strings and stores it. Empty numeric fields count as 0,
     * glucose in mmol is converted to mg/dL, and carbs go through convertCarbs. The tag index is
     * mapped to a tag id through AppSettings.
     */
    private String saveEntry(String glucose, String carbs, String insulin, String carbsTimeStr, String note) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        long time = calendar.getTimeInMillis();
        // The timestamp is cut to whole seconds: 1700000001234 becomes 1700000001000. Records are
        // looked up by this exact time, so two saves within the same second update one record
        // rather than inserting two.
        time = time - (time % 1000);

        float gluc = NumberFormatter.parse(glucose.isEmpty() ? "0" : glucose);
        if (AppSettings.isMmol()) {
            gluc = InsulinCalculator.toMgdl(gluc);
        }

        float car = InsulinCalculator.convertCarbs(NumberFormatter.parse(carbs.isEmpty() ? "0" : carbs));
        float insu = NumberFormatter.parse(insulin.isEmpty() ? "0" : insulin);

        // The tag index must be an integer string; anything else throws a NumberFormatException
        // and nothing is saved.
        int tagIndex = Integer.parseInt(carbsTimeStr);
        int tag = AppSettings.getTagId(this, tagIndex);

        int pumpCalc = AppSettings.getPrimaryType();
        int calc = AppSettings.getSecondaryType();

        // The first calc type is the secondary type when the primary is disabled, otherwise the
        // primary type. The primary type is also stored in its own field either way. IOB and COB
        // are sampled at the rounded save time.
        GlucoseRecord record = new GlucoseRecord(0, time,
                gluc, car, 0, insu,
                !AppSettings.isPrimaryEnabled() ? calc : pumpCalc, pumpCalc,
                AppSettings.getCarbRatio(), AppSettings.getInsulinOnBoard(time), AppSettings.getCarbsOnBoard(time),
                tag, note.isEmpty() ? null : note, null);

        Database db = Database.getInstance(this);
        GlucoseRecord existingRecord = db.getRecord(time);
        if (existingRecord == null) {
            // Insert
            db.insert(record);
        } else {
            // Update existing one
            record.id = existingRecord.id;
            db.update(record);
        }

        // After the write, the stats are rebuilt from all records and the widget is refreshed, so
        // both show the new entry.
        InsulinCalculator.getInstance(getBaseContext()).updateStats(db.getRecords());
        WidgetIntentReceiver.refresh(getBaseContext());

        UiUtils.showToast(getBaseContext(), "Watch: " + getResources().getString(R.string.data_is_saved));
        return "";
    }

    private String getTimeInfo() {
        // Sends the start time of the current day, formatted with the app's time format.
        return "" + AppSettings.formatTime(getBaseContext(), AppSettings.getDayStart(System.currentTimeMillis()));
    }

    /**
     * The reply is twelve "|"-separated fields in this order: last glucose, the insulin unit
     * label, last carbs, the carbs unit label, total insulin, three label strings, the categories,
     * decimals, stats period and the empty-text string. The watch relies on this order.
     */
    String buildInfoMessage() {

        Resources res = getResources();

        String lastGlucose = AppSettings.getLastGlucose();
        String unit = res.getString(R.string.insulin_IU);
        String lastCarbs = AppSettings.getLastCarbs();
        String carbsUnit = AppSettings.getUnitLabel(false);

        String additionalStats = NumberFormatter.format(AppSettings.getTotalInsulin());

        String activeInsulinIcon = getString(R.string.active_insulin);
        String lastGlucoseIcon = getString(R.string.stats_tLastGlucoseLabel);
        String lastCarbsIcon = getString(R.string.stats_tLastCarbsLabel);

        String categories = joinCategories();

        return lastGlucose + "|" + unit + "|" + lastCarbs + "|" + carbsUnit + "|" + additionalStats + "|" + activeInsulinIcon + "|" + lastGlucoseIcon + "|" + lastCarbsIcon + "|" + categories + "|" + AppSettings.getDecimals() + "|" + AppSettings.getStatsPeriod() + "|" + getString(R.string.empty);
    }

    /**
     * Joins the category labels with "@", so they fit inside one "|"-separated field: ["a","b"]
     * becomes "a@b".
     */
    String joinCategories() {
        StringBuilder sb = new StringBuilder();
        for (String s : getResources().getStringArray(R.array.pref_categories_selection_array)) {
            if (sb.length() > 0) {
                sb.append("@");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Builds seven fields, each followed by "|". The first is the active-insulin total, then the
     * time and value for each of glucose, carbs and insulin. A value is shown only when it is
     * above zero and was logged today; otherwise both its time and its value are "-".
     */
    public static String buildStatsMessage(Context context, InsulinCalculator.Stats stats) {
        String unit = context.getString(R.string.insulin_IU);
        StringBuilder sb = new StringBuilder();

        SimpleDateFormat sdf = new SimpleDateFormat(AppSettings.getDateFormat(context));

        float[] amounts = InsulinCalculator.getInstance(context).calculateStats(context, AppSettings.getStatsRange(), true);
        // The total is the first two entries from calculateStats. It is shown green when zero and
        // dark red otherwise, using the same rule as buildCalcMessage.
        float total = (amounts[0] + amounts[1]);

        float sgluc = stats.glucose;
        // Stored glucose is in mg/dL and is converted only for display. The color below is still
        // chosen from the mg/dL value and its target.
        if (AppSettings.isMmol()) {
            sgluc = InsulinCalculator.toMmol(sgluc);
        }

        String color = total == 0 ? UiUtils.getColorHex(context, R.color.GREEN) : UiUtils.getColorHex(context, R.color.DARK_RED);

        sb.append("<font color=\"").append(color).append("\">")
                .append(NumberFormatter.format(total, 2)).append(" ").append(unit)
                .append("</font>");
        sb.append("|");

        // Glucose
        boolean sameDay = isSameDay(stats.glucoseTime);
        sb.append(stats.glucose > 0 && sameDay ? sdf.format(new Date(stats.glucoseTime)) : "-").append("|");
        if (stats.glucose > 0 && sameDay) {
            sb.append("<font color=\"").append(Formatters.ColorPicker.getGlucoseColor(context, stats.glucose, stats.glucoseTarget)).append("\">")
                    .append(NumberFormatter.formatGlucose(sgluc)).append("</font>");
        } else {
            sb.append("-");
        }
        sb.append("|");

        // Carbs
        boolean sameDay11 = isSameDay(stats.carbsTime);
        sb.append(stats.carbs > 0 && sameDay11 ? sdf.format(new Date(stats.carbsTime)) : "-").append("|");
        sb.append(stats.carbs > 0 && sameDay11 ? NumberFormatter.format(InsulinCalculator.roundInsulin(stats.carbs)) + " " + AppSettings.getUnitLabel(true, false) : "-").append("|");

        // Insulin
        boolean sameDay2 = isSameDay(stats.insulinTime);
        sb.append(stats.insulin > 0 && sameDay2 ? sdf.format(new Date(stats.insulinTime)) : "-").append("|");
        sb.append(stats.insulin > 0 && sameDay2 ? NumberFormatter.format(stats.insulin) + " " + unit : "-").append("|");

        return sb.toString();
    }

    /**
     * Compares the year, month and day of the current time with the given time, in the default
     * calendar and time zone. A time of 0 or any earlier day is false.
     */
    static boolean isSameDay(long timeMillis) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(timeMillis);
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The glucose and carbs arrive in display units and are converted to mg/dL and internal carbs
     * first. The reply has three fields: active-insulin total, the suggested dose, and one
     * advisory field that is a correction message, an eating-delay message or "-".
     */
    String buildCalcMessage(float gluc, float carb) {
        InsulinCalculator calc = InsulinCalculator.getInstance(this);
        gluc = AppSettings.isMmol() ? InsulinCalculator.toMgdl(gluc) : gluc;
        carb = InsulinCalculator.convertCarbs(carb);

        float total = 0;

        // Active insulin
        float[] amounts = new float[]{0, 0, 0};
        // With stats disabled, the amounts stay zero. That makes the active total 0, shown green,
        // and no active insulin is used by calculateDose.
        if (AppSettings.isStatsEnabled()) {
            amounts = calc.calculateStats(this, AppSettings.getStatsRange(), true);
        }
        total = (amounts[0] + amounts[1]);

        // Eating delay?
        float minutes = calc.getDelayMinutes(gluc);

        // Now, calculate
        float units = calc.calculateDose(gluc, carb, amounts, new float[20]);

        // Carb corrections?
        float carbCorrectionUnits = AppSettings.getCarbThreshold();
        // The carb suggestion is the insulin-on-board value now multiplied by the magnitude of the
        // raw dose, rounded. For example, 0.5 and a dose of -7 give 4.
        int iobCarbs = Math.round(AppSettings.getInsulinOnBoard(System.currentTimeMillis()) * Math.abs(units));

        StringBuilder sb = new StringBuilder();
        String unit = getString(R.string.insulin_IU);

        String corrMessage = null;
        // The carb message appears only when no insulin is suggested and the carb figure is
        // positive. Below-threshold or above-threshold wording depends on whether the glucose is
        // known and under the carb threshold.
        if (units <= 0 && iobCarbs > 0) {
            String message;
            if (gluc > 0 && gluc < carbCorrectionUnits) {
                message = getString(R.string.carb_correction_message_below, "<b>" + iobCarbs + "</b>");
            } else {
                message = getString(R.string.carb_correction_message_above, "<b>" + iobCarbs + "</b>");
            }
            corrMessage = "<font color=\"#5b86a2\">\u203c" + message + "</font><br/>";
        }

        if (units < 0) {
            units = 0;
        }

        if (units < 0) {
            units = 0;
        } else {
            // The dose is clamped at zero, then rounded to the configured number of decimals
            // before formatting.
            units = NumberFormatter.roundTo(units, AppSettings.getDecimals());
        }

        String color = total == 0 ? UiUtils.getColorHex(getBaseContext(), R.color.GREEN) : UiUtils.getColorHex(getBaseContext(), R.color.DARK_RED);

        sb.append("<font color=\"").append(color).append("\">").append(NumberFormatter.format(total, 2)).append(" ").append(unit).append("</font>");
        sb.append("|");
        sb.append(NumberFormatter.format(units)).append(" ").append(unit);
        sb.append("|");

        // A carb-correction message takes priority over the eating-delay hint.
        if (corrMessage != null) {
            sb.append(corrMessage).append("|");
        } else if (minutes > 0 && carb > 0) {
            int min = (int) minutes;
            // The delay is shown as the surrounding ten-minute band: 37 minutes gives "30 - 40",
            // and 40 gives "40 - 50".
            String m = (min - (min % 10)) + " - " + (min + 10 - ((min + 10) % 10));
            corrMessage = "<font color=\"#5b86a2\">" + "\u203c" + getString(R.string.delay_eating_message, "<b>" + m + " min</b>") + "</font><br/>";
            sb.append(corrMessage).append("|");
        } else {
            sb.append("-").append("|"); // No info
        }


        return sb.toString();
    }


    @Override
    public void onPeerConnected(Node peer) {
        // Peer connection changes are only logged; replies find their target from each request's
        // source node.
        Log.d("WearableReceiver", "onPeerConnected: " + peer.getId());
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        Log.d("WearableReceiver", "onPeerDisconnected: " + peer.getId());
    }

}
