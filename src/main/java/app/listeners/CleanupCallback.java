/*
 * Answers a dialog's buttons in one of two roles, chosen by type. With type 0, context must be a
 * ManageDataActivity and dateFormat a SimpleDateFormat. In that role OK deletes stored entries and
 * photo files older than timestamp, shows the cut-off date in a toast and hands screen orientation
 * back to the system, while cancel and neutral only hand orientation back. With any other type,
 * cancel closes the swipe row that HistoryAdapter tracks in static fields, neutral does nothing,
 * and OK posts a follow-up action to a Handler.
 */
package app.listeners;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.Toast;

import com.garrotix.activities.ManageDataActivity;

import java.io.File;
import java.text.SimpleDateFormat;

import ru.rambler.libs.swipe_layout.SwipeLayout;

import app.database.EntryStore;
import app.diary.list.HistoryAdapter;
import app.insulin.PreferenceHelper;
import app.ui2.AppUtils;
import app.ui2.DialogCallback;
import app.ui2.UiHelper;

public final class CleanupCallback implements DialogCallback {
    public final int type;
    public final Object context;
    public final long timestamp;
    /**
     * Held as Object and cast only in the type 0 path, so other types may pass any value,
     * including null.
     */
    public final Object dateFormat;

    public CleanupCallback(Object context, long timestamp, Object dateFormat, int type) {
        this.type = type;
        this.context = context;
        this.timestamp = timestamp;
        this.dateFormat = dateFormat;
    }

    private void clearState() {
    }

    @Override
    public final void onCancel() {
        switch (this.type) {
            case 0:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    ((ManageDataActivity) this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    return;
                }
            default:
                {
                    // Resets the swipe state shared through HistoryAdapter's static fields to no
                    // layout, item id -1 and offset 0; a null layout skips only the reset call.
                    SwipeLayout openLayout = HistoryAdapter.openSwipeLayout;
                    if (openLayout != null) {
                        openLayout.reset();
                    }
                    HistoryAdapter.openSwipeLayout = null;
                    HistoryAdapter.openItemId = -1L;
                    HistoryAdapter.swipeOffset = 0;
                    return;
                }
        }
    }

    @Override
    public final void onNeutral() {
        switch (this.type) {
            case 0:
                {
                    BitmapDrawable icon = UiHelper.scaledIcon;
                    ((ManageDataActivity) this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public final void onOK() {
        switch (this.type) {
            case 0:
                {
                    ManageDataActivity manageDataActivity = (ManageDataActivity) this.context;
                    EntryStore entryStore = EntryStore.getInstance(manageDataActivity);
                    long timestamp = this.timestamp;
                    entryStore.deleteOldEntries(timestamp);
                    String absolutePath = UiHelper.getPhotoDir(manageDataActivity, PreferenceHelper.getCurrentUserId()).getAbsolutePath();
                    String tag = AppUtils.encodedTag;
                    File photoDir = new File(absolutePath);
                    // remove photos older than the cut-off time
                    if (photoDir.exists() && photoDir.isDirectory()) {
                        // Deletes by modification time, strictly before the cut-off, so a file
                        // last modified at exactly timestamp is kept. Both values are milliseconds
                        // since the epoch.
                        for (File file : photoDir.listFiles()) {
                            if (file.lastModified() < timestamp) {
                                file.delete();
                            }
                        }
                    }
                    Resources resources = manageDataActivity.getResources();
                    // The long is boxed, and DateFormat formats a Number as milliseconds since the
                    // epoch; the result fills the string resource's format argument.
                    Toast.makeText(manageDataActivity, resources.getString(2131887493, ((SimpleDateFormat) this.dateFormat).format(timestamp)), Toast.LENGTH_LONG).show();
                    manageDataActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    return;
                }
            default:
                {
                    // new Handler() binds to the calling thread's Looper, so ActionRunnable code
                    // 21 runs later on that thread, after this callback has returned.
                    new Handler().post(new ActionRunnable(this, 21));
                    return;
                }
        }
    }
}
