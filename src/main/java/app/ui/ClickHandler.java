/*
 * Serves as one click listener for many unrelated views, choosing its action from the kind number
 * it was built with. target holds the object that action needs and is cast to the type kind
 * expects, so a kind paired with the wrong object throws ClassCastException. The actions switch
 * input modes, start searches, open activities, send dialog messages, cancel tasks and save
 * preferences. Any kind not listed in the switch falls through to the HistoryAdapter action.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.login.DeviceAuthDialog;
import com.garrotix.R;
import com.garrotix.activities.BleDeviceScanActivity;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.activities.RSSActivity;
import com.garrotix.activities.SubscriptionsActivity;
import com.garrotix.activities.WebViewFullScreenActivity;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.DateTimeInputFragment;
import com.garrotix.fragments.FoodBEDCAView;
import com.garrotix.fragments.FoodUSDAView;
import com.garrotix.fragments.ImageButton;
import com.garrotix.fragments.NewsBadgeButton;
import com.garrotix.fragments.TimeSpanSelectionView;
import com.galrivik.barcodereader.BarcodeCaptureActivity;

import app.analytics.PatternsFragment;
import app.database.FoodSource;
import app.diary.list.HistoryAdapter;
import app.diary.list.SelectionListener;
import app.billing.tasks.ActionRunner;
import app.billing.tasks.MultiTypeHolder;
import app.billing.tasks.ProfileTaskRunner;
import app.dialog.DialogController;
import com.garrotix.activities.BaseActivity;
import app.listeners.DrawerToggleListener;
import app.logentry.LogEntryAdvancedFragment;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;
import app.ui2.SubscriptionManager;
import app.ui2.UiHelper;
import app.work.CancellableTask;

import java.util.ArrayList;

/**
 * Each instance is fixed to one action by kind, with target as the receiver of that action.
 */
public final class ClickHandler implements View.OnClickListener {

    public final int kind;
    public final Object target;

    /**
     * owner is not stored; this constructor always selects kind 6 with the runner as target.
     */
    public ClickHandler(ActionCompat owner, ProfileTaskRunner runner) {
        this.kind = 6;
        this.target = runner;
    }

    public ClickHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                DateTimeInputFragment f = (DateTimeInputFragment)target;
                ChoiceButton ampmButton = f.ampmButton;

