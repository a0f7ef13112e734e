/*
 * Dialog with two behaviours chosen by mode. Mode 1, built for CalculatorActivity, wires four
 * food-source views to the data holders passed in. It shows four ChoiceButtons checked from the
 * stored PREF_EXTERNAL_SOURCE_ON_FOOD_SCREEN value, and confirming makes the calculator update
 * which source is visible. Mode 0 uses a layout from the caller and, on confirm, encodes two
 * choices into a BLEDevice info string, saves the device and finishes the scan activity. Neither
 * mode shows a negative button.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import app.ble.BleServiceStarter;
import app.billing.tasks.ActionRunner;
import app.billing.tasks.MultiPurposeHolder;
import app.billing.tasks.MultiTypeHolder;
import app.billing.tasks.ProfileTaskRunner;
import app.insulin.PreferenceHelper;
import app.listeners.CalculatorDialogCallback;
import app.prefs.TaggedHolder;
import app.ui2.UiHelper;
import app.prefs.PrefsHelper;

import com.garrotix.activities.BleDeviceScanActivity;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.FoodBEDCAView;
import com.garrotix.fragments.FoodEdamamView;
import com.garrotix.fragments.FoodFatsecretView;
import com.garrotix.fragments.FoodUSDAView;

public final class FoodSourceDialog extends BaseDialog {
    public ChoiceButton firstChoice;
    public ChoiceButton fourthChoice;
    /**
     * Set after the super constructor, so it still reads 0 when build calls getNegativeText; both
     * branches return null, so the value doesn't change the buttons.
     */
    public final int mode;
    public View root;
    public ChoiceButton secondChoice;
    public Object data;
    public ChoiceButton thirdChoice;

    /**
     * Mode 0 assigns no choice buttons or data. A caller must set firstChoice, thirdChoice and
     * data (a MultiTypeHolder holding a BLEDevice and a BleDeviceScanActivity) before onConfirm
     * runs.
     */
    public FoodSourceDialog(Context context, int layoutResId, String title) {
        super(context, layoutResId, title);
        this.mode = 0;
    }

    public FoodSourceDialog(CalculatorActivity activity, ProfileTaskRunner nutritionData, MultiPurposeHolder foodData, ActionRunner source, MultiTypeHolder bedcaFoodData, CalculatorDialogCallback data) {
        super(activity, 2131492977, activity.getString(2131886940));
        this.mode = 1;
        this.data = data;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.root = this.view.findViewById(2131296485);
        View edamamContainerTop = this.root.findViewById(2131296911);
        FoodEdamamView edamamView = (FoodEdamamView) this.root.findViewById(2131296913);
        edamamView.applyListener(null);
        edamamView.nutritionData = nutritionData;
        // The compact top and bottom views share one listener class, told apart by index 0 and 1,
        // and each listener holds the view and the nutrition data.
        edamamView.compactTopView.setOnClickListener(new FoodSourceClickListener(edamamView, nutritionData, 0));
        edamamView.compactBottomView.setOnClickListener(new FoodSourceClickListener(edamamView, nutritionData, 1));
        this.firstChoice = (ChoiceButton) this.root.findViewById(2131296912);
        this.firstChoice.setText(activity.getString(2131887852));
        // The stored preference, default 1, picks which button starts checked: 1 the first, 2 the
        // second, 3 the third, 4 the fourth. Any other value leaves all four unchecked.
        this.firstChoice.setChecked(prefs.getInt("PREF_EXTERNAL_SOURCE_ON_FOOD_SCREEN", 1) == 1);
        this.firstChoice.setOnClickListener(new FoodActionListener(this, 0));
        // An Edamam quota of 2 hides the first source.
        edamamContainerTop.setVisibility(PreferenceHelper.getEdamamQuota() != 2 ? View.VISIBLE : View.GONE);
        FoodFatsecretView fatsecretView = (FoodFatsecretView) this.root.findViewById(2131296916);
        fatsecretView.bindHandlers(foodData, null);
        this.secondChoice = (ChoiceButton) this.root.findViewById(2131296915);
        this.secondChoice.setChecked(prefs.getInt("PREF_EXTERNAL_SOURCE_ON_FOOD_SCREEN", 1) == 2);
        this.secondChoice.setOnClickListener(new FoodActionListener(this, 1));
        FoodUSDAView usdaView = (FoodUSDAView) this.root.findViewById(2131296918);
        usdaView.applyListener(null);
        usdaView.source = source;
        this.thirdChoice = (ChoiceButton) this.root.findViewById(2131296917);
        this.thirdChoice.setChecked(prefs.getInt("PREF_EXTERNAL_SOURCE_ON_FOOD_SCREEN", 1) == 3);
        this.thirdChoice.setOnClickListener(new FoodActionListener(this, 2));
        FoodBEDCAView bedcaView = (FoodBEDCAView) this.root.findViewById(2131296910);
        bedcaView.applyListener(null);
        bedcaView.foodData = bedcaFoodData;
        this.fourthChoice = (ChoiceButton) this.root.findViewById(2131296909);
        this.fourthChoice.setChecked(prefs.getInt("PREF_EXTERNAL_SOURCE_ON_FOOD_SCREEN", 1) == 4);
        this.fourthChoice.setOnClickListener(new FoodActionListener(this, 3));
        ChoiceButton[] buttons;
        // When the Edamam quota is 2, the first button is left out of the array and given no
        // group, matching its hidden container. Otherwise all four buttons are given the same
        // four-button array.
        if (PreferenceHelper.getEdamamQuota() != 2) {
            buttons = new ChoiceButton[]{this.firstChoice, this.secondChoice, this.thirdChoice, this.fourthChoice};
            this.firstChoice.setRadioGroup(buttons);
        } else {
            buttons = new ChoiceButton[]{this.secondChoice, this.thirdChoice, this.fourthChoice};
        }
        this.secondChoice.setRadioGroup(buttons);
        this.thirdChoice.setRadioGroup(buttons);
        this.fourthChoice.setRadioGroup(buttons);
        UiHelper.applyTextScale(this.root, PreferenceHelper.getFontScale());
    }

    @Override
    public final String getNegativeText() {
        switch (this.mode) {
            case 0: {
                return null;
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public final boolean onConfirm() {
        switch (this.mode) {
            case 0: {
                // The first choice's activation picks BOLUS over BASAL and the third's picks LEFT
                // over RIGHT; for example, first active and third inactive gives BOLUS|RIGHT.
                boolean bolusActive = this.firstChoice.isActivated();
                boolean leftActive = this.thirdChoice.isActivated();
                MultiTypeHolder holder = (MultiTypeHolder) this.data;
                StringBuilder sb = new StringBuilder();
                sb.append(bolusActive ? "BOLUS" : "BASAL");
                sb.append("|");
                sb.append(leftActive ? "LEFT" : "RIGHT");
                String info = sb.toString();
                BLEDevice device = (BLEDevice) holder.primary;
                device.setInfo(info);
                BleDeviceScanActivity activity = (BleDeviceScanActivity) holder.secondary;
                TaggedHolder prefs = PrefsHelper.edit(activity, "BLE_DEVICES_PREFS");
                // The INITIALIZE_ flag, keyed by device address, is committed before the device is
                // saved and the activity finished.
                prefs.putBooleanPref("INITIALIZE_" + device.getAddress(), true);
                prefs.commitEdits();
                BleServiceStarter.saveDevice(activity, device);
                activity.selectedDevice = null;
                activity.finish();
                return true;
            }
            default: {
                CalculatorDialogCallback data = (CalculatorDialogCallback) this.data;
                int mode = CalculatorActivity.DEFAULT_FLAG;
                // Mode 1 confirms only by asking the calculator to refresh source visibility, and
                // returns true like mode 0.
                data.activity.updateSourceVisibility();
                return true;
            }
        }
    }
}
