/*
 * Click listener for the Nightscout data source on the data management screen. Mode 0 runs an
 * ActionRunner behind a progress dialog when Nightscout is enabled in preferences, and otherwise
 * shows the Nightscout dialog. Every other mode shows a confirmation dialog titled with the reset
 * strings and hands the answer to ManageDataActions. The activity used for each dialog and task
 * comes from the holder, not from the clicked view.
 */
package app.ui;

import android.view.View;

import app.billing.tasks.ActionRunner;
import app.insulin.PreferenceHelper;
import app.listeners.ManageDataActions;
import app.listeners.ManageDataDialogListener;
import app.ui2.UiHelper;

import com.garrotix.R;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.fragments.LinkedDataSourceButton;

import java.util.HashMap;

public final class NightscoutClickListener implements View.OnClickListener {
    public final int mode;
    public final ManageDataDialogListener holder;

    public NightscoutClickListener(LinkedDataSourceButton trigger, ManageDataDialogListener holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        ManageDataDialogListener dialog = this.holder;
        switch (mode) {
            case 0: {
                boolean nightscoutEnabled = PreferenceHelper.isNightscoutEnabled();
                ManageDataActivity activity = dialog.activity;
                if (nightscoutEnabled) {
                    HashMap dataSources = ManageDataActivity.sourceIds;

                    // The progress dialog is titled Nightscout and shows the download-from-URL
                    // hint while the ActionRunner built with 10 runs.
                    UiHelper.showProgressTask(activity, new ActionRunner(activity, 10), "Nightscout", activity.getString(R.string.settings_download_from_url_hint));
                } else {
                    ManageDataActivity.showNightscoutDialog(activity);
                }
                return;
            }
            default: {
                HashMap dataSources = ManageDataActivity.sourceIds;
                ManageDataActivity activity = dialog.activity;
                // ManageDataActions with mode 0 receives the confirmation. The title and message
                // resources each take Nightscout as their format argument.
                UiHelper.showConfirmDialog(activity, new ManageDataActions(activity, 0), activity.getString(R.string.settings_reset_dialog_title, "Nightscout"), activity.getString(R.string.settings_reset_dialog_message, "Nightscout"));
                return;
            }
        }
    }
}
