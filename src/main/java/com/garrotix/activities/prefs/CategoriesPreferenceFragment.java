/*
 * Manages up to MAX_CATEGORIES category slots, stored as serialized strings under pref_category_1
 * onward, plus an "add" entry and a default-category pulldown. On every resume, initCategories
 * blanks and rewrites the slots from CategoryCache.categories and then builds one
 * CategoryPreference per filled slot. onPreferenceChange handles additions, edits and values
 * prefixed with "REMOVE:". It writes them through CategoryCache and EntryStore, then reloads the
 * cache and rebuilds the pulldown. sharedPreferences and r are inherited from
 * BasePreferenceFragment.
 */
package com.garrotix.activities.prefs;

import app.database.CategoryCache;
import app.database.EntryStore;

import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;

import app.ui2.UiHelper;

import app.insulin.PreferenceHelper;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.garrotix.R;
import com.garrotix.comm.dto.Category;
import com.garrotix.fragments.CategoryPreference;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoriesPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.categories_preferences, rootKey);

        UiHelper.applyLanguage(getActivity(), this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();

        // required categories
        initCategories();
    }

    @Override
    public void reloadSummaries() {
        this.updateDefaultCategory();
        for (int i = 1; i <= MAX_CATEGORIES; i++) {
            String key = "pref_category_" + i;
            this.updateCategorySummary(sharedPreferences, key, r);
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // add a new category
        if(preference.getKey().equals("pref_add_category")) {
            // The value is read from sharedPreferences rather than from newValue, so this branch
            // acts only on what is already stored under pref_add_category.
            final String categoryValue = sharedPreferences.getString("pref_add_category", "");

            // only act if valid value is given
            if (!categoryValue.isEmpty()) {
                // determine the first empty slot and use that for the new category
                final int emptySlot = findFirstEmptyCategorySlot();
                // For example, if slots 1 and 2 are filled and slot 3 is empty, the new category
                // goes to pref_category_3.
                final String key = "pref_category_" + emptySlot;
                editor.putString(key, categoryValue);
                // Clearing the add key empties the input for the next addition; apply() updates
                // memory at once and writes to disk in the background.
                editor.remove("pref_add_category");
                editor.apply();

                // add new slot
                addCategory(emptySlot, key);

                // disable further adding
                if(this.getCategoriesCount() >= MAX_CATEGORIES)
                    preference.setEnabled(false);
                else
                    preference.setEnabled(true);

                // add to hashmap and update field
                CategoryCache.saveCategory(getActivity(), Category.parseCategory(categoryValue));
                // The reload must follow saveCategory so that initDefaultCategories rebuilds the
                // pulldown with the new category included.
                CategoryCache.reload(getActivity());
                this.initDefaultCategories();

                this.updateDefaultCategory();
            }
        }

        // handle changed or removed categories
        if(preference.getKey().startsWith("pref_category_")) {
            // parse the data
            String categoryValue = sharedPreferences.getString(preference.getKey(), "");

            if(categoryValue.startsWith("REMOVE:")) {
                removeCategory(preference.getKey());
                getPreferenceManager().findPreference("pref_add_category").setEnabled(true);

                // remove from database now as well
                FragmentActivity context = getActivity();
                // substring(7) skips the seven characters of "REMOVE:", so "REMOVE:42" gives id
                // 42; the value is parsed as a long and then narrowed to int.
                final int id = (int)Long.parseLong(categoryValue.substring(7));
                Category category = (Category) CategoryCache.categoriesById.remove(id);
                // If the id is not in the cache map, the database is left untouched.
                if(category != null) {
                    // flag as deleted and update in database
                    category.deleted = true;
                    category.last_modified = PreferenceHelper.getServerTimeMillis();
                    EntryStore db = EntryStore.getInstance(context);
                    db.updateCategory(category);
                }
            }
            else {
                // save the category to database
                CategoryCache.saveCategory(getActivity(), Category.parseCategory(categoryValue));

                this.updateCategorySummary(sharedPreferences, preference.getKey(), r);
            }

            // update global cache and refresh pulldown menu
            CategoryCache.reload(getActivity());
            this.initDefaultCategories();
            this.updateDefaultCategory();
        }

        if(preference.getKey().startsWith("pref_default_category")) {
            this.updateDefaultCategory();
        }

        // Returning true lets the preference framework persist newValue.
        return true;
    }

    /**
     * The scan has no upper bound; it stops at the first missing or empty key.
     */
    private int findFirstEmptyCategorySlot() {
        String value = sharedPreferences.getString("pref_category_1", null);
        int key = 1;
        while(value != null && !value.isEmpty()) {
            key++;
            String prefTag = "pref_category_" + key;
            value = sharedPreferences.getString(prefTag, null);
        }
        return key;
    }

    private static final int MAX_CATEGORIES = 20;
    /**
     * Counts every non-empty slot from 1 to MAX_CATEGORIES, including slots that come after a gap.
     */
    private int getCategoriesCount() {
        String key;
        String value;
        int count = 0;
        for (int i = 1; i <= MAX_CATEGORIES; i++) {
            key = "pref_category_" + i;
            value = sharedPreferences.getString(key, null);
            if (value != null && !value.isEmpty())
                count++;
        }
        return count;
    }

    private void initCategories() {
        // remove all entries first (to be safe)
        for (int i = 1; i <= MAX_CATEGORIES; i++) {
            String key = "pref_category_" + i;
            removeCategory(key);
        }

        FragmentActivity context = getActivity();
        HashMap idToName = CategoryCache.idToName;

        // now we're saving the entire cache over again
        final TaggedHolder store = PrefsHelper.edit(context);
        // All slots are blanked and then filled in order from the cache, skipping deleted or
        // unnamed entries. For example, a cache of [A deleted, B, C] gives slot 1 = B, slot 2 = C,
        // and the rest empty, so gaps close and numbering restarts on every resume.
        for (int i = 1; i <= MAX_CATEGORIES; i++)
            store.putStringIfEnabled("pref_category_" + i, "", true);

        int i = 0;
        for (Category item : (ArrayList<Category>) CategoryCache.categories) {
            // skip deleted and unnamed categories
            if(item.deleted || item.name == null || item.name.isEmpty())
                continue;

            i++;

            // store the category in the next slot
            String key = "pref_category_" + i;
            store.putStringIfEnabled(key, item.serializeCategory(), true);
        }
        store.commitEdits();

        int k = 0;
        // Stops at the first empty slot; because the slots were just compacted, this adds every
        // filled one.
        for(i = 1; i <= MAX_CATEGORIES; i++) {
            String key = "pref_category_" + i;
            String value = sharedPreferences.getString(key, null);
            if(value == null || value.isEmpty())
                break;
            else {
                // add category
                this.addCategory(i, key);
                k++;
            }
        }

        // disable further adding
        CategoryPreference pref = (CategoryPreference) getPreferenceManager().findPreference("pref_add_category");
        if(k >= MAX_CATEGORIES)
            pref.setEnabled(false);
        else
            pref.setEnabled(true);

        // select default item
        initDefaultCategories();
    }

    /**
     * Adds the new preference to the root screen, titled with the prefsTitleCategoryNumber string
     * plus " #" and the slot number.
     */
    private void addCategory(int key, String prefTag) {
        final PreferenceGroup categories = this.getPreferenceScreen();
        CategoryPreference pref = new CategoryPreference(getActivity(), null);
        pref.setKey(prefTag);
        String number = getActivity().getString(R.string.prefsTitleCategoryNumber) + " #" + key;
        if (!TextUtils.equals(number, pref.getTitle())) {
            pref.setTitle(number);
        }
        pref.setDialogTitle(number);
        categories.addPreference(pref);

        // update summary
        this.updateCategorySummary(sharedPreferences, prefTag, r);
    }

    /**
     * If the slot is not on the screen, its stored value is left in place.
     */
    private void removeCategory(String prefTag) {
        final PreferenceGroup categories = this.getPreferenceScreen();
        CategoryPreference pref = findPreference(prefTag);
        if(pref != null) {
            categories.removePreference(pref);

            // also remove from settings
            final TaggedHolder store = PrefsHelper.edit(getActivity());
            store.removePref(prefTag);
            store.commitEdits();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.prefsTitleCategories;
    }

    public void updateCategorySummary(SharedPreferences preferences, String param, Resources r) {
        final CategoryPreference pref = (CategoryPreference) this.findPreference(param);
        if (pref == null)
            return;

        String value = preferences.getString(param, "");
        // An empty value shows the "slot unused" text instead of being parsed.
        if (!value.isEmpty()) {
            // load category
            Category category = Category.parseCategory(value);
            final String name = category.name;
            pref.setSummary(name);
        } else {
            pref.setSummary(r.getString(R.string.prefSlotUnused));
        }
    }

    /**
     * Index 0 is reserved for "AUTO", so cache position p maps to index p+1. For example, names
     * [Work, Home] give entries [Automatic, Work, Home] and values ["AUTO", id of Work, id of
     * Home].
     */
    public void initDefaultCategories() {
        final ListPreference pref = (ListPreference) getPreferenceManager().findPreference("pref_default_category");

        // fill the pulldown entries and entryValues
        CharSequence[] entries = new CharSequence[CategoryCache.categoryNames.length + 1];
        CharSequence[] entryValues = new CharSequence[CategoryCache.categoryNames.length + 1];
        for (int i = 1; i <= CategoryCache.categoryNames.length; i++) {
            entries[i] = CategoryCache.categoryNames[i-1];
            entryValues[i] = Integer.toString(CategoryCache.getIdForPosition(i - 1));
        }
        entries[0] = getString(R.string.categoryAutomatic);
        entryValues[0] = "AUTO"; // automatic selection

        pref.setEntries(entries);
        pref.setEntryValues(entryValues);
    }

    @SuppressLint("CommitPrefEdits")
    public void updateDefaultCategory() {
        final Preference pref = this.findPreference("pref_default_category");
        if (pref == null)
            return;

        // parse the id and handle the automatic value
        final String idString = sharedPreferences.getString("pref_default_category", "AUTO");
        String displayName;
        // Any stored value other than "AUTO" (compared ignoring case) must be numeric, or parseInt
        // throws NumberFormatException.
        if(!idString.equalsIgnoreCase("AUTO")) {
            int id = Integer.parseInt(idString);
            displayName = CategoryCache.getName(id);
            // A stored id with no name in the cache, such as that of a category just removed, is
            // reset to AUTO with a synchronous commit.
            if(displayName == null) {
                // fallback to automatic
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pref_default_category", "AUTO");
                editor.commit();
                // update
                displayName = getString(R.string.categoryAutomatic);
            }
        }
        else
            displayName = getString(R.string.categoryAutomatic);

        // now also update category summary
        pref.setSummary(displayName);
    }
}
