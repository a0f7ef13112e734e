package com.garrotix.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;

import com.garrotix.R;
import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.db.synchronization.Fendaria;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.LinkedDataSourceButton;
import com.garrotix.widget.SmallWidgetProvider;
import com.garrotix.widget.WidgetIntentReceiver;

import java.util.ArrayList;
import java.util.HashMap;

import app.ble.BleServiceStarter;
import app.database.EntryStore;
import app.fendaria.FitBitSync;
import app.fendaria.GoogleFitSync;
import app.importing.ImportTask;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.listeners.ExportDownloadTask;
import app.listeners.GoogleFitConnectionCallbacks;
import app.listeners.GoogleFitConnectionListener;
import app.listeners.ManageDataActions;
import app.listeners.ManageDataClickListener;
import app.listeners.ManageDataDialogListener;
import app.ui.ChoiceRow;
import app.ui.ClickDispatcher;
import app.ui.NightscoutClickListener;
import app.ui.ServingEditor;
import app.ui2.UiHelper;

/**
 * The data sources of the diary: Nightscout, Dropbox, Google Fit, Fitbit and Fendaria, each shown
 * linked or not with a button to sync (to link Google Fit and Fendaria while they are not) and one
 * to unlink, Google Fit's settings button deleting what the diary wrote to Fit; the Bluetooth
 * devices and Libre NFC switches; importing a file; and deleting all data.
 */
public class ManageDataActivity extends BaseActivity {

    /** Request code of the Bluetooth permission request. */
    public static final int REQUEST_BLE_PERMISSIONS = 456;
    /** Request code of the file picked for import. */
    public static final int REQUEST_IMPORT_FILE = 457;
    /** Request code of the Google Fit permission request. */
    public static final int REQUEST_GOOGLE_FIT = 458;

    /** Import sources by name, each with the index of its date-format pair in csvDateFormats. */
    public static final HashMap<String, Integer> sourceIds = new HashMap<>();
    /** Data kept for the clean-up choice. */
    public static final HashMap dataMap = new HashMap();

    static {
        sourceIds.put("csv", 0);
    }

    /** Date-time formats the CSV import offers, and the same formats as shown in the choice. */
    public final String[] dateFormatsLenient = {"dd/MM/yyyy HH:mm", "MM/dd/yyyy HH:mm", "yyyy-MM-dd HH:mm", "dd.MM.yyyy HH:mm"};
    public final String[] dateFormatsStrict = {"dd/MM/yyyy HH:mm", "MM/dd/yyyy HH:mm", "yyyy-MM-dd HH:mm", "dd.MM.yyyy HH:mm"};
    /** Per import source: the preference key of its chosen format, and the format. */
    public final Pair[] csvDateFormats = {new Pair<Object, Object>("PREF_CSV_DATE_FORMAT", dateFormatsLenient[0])};

    public boolean dropboxConnected = false;
    public boolean googleFitConnected = false;
    public boolean fitbitConnected = false;
    public boolean fendariaConnected = false;

    public GoogleFitSync googleFitHelper;
    public FitBitSync fitbitHelper;

    public LinkedDataSourceButton nightscoutButton;
    public LinkedDataSourceButton dropboxButton;
    public LinkedDataSourceButton googleFitButton;
    public LinkedDataSourceButton fitbitButton;
    public LinkedDataSourceButton fendariaButton;
    public ChoiceButton bleToggle;
    public ChoiceButton libreNfcButton;
    public LinearLayout bleDevicesList;
    public TextView importButton;

    @Override
    public final String getScreenName() {
        return "ManageDataActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleFitHelper = new GoogleFitSync(this);
        fitbitHelper = new FitBitSync(this);
        googleFitHelper.diaryStore = new GoogleFitConnectionCallbacks(this);
        googleFitHelper.dataStore = new GoogleFitConnectionListener(this);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);

