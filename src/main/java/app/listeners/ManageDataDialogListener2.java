/*
 * Dialog button handler that starts an import under a progress dialog. It goes from the TaskRunner
 * it holds to that runner's ImportTask and the task's ManageDataActivity, then runs a
 * CallbackDispatcher with mode 23 as the progress work.
 */
package app.listeners;

import android.content.DialogInterface;

import app.callback.CallbackDispatcher;
import app.importing.ImportTask;
import app.task.TaskRunner;
import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.activities.ManageDataActivity;

public final class ManageDataDialogListener2 implements DialogInterface.OnClickListener {
    public final TaskRunner owner;

    public final int code;

    public ManageDataDialogListener2(final TaskRunner owner, final int code) {
        this.owner = owner;
        this.code = code;
    }

    /**
     * Which button was pressed is ignored. owner.target must be an ImportTask whose activity is a
     * ManageDataActivity, or the casts fail.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ImportTask importTask = ((ImportTask) owner.target);
        ManageDataActivity activity = (ManageDataActivity) importTask.activity;
        UiHelper.showProgressTask(activity, new CallbackDispatcher(this, 23), activity.getString(R.string.migrate_title),
                ((ManageDataActivity) ((ImportTask) owner.target).activity).getString(R.string.importing_title));
    }
}
