/*
 * Collects an ordered list of intents for a back stack and turns them into one PendingIntent that
 * launches them as a fresh task. Parents are added through the manifest's parent chain, and the
 * list must be non-empty before building.
 */
package app.compat;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class TaskStack implements Iterable {
    public final Context context;
    public final ArrayList intents;

    public TaskStack(Context context) {
        this.context = context;
        this.intents = new ArrayList();
    }

    public final void addParentStack(ComponentName componentName) {
        Context context = this.context;
        ArrayList arrayList = this.intents;
        // Every parent is inserted at this fixed index, so each higher ancestor lands before the
        // last: for A with parent B whose parent is C, the list gains C then B.
        int size = arrayList.size();
        try {
            Intent a = NavUtils.getParentActivityIntent(context, componentName);
            while (a != null) {
                arrayList.add(size, a);
                a = NavUtils.getParentActivityIntent(context, a.getComponent());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A parent that cannot be resolved is rethrown as an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public final PendingIntent buildPendingIntent() {
        ArrayList arrayList = this.intents;
        if (arrayList.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
        }
        Intent[] intentArr = (Intent[]) arrayList.toArray(new Intent[0]);
        // Only a copy of the first intent gets the flags, which clear any existing task so the
        // stack starts from its root.
        intentArr[0] = new Intent(intentArr[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // Request code 0 with FLAG_UPDATE_CURRENT makes an equal existing PendingIntent take the
        // new extras.
        return PendingIntent.getActivities(this.context, 0, intentArr, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, null);
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return this.intents.iterator();
    }
}
