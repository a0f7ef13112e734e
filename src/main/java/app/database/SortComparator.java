/*
 * One comparator for several item types, with the case chosen by kind at construction. Kind 0
 * orders medications by full name, 1 ItemInfo by position, 2 plain strings, 3 options and 6 choice
 * items by label, 4 views by descending Z, and 5 priority items by priority. Kind 7 and every
 * other value order reminders. Casts follow kind, so comparing items of another type throws
 * ClassCastException.
 */
package app.database;

import android.view.View;

import androidx.core.view.ViewCompat;

import com.garrotix.comm.dto.Medication;

import java.util.Comparator;

import app.diary.list.Reminder;
import app.listeners.ChoiceItem;
import app.model.ItemInfo;
import app.queue.PriorityItem;
import app.ui2.Option;

public final class SortComparator implements Comparator {

public final int kind;

public SortComparator(int kind) {
    this.kind = kind;
}

@Override
public final int compare(Object base, Object anotherObject) {
    int result = 1;
    switch (kind) {
        case 0: {
            Medication arg0 = (Medication) base;
            Medication arg1 = (Medication) anotherObject;
            return arg0.getFullname().compareTo(arg1.getFullname());
        }
        case 1: {
            final ItemInfo i0 = (ItemInfo)base;
            final ItemInfo i1 = (ItemInfo)anotherObject;
            // Ascending position, for example 2 before 5.
            return i0.position - i1.position;
        }
        case 2: {
            final String i0 = (String) base;
            final String i1 = (String) anotherObject;
            return i0.compareTo(i1);
        }
        case 3: {
            final Option i0 = (Option)base;
            final Option i1 = (Option)anotherObject;
            return i0.label.compareTo(i1.label);
        }
        case 4: {
            final View v0 = (View)base;
            final View v1 = (View)anotherObject;

            final float z0 = ViewCompat.getZ(v0);
            final float z1 = ViewCompat.getZ(v1);

            // Descending: the view with the larger Z value sorts first.
            if (z0 > z1) return -1;
            if (z0 < z1) return 1;
            return 0;
        }
        case 5: {
            final PriorityItem d0 = (PriorityItem) base;
            final PriorityItem d1 = (PriorityItem) anotherObject;

            // Lower priority values sort first.
            return d0.priority - d1.priority;
        }
        case 6: {
            final ChoiceItem c0 = (ChoiceItem) base;
            final ChoiceItem c1 = (ChoiceItem) anotherObject;

            return c0.label.compareTo(c1.label);
        }
        case 7:
        default: {
            Reminder arg0 = (Reminder) base;
            Reminder arg1 = (Reminder) anotherObject;

            // Reminders with the same repeating flag order by time; otherwise one-shot reminders
            // come before repeating ones.
            if (arg0.repeating == arg1.repeating) {
                result = arg0.time.compareTo(arg1.time);
            } else {
                if (arg0.repeating) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
            return result;
        }
    }
}
}
