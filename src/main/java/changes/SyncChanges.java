package changes;

import android.content.Context;

import java.util.List;

import app.database.LogEntry;
import app.insulin.PreferenceHelper;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

/**
 * Changes that arrived from other devices in a sync, as shown in the sync notification: the
 * newest entries, the foods, and the counts of changed and deleted foods.
 */
public final class SyncChanges {
    public List entries;
    public List foods;
    public int foodCount;
    public int deletedFoodCount;

    /** Date and the glucose, carbs and insulin of entry i, as formatted text. */
    public CharSequence getEntryText(Context context, int i) {
        LogEntry entry = (LogEntry) entries.get(i);
        StringBuilder sb = new StringBuilder("<b>").append(UiHelper.formatDate(entry.timestamp)).append("</b>");
        if (entry.glucose > 0) {
            sb.append(" ").append(AppUtils.formatTrimmed(entry.glucose, 1)).append(" ").append(PreferenceHelper.getGlucoseUnit());
        }
        if (entry.carbohydrates > 0) {
            sb.append(" ").append(AppUtils.formatTrimmed(entry.carbohydrates, 1)).append(" ").append(PreferenceHelper.getCarbsUnitShort(false));
        }
        if (entry.insulinDose > 0) {
            sb.append(" ").append(AppUtils.formatTrimmed(entry.insulinDose, 1)).append(" U");
        }
        return UiHelper.toSpanned(sb.toString());
    }

    /** How many foods were changed and deleted. */
    public String getFoodSummary(Context context) {
        return "Foods: " + foodCount + " updated, " + deletedFoodCount + " deleted";
    }
}
