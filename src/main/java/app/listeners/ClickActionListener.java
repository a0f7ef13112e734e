/*
 * Handles three kinds of click: kind 0 asks MainActivity for the permissions listed in data, kind
 * 1 opens the medication edit dialog for index with data as its text, and any other kind selects a
 * history row after closing any row left open by a swipe.
 */
package app.listeners;

import android.view.View;

import com.garrotix.activities.MainActivity;
import com.garrotix.activities.setup.MedicationPage;

import app.billing.tasks.ActionDialogHandler;
import androidx.core.app.ActivityCompat;
import app.database.LogEntry;
import app.diary.list.HistoryAdapter;
import app.diary.list.SelectionListener;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;
import app.setup.listeners.SetupCallbackListener;
import ru.rambler.libs.swipe_layout.SwipeLayout;

import java.util.ArrayList;

public final class ClickActionListener implements View.OnClickListener {
   public final int kind;

   /**
    * host, index and data mean different things per kind: activity, page or adapter; a counter or
    * position; a permission list, text or LogEntry.
    */
   public final Object host;
   public final int index;
   public final Object data;

   public ClickActionListener(Object host, int index, Object data, int kind) {
      this.kind = kind;
      this.host = host;
      this.index = index;
      this.data = data;
   }

   @Override
   public void onClick(View view) {
      switch(kind) {
      case 0:
         MainActivity activity = (MainActivity)host;
         int index = this.index;
         // Only index 0 records the count, so the value written is always 1.
         if (index == 0) {
            TaggedHolder prefs = PrefsHelper.edit(activity);
            prefs.putIntPref(index + 1, "ASKED_NOTIFICATIONS_PERMISSION_COUNT");
            prefs.commitEdits();
         }
         ArrayList<String> list = (ArrayList<String>)data;
         // 456 is the request code the permission result comes back with.
         ActivityCompat.requestPermissions(activity, list.toArray(new String[0]), 456);
         return;
      case 1:
         androidx.fragment.app.FragmentActivity dlgActivity = ((MedicationPage)host).getActivity();
         SetupCallbackListener listener = new SetupCallbackListener(1, this);
         ActionDialogHandler.showEditDialog(dlgActivity, this.index, (String)this.data, listener);
         return;
      default:
         // the first click only arms the handler
         if (HistoryAdapter.swipeEnabledDefault) {
            HistoryAdapter adapter = (HistoryAdapter)host;
            SwipeLayout openLayout = HistoryAdapter.openSwipeLayout;
            if (openLayout != null) {
               openLayout.reset();
            }
            // The open-row state is static and shared by all rows, so it is cleared before the
            // selection is reported with the entry's externalId.
            HistoryAdapter.openSwipeLayout = null;
            HistoryAdapter.openItemId = -1L;
            HistoryAdapter.swipeOffset = 0;
            SelectionListener selectionListener = adapter.listener;
            long externalId = ((LogEntry)this.data).externalId;
            selectionListener.onItemSelected(this.index, externalId);
         } else {
            HistoryAdapter.swipeEnabledDefault = true;
         }
      }
   }
}
