/*
 * Routes a tap on a list row to one of five behaviours, chosen by the kind given at construction.
 * Kind 0 picks a BLE device, 1 picks a food search result, 2 loads a logbook row into the entry
 * editor, and 3 opens an entry by its row id. Any other kind selects and edits a reminder. Each
 * branch casts the shared host to the activity type its kind expects, so a kind paired with the
 * wrong host fails with a ClassCastException.
 */
package app.listeners;

import com.garrotix.activities.BaseActivity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import app.core.support.ActionHandler;
import app.database.EntryStore;
import app.database.FoodRepository;
import app.diary.list.Reminder;
import app.diary.list.ReminderAdapter;
import app.ui.ReminderDialog;
import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.activities.BleDeviceScanActivity;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.LogbookActivity;
import com.garrotix.activities.RemindersActivity;
import com.garrotix.comm.dto.food.FoodDetails;

public final class AdapterItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Selects the switch branch. Any value other than 0 to 3, negatives included, falls to the
     * reminder branch.
     */
    public final int kind;
    public final BaseActivity host;

    public AdapterItemClickListener(BaseActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        BaseActivity host = this.host;
        switch (kind) {
            case 0: {
                BluetoothDevice device = (BluetoothDevice) parent.getItemAtPosition(position);
                // A null item returns before the scan-stop step below, so the scan keeps running.
                if (device == null) {
                    return;
                }
                int state = BleDeviceScanActivity.initialState;
                BleDeviceScanActivity activity = (BleDeviceScanActivity) host;
                try {
                    // The choice is stored on the activity before pairing starts, so it is kept
                    // even when the calls below throw.
                    activity.selectedDevice = device;
                    // 12 == BluetoothDevice.BOND_BONDED
                    if (device.getBondState() == 12 || (device.getName() != null && device.getName().contains("veldaria"))) {
                        // Devices that are already bonded, or whose name contains the given
                        // substring, go straight to pairSelectedDevice. All others start Android's
                        // bonding first.
                        activity.pairSelectedDevice();
                    } else {
                        device.createBond();
                    }
                } catch (Exception e) {
                    // A failure is only logged, and the scan is still stopped below.
                    e.printStackTrace();
                }
                // Any device choice ends a running scan, whether or not pairing worked.
                if (activity.scanning) {
                    activity.leScanner.stopScan(activity.scanCallback);
                    BleDeviceScanActivity.updateScanViews(activity, false);
                    return;
                }
                return;
            }
            case 1: {
                FoodDetails food = (FoodDetails) parent.getItemAtPosition(position);
                // Rows typed "error" do nothing. A "more" row runs the search again with the
                // current text instead of opening a product.
                if (food.food.food_type.equalsIgnoreCase("error")) {
                    return;
                }
                if (food.food.food_type.equalsIgnoreCase("more")) {
                    CalculatorActivity calculatorActivity = (CalculatorActivity) host;
                    // A searchSource of 9 takes the scheduled search path. Any other value
                    // takes the external food search.
                    if (calculatorActivity.searchSource == 9) {
                        calculatorActivity.scheduleSearch(calculatorActivity.searchEdit.getText().toString(), false);
                        return;
                    }
                    String query = calculatorActivity.searchEdit.getText().toString();
                    CalculatorActivity.searchExternalSource(calculatorActivity, query, calculatorActivity.searchSource);
                    return;
                }
                CalculatorActivity calculatorActivity2 = (CalculatorActivity) host;
                // A real product loads its details through ActionHandler code 9 behind a progress
                // dialog whose title names the food's source.
                UiHelper.showProgressTask(calculatorActivity2, new ActionHandler(calculatorActivity2, food, 9), calculatorActivity2.getString(R.string.loading_product_details, FoodRepository.sourceName(food.food.external_source_code)), calculatorActivity2.getString(R.string.please_wait));
                return;
            }
            case 2: {
                LogEntryActivity activity = (LogEntryActivity) host;
                // The row is highlighted first. The cursor row is then turned into the current
                // entry, and photoLoaded is cleared before fillFromEntry fills the form from it.
                activity.logbookView.setSelectedPos(position);
                activity.currentEntry = EntryStore.entryFromCursor((Cursor) parent.getItemAtPosition(position));
                activity.selectedItemPos = position;
                activity.photoLoaded = false;
                activity.fillFromEntry();
                return;
            }
            case 3: {
                LogbookActivity activity = (LogbookActivity) host;
                Intent intent = new Intent(activity, LogEntryActivity.class);
                // The adapter's row id, not the position, tells LogEntryActivity which entry to
                // open.
                intent.putExtra("ENTRY_ID", id);
                activity.startActivity(intent);
                return;
            }
            default: {
                RemindersActivity remindersActivity = (RemindersActivity) host;
                ReminderAdapter adapter = remindersActivity.adapter;
                // The selection is stored on the adapter and the list is redrawn so the row shows
                // as selected. The stored value is then read back, and -1 means no reminder is
                // chosen.
                adapter.selectedPosition = position;
                adapter.notifyDataSetChanged();
                remindersActivity.listView.invalidateViews();
                int sel = remindersActivity.adapter.selectedPosition;
                if (sel != -1) {
                    Reminder reminder = remindersActivity.adapter.getItem(sel);
                    boolean repeating = reminder.repeating;
                    // Repeating reminders get the range title. One-time reminders get the
                    // single-reminder title.
                    ReminderDialog.showEditDialog(remindersActivity, remindersActivity.getString(repeating ? R.string.reminders_range : R.string.reminder_one), reminder, reminder.repeating, true);
                    return;
                }
                return;
            }
        }
    }
}
