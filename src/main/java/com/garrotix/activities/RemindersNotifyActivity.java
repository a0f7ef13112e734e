package com.garrotix.activities;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.receivers.RemindersBroadcastReceiver;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import app.diary.list.Reminder;
import app.listeners.NotifyClickListener;
import app.listeners.WearableConnectListener;

/**
 * Shown when a reminder goes off: its label, and buttons to snooze it, to open a new log entry or
 * to dismiss it. Started from the notification with "Operation" 1 it snoozes at once, with 2 it
 * dismisses at once.
 */
public class RemindersNotifyActivity extends BaseActivity {

    /** The snooze lengths the spinner offers, in minutes. */
    public static final int[] SNOOZE_MINUTES = {5, 10, 15, 30, 60};

    public Reminder reminder;
    public Spinner snoozeSpinner;
    /** True once the watch connection is up. */
    public boolean connected = false;
    public GoogleApiClient apiClient;

    @Override
    public final String getScreenName() {
        return "RemindersNotifyActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reminder = Reminder.parse(getIntent().getStringExtra("com.garrotix.REMINDER_DATA"));
        int operation = getIntent().getIntExtra("Operation", 0);
        if (operation == 2 || reminder == null) {
            if (reminder != null) stopAlarm(true);
            finish();
            return;
        }
        if (operation == 1) {
            scheduleSnooze(0, false);
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(this);
        label.setText(reminder.label);
        root.addView(label);
        snoozeSpinner = new Spinner(this);
        String[] labels = new String[SNOOZE_MINUTES.length];
        for (int i = 0; i < labels.length; i++) labels[i] = SNOOZE_MINUTES[i] + " min";
        snoozeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        root.addView(snoozeSpinner);
        Button snooze = new Button(this);
        snooze.setText(R.string.alarm_snooze);
        snooze.setOnClickListener(new NotifyClickListener(this, 0));
        root.addView(snooze);
        Button open = new Button(this);
        open.setText(R.string.reminder_title_reminder);
        open.setOnClickListener(new NotifyClickListener(this, 1));
        root.addView(open);
        Button dismiss = new Button(this);
        dismiss.setText(R.string.alert_dismiss);
        dismiss.setOnClickListener(new NotifyClickListener(this, 2));
        root.addView(dismiss);
        setContentView(root);

        // A connected watch opens its log entry screen too.
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API)
                .addConnectionCallbacks(new WearableConnectListener(this)).build();
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        if (apiClient != null) apiClient.disconnect();
        super.onDestroy();
    }

    public final void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Silences the alarm and removes the reminder's notification; removeSnoozed also drops it from
     * the snoozed alarms and cancels its pending snooze.
     */
    public final void stopAlarm(boolean removeSnoozed) {
        RemindersBroadcastReceiver.stopAlarmSound();
        if (removeSnoozed) {
            RemindersBroadcastReceiver.removeSnoozedAlarm(this, reminder.requestId);
            // A snooze still pending (scheduleSnooze's request code) rings no more.
            PendingIntent snoozed = PendingIntent.getBroadcast(this, reminder.requestId + 4, new Intent(this, RemindersBroadcastReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
            if (snoozed != null) ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(snoozed);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(reminder.requestId);
    }

    /**
     * Rings the reminder again after the snooze length at the given spinner position; the screen
     * closes unless keepOpen.
     */
    public final void scheduleSnooze(int position, boolean keepOpen) {
        stopAlarm(false);
        long when = System.currentTimeMillis() + SNOOZE_MINUTES[position] * 60 * 1000L;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("SNOOZED_ALARMS", prefs.getString("SNOOZED_ALARMS", "") + reminder.requestId + ",").apply();

        Intent intent = new Intent(this, RemindersBroadcastReceiver.class);
        intent.putExtra("schedule", reminder.serialize());
        intent.putExtra("trigger_time", when);
        intent.putExtra("com.garrotix.REMINDER_TYPE", reminder.followUpPending);
        intent.putExtra("com.garrotix.SNOOZE_ACTIVE", true);
        // Its own request code, so the reminder's next regular alarm stays scheduled.
        PendingIntent sender = PendingIntent.getBroadcast(this, reminder.requestId + 4, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when, sender);
        if (!keepOpen) finish();
    }
}