                // Flips the selection between 0 and 1; any other value also becomes 0.
                ampmButton.setSelection(ampmButton.getSelection() == 0 ? 1 : 0);
                // The label follows the new selection, with 0 meaning AM and anything else PM.
                f.ampmButton.setText(f.getContext().getString(f.ampmButton.getSelection() == 0 ? R.string.label_am : R.string.label_pm));
                return;
            }

            case 1: {
                ServingEditor field = (ServingEditor)target;

                // The chosen item is reported to an ItemSelectionListener built with this handler
                // and mode 0.
                UiHelper.showChoiceDialog(field.context, field.context.getString(R.string.label_calories), (TextView) field.infoLink, (String[])field.fifteenMinChoice, new ItemSelectionListener(this, 0));
                return;
            }

            case 2: {  // search bedca
                MultiTypeHolder holder = ((FoodBEDCAView)target).foodData;

                CalculatorActivity CA = (CalculatorActivity)holder.secondary;

                // The source fields are set before the search starts, so searchExternalSource runs
                // with BEDCA selected.
                CA.usingPrivateSearch = true;
                CA.activeSource = FoodSource.BEDCA;
                CA.sourceName = "BEDCA";
                UiHelper.hideKeyboard(CA, CA.searchEdit);
                CalculatorActivity.searchExternalSource(CA, CA.searchEdit.getText().toString(), 0);

                // The dialog is optional; when it is null the search still runs and only the
                // dismiss is skipped.
                Dialog d = (AlertDialog)holder.primary;

                if (d != null) {
                    d.dismiss();
                }
                return;
            }

            case 3: {  // search usda
                ActionRunner runner = ((FoodUSDAView)target).source;
                CalculatorActivity CA = (CalculatorActivity)runner.owner;

                CA.usingPrivateSearch = true;
                CA.activeSource = FoodSource.USDA;
                CA.sourceName = "USDA";
                UiHelper.hideKeyboard(CA, CA.searchEdit);
                CalculatorActivity.searchExternalSource(CA, CA.searchEdit.getText().toString(), 0);

                Dialog d = (AlertDialog)runner.arg;

                if (d != null) {
                    d.dismiss();
                }
                return;
            }

            case 4: {
                TimeSpanController controller = (TimeSpanController)target;

                ArrayList spans = (ArrayList) controller.spans;
                spans.clear();
                // ensureFirstSpan must run right after the clear, because spans.get(0) on the next
                // line would fail on an empty list.
                controller.ensureFirstSpan();
                controller.relayoutSpans((TimeRowView) spans.get(0));
                controller.updateSummaryText();
                controller.updateOkButton();
                return;
            }

            case 5: {
                ImageButton b = (ImageButton)target;

                b.getClass();
                return;
            }

            case 6: {
                ManageDataActivity DMA = (ManageDataActivity)((ProfileTaskRunner)target).target;

                DMA.getClass();
                throw null;
            }

            case 7: {
                Context context = ((NewsBadgeButton)target).getContext();

                // CLEAR_TOP reuses an RSSActivity already in the back stack and removes the
                // activities above it.
                Intent sub = new Intent(context, RSSActivity.class);
                sub.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(sub);
                return;
            }

            case 8: {
                TimeSpanSelectionView.openDialog((TimeSpanSelectionView)target);
                return;
            }

            case 9: {
                ((EditText)target).setText("");
                return;
            }

            case 10: {
                Context context = (FragmentActivity)target;
                SubscriptionManager.openSubscriptions(context, context.getString(R.string.more_recipesubs_description), context.getString(R.string.mealplanner_pricedays));
                return;
            }

            case 11: {
                Activity activity = (BarcodeCaptureActivity)target;

                // Hands result code 16 to the caller before the activity closes.
                activity.setResult(16);
                activity.finish();
                return;
            }

            case 12: {
                CancellableTask task = (CancellableTask)target;

                task.cancel();
                return;
            }

            case 13: {
                DeviceAuthDialog d = (DeviceAuthDialog)target;

                // The SDK's cancel handler is not public; dismissing the dialog ends the login.
                d.dismiss();
                return;
            }

            case 14: {
                DrawerToggleListener listener = (DrawerToggleListener)target;

                listener.getClass();
                listener.toggleDrawer();
                return;
            }

            case 15: {
                DialogController controller = (DialogController)target;

                Message message = null;

                // Matches the clicked view to one of three buttons; a button with no stored
                // message sends nothing.
                if (view == controller.firstButton && controller.firstMessage != null) {
                    // Message.obtain copies the stored message, because a Message can be sent only
                    // once and the original must stay usable for later clicks.
                    message = Message.obtain(controller.firstMessage);
                } else if (view == controller.secondButton && controller.secondMessage != null) {
                    message = Message.obtain(controller.secondMessage);
                } else if (view == controller.thirdButton && controller.thirdMessage != null) {
                    message = Message.obtain(controller.thirdMessage);
                }

                if (message != null) {
                    message.sendToTarget();
                }

                // Every click, whichever button it was, also sends message 1 with the dialog to
                // the controller's handler.
                controller.handler.obtainMessage(1, controller.dialog).sendToTarget();
                return;
            }

            case 16: {
                // The share dialog fragment of the Facebook SDK; its dialog is closed.
                androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment)target;

                f.getDialog().dismiss();
                return;
            }

            case 17: {
                BleDeviceScanActivity svt = (BleDeviceScanActivity)target;

                // The device list is emptied before scanning starts again, so results from the
                // last scan are not shown.
                svt.deviceAdapter.clear();
                svt.startScanning();
                return;
            }

            case 18: {
                BaseActivity activity = (BaseActivity)target;

                try {
                    // Builds an intent for the stored pending action and passes the stored session
                    // as the "Session" extra.
                    Intent largeHeap = new Intent(BaseActivity.pendingAction);

                    largeHeap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    largeHeap.putExtra("Session", BaseActivity.pendingSession);
                    activity.startActivity(largeHeap);
                    activity.onActionLaunched();
                    // The pending state is cleared only after startActivity returns, so when no
                    // app handles the action it stays set and the toast below names it.
                    BaseActivity.actionPending = false;
                    BaseActivity.pendingAction = null;
                    BaseActivity.pendingSession = null;
                } catch(Exception e) {
                    UiHelper.showToast(activity, "No App found for action: " + BaseActivity.pendingAction);
                }
                return;
            }

            case 19: {
                Context context = ((RSSActivity)target);

                Intent sponsorIntent = new Intent(context, WebViewFullScreenActivity.class);
                sponsorIntent.putExtra("CONTENT_TITLE", context.getString(R.string.label_newslabel));
                sponsorIntent.putExtra("CONTENT_URL", "https://news-site.example/blog/");
                // The refresh flag is cleared before the web view opens.
                RSSActivity.refreshPending = false;
                context.startActivity(sponsorIntent);
                return;
            }

            case 20: {
                ((WebViewFullScreenActivity)target).finish();
                return;
            }

            case 21: {
                PatternsFragment pf = (PatternsFragment)target;
                Intent intent = new Intent(pf.activity, SubscriptionsActivity.class);
                pf.startActivity(intent);
                return;
            }

            case 22: {
                LogEntryAdvancedFragment f = (LogEntryAdvancedFragment)target;

                // getActivity() returns null once the fragment is detached; the labels and the
                // saved unit choice are then left unchanged.
                if ((LogEntryActivity)f.getActivity() != null) {
                    ((LogEntryActivity)f.getActivity()).applyInputLabels();
                    TaggedHolder prefs = PrefsHelper.edit(f.getActivity());
                    // Saves whether the US-units choice is activated under "lab_us_units";
                    // commitEdits writes the change.
                    prefs.putBooleanPref("lab_us_units", ((LogEntryActivity)f.getActivity()).usUnitsChoice.isActivated());
                    prefs.commitEdits();
                }
                return;
            }

            // Handles every kind not listed above: the id from the static openItemId goes to the
            // adapter's listener, and nothing happens when that listener is null.
            default: {
                HistoryAdapter adapter = (HistoryAdapter)target;

                long id = HistoryAdapter.openItemId;
                SelectionListener listener = adapter.listener;
                if (listener != null) {
                    listener.onItemChanged(adapter, id);
                }
            }
        }
    }
}
