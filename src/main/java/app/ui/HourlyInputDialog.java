package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.billing.tasks.ActionDialogHandler;
import app.insulin.BasalRateUtils;
import app.ui2.DialogCallback;

import java.util.ArrayList;

/**
 * The editor of an hourly preference (basal rates, sensitivities, carb ratios): one row per time
 * span, each starting at a half-hour slot, with the daily total above them. OK saves the rows
 * under the key (PrefSaveClickListener mode 0) and then calls the callback's onOK.
 */
public final class HourlyInputDialog {

    private HourlyInputDialog() {
    }

    public static void show(FragmentActivity activity, String key, DialogCallback callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        TimeSpanController controller = new TimeSpanController();
        controller.host = activity;
        controller.rateSource = key;
        controller.rowLabel = "";
        controller.spans = new ArrayList<TimeRowView>();

        TextView summary = new TextView(activity);
        ScrollView scroll = new ScrollView(activity);
        RelativeLayout rows = new RelativeLayout(activity);
        scroll.addView(rows);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(summary);
        content.addView(scroll);
        controller.summaryView = summary;
        controller.scrollView = scroll;
        controller.drawer = rows;

        // Each slot with a stored value starts a row.
        float[] rates = BasalRateUtils.readValues(key, true);
        for (int slot = 0; slot < rates.length; slot++) {
            if (rates[slot] != 0.0f) {
                TimeRowView row = new TimeRowView(activity, controller, BasalRateUtils.labelMap, (String) controller.rowLabel);
                row.setValues(rates[slot], 0.0f, slot);
                ((ArrayList<TimeRowView>) controller.spans).add(row);
            }
        }
        controller.ensureFirstSpan();
        controller.relayoutSpans(null);
        controller.updateSummaryText();

        ActionDialogHandler handler = new ActionDialogHandler(2);
        handler.host = controller;
        handler.extra = prefs;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .setPositiveButton(activity.getString(android.R.string.ok), new PrefSaveClickListener(handler, key, callback, 0))
                .setNegativeButton(activity.getString(android.R.string.cancel), new DialogButtonListener(callback, 1))
                .show();
        handler.holder = dialog;
        controller.owner = dialog;
        controller.updateOkButton();
    }
}
