/*
 * Builds and holds static lookup tables that map category ids, names and list positions to each
 * other. reload fills them in a fixed order: built-in names from resources by id, then built-in
 * categories in resource display order, then user categories read from categories_table, then
 * category 8 as the final entry. The getters read those shared maps, so they give useful answers
 * only after reload has run. saveCategory gives a new category an id and timestamp, then inserts
 * it or updates the stored row.
 */
package app.database;

import app.insulin.PreferenceHelper;
import app.ui2.UiHelper;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;

import com.garrotix.comm.dto.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class CategoryCache {
    /**
     * Built-in names indexed by category id, taken from a resource string array during reload.
     */
    public static String[] defaultCategoryNames;
    public static final HashMap idToName = new HashMap();
    public static final HashMap nameToId = new HashMap();
    public static final HashMap positionToName = new HashMap();
    public static final HashMap positionToId = new HashMap();
    public static final HashMap idToPosition = new HashMap();
    public static String[] categoryNames = null;
    public static ArrayList categories = null;
    /**
     * User categories keyed by their input_id; only entries that were added to the lookup maps are
     * kept here.
     */
    public static HashMap categoriesById = null;

    /**
     * Unknown ids fall back to the name of category 8, so a deleted user category still shows a
     * label.
     */
    public static String getName(int i) {
        HashMap hashMap = idToName;
        return hashMap.get(Integer.valueOf(i)) != null ? (String) hashMap.get(Integer.valueOf(i)) : (String) hashMap.get(8);
    }

    /**
     * The position must already be in the map; an unknown position gives null, and unboxing it
     * throws.
     */
    public static int getIdForPosition(int i) {
        return ((Integer) positionToId.get(Integer.valueOf(i))).intValue();
    }

    /**
     * Unknown ids map to position 0, the first entry in display order.
     */
    public static int getPositionForId(int i) {
        Integer num = (Integer) idToPosition.get(Integer.valueOf(i));
        if (num != null) {
            return num.intValue();
        }
        return 0;
    }

    /**
     * Every lookup map is cleared before it is refilled, so ids and positions from an earlier load
     * or language do not remain.
     */
    public static void reload(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The category language is applied before the resources are read, so the built-in names
        // come back in that language.
        UiHelper.applyLanguage(applicationContext, "CATEGORIES_LANGUAGE_KEY");
        idToName.clear();
        nameToId.clear();
        positionToName.clear();
        positionToId.clear();
        idToPosition.clear();
        Resources resources = applicationContext.getResources();
        ArrayList arrayList = new ArrayList();
        String[] stringArray = resources.getStringArray(2130903071);
        defaultCategoryNames = stringArray;
        // A built-in category's id is its index in the resource name array.
        for (int i = 0; i < stringArray.length; i++) {
            idToName.put(Integer.valueOf(i), defaultCategoryNames[i]);
            nameToId.put(defaultCategoryNames[i], Integer.valueOf(i));
        }
        // Built-in categories in display order; category 8 is always added last
        int[] intArray = resources.getIntArray(2130903072);
        // position counts only the positions actually assigned, so skipping category 8 leaves no gap.
        int position = 0;
        for (int i = 0; i < intArray.length; i++) {
            if (intArray[i] != 8) {
                String name = defaultCategoryNames[intArray[i]];
                positionToName.put(Integer.valueOf(position), name);
                idToPosition.put(Integer.valueOf(intArray[i]), Integer.valueOf(position));
                positionToId.put(Integer.valueOf(position), Integer.valueOf(intArray[i]));
                arrayList.add(name);
                position++;
            }
        }
        // Reads every category row matching the user filter; rows that categoryFromCursor returns
        // as null are skipped.
        EntryStore entryStore = EntryStore.getInstance(applicationContext);
        String query = "SELECT * FROM categories_table WHERE " + EntryStore.userFilter();
        ArrayList list = new ArrayList();
        entryStore.ensureOpen();
        // The cursor is closed in the finally block even when the query or row parsing throws.
        Cursor cursor = null;
        try {
            cursor = entryStore.database.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Category category = EntryStore.categoryFromCursor(cursor);
                if (category != null) {
                    list.add(category);
                }
                cursor.moveToNext();
            }
        } finally {
            EntryStore.closeCursor(cursor);
        }
        categories = list;
        categoriesById = new HashMap();
        // User-defined categories follow the built-in ones
        Iterator it = categories.iterator();
        while (it.hasNext()) {
            Category category = (Category) it.next();
            // Deleted or unnamed categories get no id, name or position entries, though they
            // remain in the categories list.
            if (!category.deleted && category.name != null && !category.name.isEmpty()) {
                // The long input_id is cast to int to serve as the map key.
                int categoryId = (int) category.input_id;
                idToName.put(Integer.valueOf(categoryId), category.name);
                nameToId.put(category.name, Integer.valueOf(categoryId));
                positionToName.put(Integer.valueOf(position), category.name);
                idToPosition.put(Integer.valueOf(categoryId), Integer.valueOf(position));
                positionToId.put(Integer.valueOf(position), Integer.valueOf(categoryId));
                arrayList.add(category.name);
                categoriesById.put(Integer.valueOf(categoryId), category);
                position++;
            }
        }
        // Category 8 goes at arrayList.size(), which equals the next free position. For example,
        // 10 other built-ins and 2 user categories put it at position 12, so it always ends the
        // list.
        String fallbackName = defaultCategoryNames[8];
        positionToName.put(Integer.valueOf(arrayList.size()), fallbackName);
        idToPosition.put(8, Integer.valueOf(arrayList.size()));
        positionToId.put(Integer.valueOf(arrayList.size()), 8);
        arrayList.add(fallbackName);
        // categoryNames is assigned last and lists the names in position order, ending with
        // category 8.
        String[] names = new String[arrayList.size()];
        categoryNames = names;
        arrayList.toArray(names);
    }

    /**
     * An input_id of 0 marks a new category. A new one without a name is dropped, and a named one
     * gets a generated id.
     */
    public static void saveCategory(FragmentActivity activity, Category category) {
        boolean existing;
        long serverTimeMillis = PreferenceHelper.getServerTimeMillis();
        if (category.input_id == 0) {
            existing = false;
            if (category.name == null || category.name.isEmpty()) {
                return;
            }
            category.input_id = Category.generateInputId();
        } else {
            existing = true;
        }
        // The modification time comes from the server-time preference, not the device clock.
        category.last_modified = serverTimeMillis;
        EntryStore entryStore = EntryStore.getInstance(activity);
        if (existing) {
            // An update that changes zero rows means the row is not stored yet, so it is inserted
            // instead.
            if (entryStore.updateCategory(category) == 0) {
                entryStore.insertCategory(category);
            }
        } else {
            entryStore.insertCategory(category);
        }
    }
}
