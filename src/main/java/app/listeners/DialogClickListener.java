/*
 * Handles two dialogs: kind 0 on MainActivity clears the UPGRADED preference and the activity's
 * current dialog and may run a follow-up task, while any other kind on ManageDataActivity records
 * the date format picked for one entry of csvDateFormats.
 */
package app.listeners;

import com.garrotix.activities.BaseActivity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Pair;

import com.garrotix.activities.MainActivity;
import com.garrotix.activities.ManageDataActivity;

import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;

public final class DialogClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final BaseActivity host;
   public final int index;
   public final Object data;

   public DialogClickListener(BaseActivity host, int index, Object data, int kind) {
      this.kind = kind;
      this.host = host;
      this.index = index;
      this.data = data;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      int index;
      switch(kind) {
      case 0:
         MainActivity activity = (MainActivity)host;
         TaggedHolder prefs = PrefsHelper.edit(activity);
         prefs.removePref("UPGRADED");
         prefs.commitEdits();
         activity.currentDialog = null;
         index = this.index;
         // Index 0 only dismisses; a positive index also runs the MainActivityTask held in data.
         if (index > 0) {
            MainActivityTask task = (MainActivityTask)this.data;
            task.run();
         }

         return;
      default:
         ManageDataActivity activityx = (ManageDataActivity)host;
         Pair[] pairs = activityx.csvDateFormats;
         index = this.index;
         Pair p = pairs[index];
         // which, the tapped item's position, picks the lenient format and is saved under the
         // pair's first value, e.g. tapping item 2 stores 2 under that key.
         pairs[index] = new Pair<>(p.first, activityx.dateFormatsLenient[which]);
         SharedPreferences prefsx = (SharedPreferences)this.data;
         SharedPreferences.Editor edit = prefsx.edit();
         edit.putInt(p.first.toString(), which);
         edit.apply();
      }
   }
}
