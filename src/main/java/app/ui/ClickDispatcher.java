/*
 * Routes clicks from many screens through one View.OnClickListener, where the integer kind picks
 * which branch of onClick runs. Each branch casts host and arg to the types that kind expects. It
 * then opens a screen, shows a dialog, requests permissions or updates a view. host is usually the
 * screen or adapter that owns the clicked view, and arg carries the extra value the action needs,
 * such as a serving, a clinician or a permission list. A listener built with a kind that does not
 * match what host and arg really hold fails with a ClassCastException when clicked.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.ClinicianActivity;
import com.garrotix.activities.CliniciansListActivity;
import com.garrotix.activities.CreateSubAccountActivity;
import com.garrotix.activities.EdamamAnalyzeActivity;
import com.garrotix.activities.EditProfileActivity;
import com.garrotix.activities.FoodEditActivity;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.activities.ProfileActivity;
import com.garrotix.activities.prefs.PreferencesScreenActivity;
import com.garrotix.activities.setup.PersonalInfoFragment;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.comm.dto.ble.BLEDevice;
import com.garrotix.comm.dto.clinician.Clinician;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.Serving;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.FoodEdamamView;
import com.garrotix.fragments.LinkedDataSourceButton;
import com.garrotix.fragments.PreferenceHeader;
import com.garrotix.receivers.RemindersBroadcastReceiver;
import com.galrivik.barcodereader.BarcodeCaptureActivity;

import app.billing.tasks.ActionDialogHandler;
import app.billing.tasks.MultiPurposeHolder;
import app.billing.tasks.MultiTypeHolder;
import app.billing.tasks.ProfileTaskRunner;
import app.core.support.ActionHandler;
import app.database.FoodRepository;
import app.diary.list.Reminder;
import app.diary.list.ReminderAdapter;
import app.insulin.PreferenceHelper;
import com.garrotix.activities.BaseActivity;
import app.listeners.CliniciansAdapter;
import app.listeners.DispatchingCallback;
import app.listeners.ManageDataDialogListener;
import app.listeners.PhotoCaptureActivity;
import app.logentry.LogEntryAdvancedFragment;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;
import app.ui2.AppUtils;
import app.ui2.LoginDialogListener;
import app.ui2.UiHelper;

import pickers.ServingPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

// Shared click listener; the kind selects which action runs.
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Per-kind payload, cast in onClick to whatever that kind needs (a preference key, an
     * EditText, a Serving, a permission array, and so on).
     */
    public final Object arg;
    /**
     * The owner object for the action, cast per kind to a dialog, activity, adapter, fragment or
     * view.
     */
    public final Object host;
    /**
     * Selects the onClick branch: kinds 0 to 21 each have their own case, and any other value
     * falls to the reminder-switch handling in the default branch.
     */
    public final int kind;

    public ClickDispatcher(int kind, Object host, Object arg) {
        this.kind = kind;
        this.host = host;
        this.arg = arg;
    }

    /**
     * Stores the same three fields as the other constructor; only the parameter order differs and
     * arg is typed as a KeyEvent.Callback.
     */
    public ClickDispatcher(KeyEvent.Callback arg, Object host, int kind) {
        this.kind = kind;
        this.arg = arg;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        // Every case returns at its end, so exactly one action runs per click.
        switch (this.kind) {
            case 0: {
                SearchSettingsDialog dialog = (SearchSettingsDialog) host;
                ((EditText) dialog.container).setText("");
                // Stores the dialog's input text under the preference key passed in arg, then
                // commits the edit before the loading count is adjusted and the dialog closes.
                TaggedHolder prefs = PrefsHelper.edit(dialog.context);
                String value = dialog.readInputText();
                prefs.putStringIfEnabled((String) arg, value, true);
                prefs.commitEdits();
                BaseActivity activity = dialog.host;
                if (activity != null) {
                    activity.adjustLoadingCount(true, true);
                }
                dialog.dialog.dismiss();
                return;
            }
            case 1: {
                // With the flag off, a login alert is shown instead of the analysis screen; arg
                // must then be a Context.
                if (!PreferenceHelper.isFeatureFlagEnabled()) {
                    LoginDialogListener listener = new LoginDialogListener((Context) arg, 0);
                    Context ctx = (Context) arg;
                    UiHelper.showAlertDialog(ctx, listener, ctx.getString(2131888119),
                            ctx.getString(2131886926), ctx.getString(2131887182), ctx.getString(2131886404),
                            false);
                } else {
                    ProfileTaskRunner runner = ((FoodEdamamView) host).nutritionData;
                    AlertDialog dialog = (AlertDialog) runner.data;
                    // A dialog kept on the runner is dismissed first, if any, so it does not stay
                    // open behind the screen being launched.
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    CalculatorActivity activity = (CalculatorActivity) runner.target;
                    // 9003 is the request code the calculator activity receives back with the
                    // analysis result.
                    activity.startActivityForResult(new Intent(activity, EdamamAnalyzeActivity.class), 9003);
                }
                return;
            }
            case 2: {
                String sourceName = ((LinkedDataSourceButton) host).tag;
                // Opens the data source through the activity held by the ManageDataDialogListener
                // in arg.
                ManageDataActivity.openDataSource(((ManageDataDialogListener) arg).activity);
                return;
            }
            case 3: {
                ActionCompat handler = (ActionCompat) host;
                ActionDialogHandler dialogHandler = (ActionDialogHandler) arg;

                // The device name fills both the title and message formats of the confirmation
                // dialog; confirming is routed through a DispatchingCallback of kind 15.
                final String deviceName = handler.name;
                DispatchingCallback listener = new DispatchingCallback(dialogHandler, 15);
                Context ctx = (ManageDataActivity) dialogHandler.holder;
                Object[] fmt = {deviceName};
                UiHelper.showConfirmDialog(ctx, listener, ctx.getString(2131888094, fmt), ctx.getString(2131888093, deviceName));
                return;
            }
            case 4: {
                ActionCompat handler = (ActionCompat) host;
                ProfileTaskRunner runner = (ProfileTaskRunner) arg;
                // The device id from the handler goes into the confirm task, while the displayed
                // name comes from the BLEDevice stored on the runner.
                final String bleDeviceID = handler.deviceId;
                MultiTypeHolder task = new MultiTypeHolder(runner, bleDeviceID);
                BLEDevice device = (BLEDevice) runner.data;
                Context ctx = (ManageDataActivity) runner.target;
                Object[] fmt = {device.getName()};
                UiHelper.showConfirmDialog(ctx, task, ctx.getString(2131888094, fmt), ctx.getString(2131888093, device.getName()));
                return;
            }
            case 5: {
                PreferenceHeader header = (PreferenceHeader) host;
                Intent intent = new Intent(header.getContext(), PreferencesScreenActivity.class);
                // The preferences screen reads the "screen_name" extra to decide which screen to
                // show; arg holds that name.
                intent.putExtra("screen_name", (String) arg);
                header.getContext().startActivity(intent);
                return;
            }
            case 6: {
                ReminderDialog dialog = (ReminderDialog) host;
                Context ctx = dialog.context;
                // Shows a choice list of the dialog's repeat labels bound to its repeat button;
                // this dispatcher is handed to the selection listener with kind 3.
                UiHelper.showChoiceDialog(ctx, ctx.getString(2131886874), dialog.repeatButton, dialog.repeatLabels, new ItemSelectionListener(this, 3));
                return;
            }
            case 7: {
                FoodAdapter adapter = (FoodAdapter) host;
                DateRangeDialog dialog = (DateRangeDialog) adapter.host;
                // The ActionHandler is pulled out of the dialog callback's TaggedHolder: its first
                // slot supplies the food and its third slot the calculator that receives it.
                ActionHandler actionHandler = (ActionHandler) ((TaggedHolder) dialog.callback).value;
                ((CalculatorActivity) actionHandler.third).addSelectedFood(((FoodDetails) actionHandler.first).food, (Serving) arg, !FoodRepository.units.contains(((Serving) arg).serving));
                BaseActivity host = dialog.host;
                if (host != null) {
                    host.adjustLoadingCount(true, true);
                }
                // The loading count is adjusted before the dialog is dismissed, matching the order
                // used in kind 0.
                dialog.dialog.dismiss();
                return;
            }
            case 8: {
                EditText text = (EditText) arg;
                String currentText = text.getText().toString();
                // Adds the increment shown on the clicked label to the number already in the
                // field.
                float baseA = AppUtils.parseLocalizedFloat(currentText);
                // The label's first character is dropped and the rest is the increment, e.g. "+2"
                // gives "2".
                String sb = ((TextView) host).getText().toString().substring(1);
                float baseB = 0.0F;
                try {
                    // Example: field "1" and label "+½": parseFloat("½") throws, the switch yields
                    // 0.5, and the field becomes "1.5".
                    baseB = Float.parseFloat(sb);
                } catch (Exception e) {
                    // The label may hold a fraction glyph instead of a number
                    switch (sb) {
                        case "⅛":
                            baseB = 0.125f;
                            break;
                        case "¼":
                            baseB = 0.25f;
                            break;
                        case "⅓":
                            baseB = 0.33f;
                            break;
                        case "½":
                            baseB = 0.5f;
                            break;
                        case "⅔":
                            baseB = 0.67f;
                            break;
                        case "¾":
                            baseB = 0.75f;
                            break;
                        // An unrecognised label leaves baseB at 0, so the field is rewritten with
                        // its own parsed value.
                        default:
                            break;
                    }
                }

                // The sum is written back through float-to-string concatenation, e.g. 1 + 0.33
                // gives "1.33".
                text.setText(baseA + baseB + "");
                return;
            }
            case 9: {
                ArrayList<String> list = (ArrayList) host;
                String[] permissions = new String[0];
                // Passing a zero-length array lets toArray allocate one of the list's exact size.
                String[] array = list.toArray(permissions);
                // Request code 11 is what the photo capture activity receives in its permission
                // result callback; kind 10 uses 2 for the barcode activity, kind 18 uses 456 and
                // kind 21 uses 1111.
                ActivityCompat.requestPermissions((PhotoCaptureActivity) arg, array, 11);
                return;
            }
            case 10: {
                ActivityCompat.requestPermissions((BarcodeCaptureActivity) arg, (String[]) host, 2);
                return;
            }
            case 11: {
                // Acts like a radio group across the calculator's CGM arrow views: every other
                // arrow is deactivated and the clicked one toggles.
                Iterator<ImageView> iterator = ((CalculatorActivity) host).cgmArrowViewMap.values().iterator();
                ImageView imageView = (ImageView) arg;
                while (iterator.hasNext()) {
                    ImageView v = iterator.next();
                    if (v != imageView) {
                        v.setActivated(false);
                    }
                }
                // Tapping the arrow that is already active turns it off, leaving no arrow active.
                imageView.setActivated(!imageView.isActivated());
                ((CalculatorActivity) host).updateTotals(0.0F, 0.0F, 0.0F, 0.0F);
                return;
            }
            case 12: {
                Context context = (CliniciansListActivity) host;
                Intent intent = new Intent(context, ClinicianActivity.class);
                // The clinician is passed as a Gson JSON string under the "Clinician" extra; kind
                // 13 does the same and also sets "ViewOnly" to true.
                intent.putExtra("Clinician", (new Gson()).toJson((Clinician) arg));
                context.startActivity(intent);
                return;
            }
            case 13: {
                CliniciansAdapter adapter = (CliniciansAdapter) host;
                Context ctx = adapter.context;
                Intent intent = new Intent(ctx, ClinicianActivity.class);
                intent.putExtra("Clinician", (new Gson()).toJson((Clinician) arg));
                intent.putExtra("ViewOnly", true);
                adapter.context.startActivity(intent);
                return;
            }
            case 14: {
                EditProfileActivity activity = (EditProfileActivity) host;
                // The date dialog opens on the stored birthday; Calendar.MONTH is zero-based and
                // is passed on unchanged.
                DateDialog.show(activity, activity.getString(2131887543), new DateSetListener(this, 5), activity.birthdayCalendar.get(Calendar.YEAR), activity.birthdayCalendar.get(Calendar.MONTH), activity.birthdayCalendar.get(Calendar.DAY_OF_MONTH));
                return;
            }
            case 15: {
                FoodEditActivity activity = (FoodEditActivity) host;
                IngredientDetails details = (IngredientDetails) arg;
                // Opens the serving picker on the ingredient's current quantity, food and serving;
                // the flag is true when the serving name is not a known unit, and the picker's
                // result goes to a MultiPurposeHolder of kind 9.
                ServingPicker.show(activity, details.ingredient.component_quantity, details.food, details.serving,
                        !FoodRepository.units.contains(details.serving.serving),
                        new MultiPurposeHolder(9, activity, details));
                return;
            }
            case 16: {
                FoodEditActivity activity = (FoodEditActivity) host;
                String title = activity.getString(2131887820);
                ChoiceButton button = activity.servingChoice;
                String[] items = (String[]) arg;
                // This dispatcher is handed to the selection listener with kind 16 for the serving
                // choice list held in arg.
                ItemSelectionListener listener = new ItemSelectionListener(this, 16);
                UiHelper.showChoiceDialog(activity, title, button, items, listener);
                return;
            }
            case 17: {
                LogEntryActivity activity = (LogEntryActivity) host;
                EditText editText = (EditText) arg;

                // A null field makes the click do nothing; otherwise focus is requested before the
                // soft keyboard is shown, since the keyboard attaches to the focused view.
                if (editText != null) {
                    editText.requestFocus();
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
                return;
            }
            case 18: {
                String[] permissions = (String[]) arg;
                ActivityCompat.requestPermissions((ManageDataActivity) host, permissions, 456);
                return;
            }
            case 19: {
                // The clicked row's tag must hold the UserProfile.
                UserProfile profile = (UserProfile) ((ImageTextRow) arg).getTag();
                Context ctx = (ProfileActivity) host;
                String username = profile.user.username;
                // A profile whose username is set gets a confirmation dialog; a null or empty
                // username opens sub-account creation for that user id instead.
                if (username != null && !username.isEmpty()) {
                    UiHelper.showConfirmDialog(ctx, new MultiPurposeHolder(11, ctx, profile), ctx.getString(2131888119),
                            ctx.getString(2131888013));
                } else {
                    Intent intent = new Intent(ctx, CreateSubAccountActivity.class);
                    intent.putExtra("sub_user_id", profile.getUserId());
                    ctx.startActivity(intent);
                }
                return;
            }
            case 20: {
                LogEntryAdvancedFragment fragment = (LogEntryAdvancedFragment) host;
                String dialogTitle = fragment.getString(2131887140);
                ChoiceButton button = ((LogEntryActivity) fragment.getActivity()).mealCategoryButton;
                // The meal category list in arg is bound to the host activity's meal category
                // button; the fragment's activity must be a LogEntryActivity.
                ItemSelectionListener listener = new ItemSelectionListener(this, 23);
                UiHelper.showChoiceDialog(fragment.getActivity(), dialogTitle, button, (String[]) arg, listener);
                return;
            }
            case 21: {
                PersonalInfoFragment fragment = (PersonalInfoFragment) host;
                // Requests the permissions through the fragment's hosting activity.
                ActivityCompat.requestPermissions(fragment.getActivity(), (String[]) arg, 1111);
                return;
            }
            default: {
                // Used for a reminder's enable Switch: the view's tag must hold the Reminder and
                // arg is the row's icon, refreshed by the adapter.
                Reminder reminder = (Reminder) view.getTag();
                Switch button = (Switch) view;
                boolean enabled = button.isChecked();
                reminder.enabled = enabled;
                ImageView imageView = (ImageView) arg;
                ReminderAdapter adapter = (ReminderAdapter) host;
                adapter.updateIcon(imageView, reminder);
                if (!enabled) {
                    new RemindersBroadcastReceiver();
                    Context ctx = adapter.getContext();
                    // Cancelling uses the request id of a copy rebuilt from the reminder's
                    // serialized form; if parsing gives null, no alarm is cancelled.
                    Reminder stored = Reminder.parse(reminder.serialize());
                    if (stored != null) {
                        RemindersBroadcastReceiver.cancelAlarm(ctx, stored.requestId);
                    }
                } else {
                    new RemindersBroadcastReceiver();
                    // Enabling schedules the alarm from the serialized reminder.
                    RemindersBroadcastReceiver.scheduleAlarm(adapter.getContext(), reminder.serialize());
                }
                return;
            }
        }
    }
}