        ManageDataDialogListener nightscoutListener = new ManageDataDialogListener(this, 0);
        nightscoutButton = addSource(list, "Nightscout");
        nightscoutButton.syncButton.setOnClickListener(new NightscoutClickListener(nightscoutButton, nightscoutListener, 0));
        nightscoutButton.unlinkButton.setOnClickListener(new NightscoutClickListener(nightscoutButton, nightscoutListener, 1));
        dropboxButton = addSource(list, "Dropbox");
        dropboxButton.unlinkButton.setOnClickListener(new ManageDataClickListener(this, 5));
        googleFitButton = addSource(list, "Google Fit");
        googleFitButton.unlinkButton.setOnClickListener(new ManageDataClickListener(this, 6));
        googleFitButton.syncButton.setOnClickListener(v -> {
            if (googleFitConnected) openDataSource(this); else connectGoogleFit();
        });
        googleFitButton.settingsButton.setOnClickListener(v -> UiHelper.showConfirmDialog(this, new ManageDataActions(this, 6),
                getString(R.string.delete), getString(R.string.google_fit_delete_history)));
        fitbitButton = addSource(list, "Fitbit");
        fitbitButton.unlinkButton.setOnClickListener(new ManageDataClickListener(this, 7));
        fendariaButton = addSource(list, "Fendaria");
        fendariaButton.unlinkButton.setOnClickListener(new ManageDataClickListener(this, 4));
        fendariaButton.syncButton.setOnClickListener(v -> {
            if (fendariaConnected) openDataSource(this); else Fendaria.beginAuthorization(this);
        });

        bleToggle = new ChoiceButton(this, null);
        bleToggle.setText("Bluetooth");
        bleToggle.setOnClickListener(new ManageDataClickListener(this, 0));
        list.addView(bleToggle);
        bleDevicesList = new LinearLayout(this);
        bleDevicesList.setOrientation(LinearLayout.VERTICAL);
        list.addView(bleDevicesList);
        ChoiceButton scanButton = new ChoiceButton(this, null);
        scanButton.setText("+");
        scanButton.setOnClickListener(new ManageDataClickListener(this, 2));
        list.addView(scanButton);

        libreNfcButton = new ChoiceButton(this, null);
        libreNfcButton.setText("Libre NFC");
        libreNfcButton.setActivated(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_ENABLE_LIBRE_NFC", false));
        libreNfcButton.setOnClickListener(new ManageDataClickListener(this, 1));
        list.addView(libreNfcButton);

        importButton = new TextView(this);
        importButton.setText(R.string.import_title);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_IMPORT_FILE);
            }
        });
        list.addView(importButton);

        TextView deleteAll = new TextView(this);
        deleteAll.setText(R.string.delete);
        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAllDialog(ManageDataActivity.this);
            }
        });
        list.addView(deleteAll);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }

    /** Adds the row of one data source; its sync button syncs the linked sources. */
    private LinkedDataSourceButton addSource(LinearLayout list, String name) {
        LinkedDataSourceButton button = new LinkedDataSourceButton(this, null);
        button.tag = name;
        button.syncButton.setText(name);
        button.syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDataSource(ManageDataActivity.this);
            }
        });
        list.addView(button);
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        dropboxConnected = PreferenceHelper.isDropboxEnabled();
        googleFitConnected = PreferenceHelper.isGoogleFitEnabled();
        fitbitConnected = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_use_fitbit", false);
        fendariaConnected = PreferenceHelper.isUseFendaria();
        updateNightscoutStatus();
        updateDropboxStatus();
        updateGoogleFitStatus();
        updateFitbitStatus();
        updateFendariaStatus();
        refreshBleDevices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_BLE_PERMISSIONS) bleToggle.setExpanded(granted);
    }

    /** Imports the picked file (ImportTask, as a CSV file), or goes on with Google Fit's permissions. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMPORT_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            UiHelper.showProgressTask(this, new ImportTask(this, "csv", data.getData()), getString(R.string.import_title), getString(R.string.importing_title));
        }
        if (requestCode != REQUEST_GOOGLE_FIT) return;
        if (resultCode == RESULT_OK) googleFitHelper.diaryStore.onConnected(null);
        else googleFitHelper.dataStore.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_FAILED));
    }

    /** Asks for the Google Fit permissions the account lacks; once it has them, Fit is in use. */
    public final void connectGoogleFit() {
        GoogleSignInAccount account = googleFitHelper.getGoogleAccount();
        if (GoogleSignIn.hasPermissions(account, googleFitHelper.fitnessOptions)) {
            googleFitHelper.diaryStore.onConnected(null);
        } else {
            GoogleSignIn.requestPermissions(this, REQUEST_GOOGLE_FIT, account, googleFitHelper.fitnessOptions);
        }
    }

    public final void updateNightscoutStatus() {
        nightscoutButton.setActivated(PreferenceHelper.isNightscoutEnabled());
    }

    public final void updateDropboxStatus() {
        dropboxButton.setActivated(dropboxConnected);
    }

    public final void updateGoogleFitStatus() {
        googleFitButton.setActivated(googleFitConnected);
    }

    public final void updateFitbitStatus() {
        fitbitButton.setActivated(fitbitConnected);
    }

    public final void updateFendariaStatus() {
        fendariaButton.setActivated(fendariaConnected);
    }

    /** Lists the saved Bluetooth devices. */
    public final void refreshBleDevices() {
        bleDevicesList.removeAllViews();
        for (BLEDevice device : BleServiceStarter.getSavedDevices(this)) {
            ChoiceRow row = new ChoiceRow(this);
            row.choiceButton.setText(device.getName());
            bleDevicesList.addView(row);
        }
    }

    /** Reloads the statistics from the stored entries and updates the home screen widgets. */
    public final void updateWidgets() {
        StatsEngine.getInstance(this).loadStats(EntryStore.getInstance(this).getEntriesLast91Days());
        WidgetIntentReceiver.updateWidgets(this, null);
        SmallWidgetProvider.updateAllWidgets(this);
    }

    /**
     * True when the Bluetooth permissions are granted; otherwise they are requested (the answer
     * comes to onRequestPermissionsResult) and false is returned.
     */
    public final boolean ensureBlePermissions() {
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) return true;
        new ClickDispatcher(18, this, missing.toArray(new String[0])).onClick(null);
        return false;
    }

    /** Syncs the diary with the linked data sources now, behind a progress dialog. */
    public static void openDataSource(ManageDataActivity activity) {
        UiHelper.showProgressTask(activity, new ManageDataActions(activity, 3), activity.getString(R.string.please_wait), activity.getString(R.string.message_loading));
    }

    /** Asks for the word DELETE before all diary data is deleted. */
    public static void showDeleteAllDialog(ManageDataActivity activity) {
        UiHelper.showInputDialog(activity, new ManageDataDialogListener(activity, 2), "", activity.getString(R.string.delete),
                activity.getString(R.string.ok), activity.getString(R.string.cancel), null, -1, "Type DELETE to delete all data.");
    }

    /**
     * Asks for the Nightscout site address, its API secret and how often to sync (every 15 or 30
     * minutes, or every hour when neither is chosen), then imports from it.
     */
    public static void showNightscoutDialog(ManageDataActivity activity) {
        ServingEditor editor = new ServingEditor(activity, R.layout.dialog_serving, "Nightscout");
        editor.listener = new ManageDataDialogListener(activity, 0);
        editor.servingEdit = editor.view.findViewById(R.id.dialog_serving_edit);
        editor.servingEdit.setHint("https://");
        editor.servingSizeEdit = editor.view.findViewById(R.id.dialog_serving_size_edit);
        editor.servingSizeEdit.setHint("API secret");
        ChoiceButton fifteen = new ChoiceButton(activity, null);
        fifteen.setText("15 min");
        ChoiceButton thirty = new ChoiceButton(activity, null);
        thirty.setText("30 min");
        ChoiceButton manual = new ChoiceButton(activity, null);
        manual.setText("0 min");
        ChoiceButton[] group = {fifteen, thirty, manual};
        for (ChoiceButton choice : group) {
            choice.setRadioGroup(group);
            ((LinearLayout) editor.view).addView(choice);
        }
        editor.fifteenMinChoice = fifteen;
        editor.thirtyMinChoice = thirty;
        editor.item = manual;
        editor.show(false, false);
    }

    /** Downloads an export of the diary entries, or of the foods when isFood, in the given format. */
    public static void startExport(BaseActivity activity, String format, boolean isFood, long timestamp) {
        String title = activity.getString(R.string.app_name);
        UiHelper.showProgressTask(activity, new ExportDownloadTask(activity, isFood, timestamp, format, title, "csv".equals(format)),
                title, activity.getString(R.string.message_loading));
    }
}
