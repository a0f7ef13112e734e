/*
 * Manages up to 20 user-defined categories stored as strings under pref_category_1 to
 * pref_category_20, with one CategoryPreference row per filled slot. onCreate builds the screen
 * and calls initCategories, which clears old rows, loads categories through CategoryManager and
 * adds rows for consecutive filled slots. onPreferenceChange handles three actions. Text entered
 * in pref_add_category goes into the first empty slot, a slot value starting with "REMOVE:"
 * deletes that category, and any other slot value is saved as an update. After each of these the
 * default-category dropdown is rebuilt from CategoryManager.
 */
package com.garrotix.activities.prefs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.garrotix.R;
import com.garrotix.activities.Preferences;
import com.garrotix.comm.dto.Category;
import com.garrotix.fragments.CategoryPreference;
import com.lorvivel.wtf.CategoryManager;
import com.lorvivel.wtf.PreferenceStore;
import com.lorvivel.wtf.ViewUtils;

public class CategoriesFragment extends Preferences.PreferencesBaseFragment
		implements Preference.OnPreferenceChangeListener {

	@Override
	public String getTitleCategoryKey() {
		return "pref_category_categories";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.categories_preferences);
		hideTitleCategoryOnDualPane();

		ViewUtils.logScreen(getClass().getName(), getActivity());

		initCategories();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Rows are rebuilt from scratch. Each existing slot row is removed, categories are loaded, and
	 * rows are re-added only for the run of filled slots starting at slot 1.
	 */
	private void initCategories() {
		// remove all existing ones
		for(int index = 1; index <= 20; index++) {
			// removeCategory also drops the stored value of any row it finds; slots without a row
			// are left untouched.
			removeCategory("pref_category_" + index);
		}
		
		CategoryManager.loadCategories(getActivity());
		
		int numCategories = 0;
		for (int index = 1; index <= 20; index++) {
			String key = "pref_category_" + index;
			String categoryValue = sharedPreferences.getString(key, null);
			// Reading stops at the first null or empty slot, so with slots 1, 2 and 4 filled only
			// rows 1 and 2 are shown.
			if (categoryValue == null || categoryValue.isEmpty()) {	
				// no more categories
				break;
			}
			addCategory(index, key);
			numCategories++;
		}
		
		CategoryPreference addCategoryPreference = (CategoryPreference) (getPreferenceManager().findPreference("pref_add_category"));
		// Add is disabled once 20 rows were added and enabled otherwise.
		if(numCategories >= 20) {
			addCategoryPreference.setEnabled(false);
		}
		else {
			addCategoryPreference.setEnabled(true);
		}
		
		// fill dropdown list of default categories
		initDefaultCategories();
	}
	
	/**
	 * Counts every filled slot from 1 to 20 without stopping at a gap, unlike the loop in
	 * initCategories; with slots 1, 2 and 4 filled it returns 3.
	 */
	private int getCategoriesCount() {
		int numCategories = 0;
		for(int index = 1; index <= 20; index++) {
			String key = "pref_category_" + index;
			String categoryValue = sharedPreferences.getString(key, null);
			if(categoryValue != null && !categoryValue.isEmpty()) { 
				numCategories++;
			}
		}
		return numCategories;
	}
	
	/**
	 * Walks up from slot 1 while the slot holds a non-empty value and returns the first null or
	 * empty one. With slots 1 and 2 filled it returns 3; with slot 1 empty it returns 1 even if
	 * later slots are filled.
	 */
	private int findFirstEmptyCategorySlot() {
		String firstCategory = sharedPreferences.getString("pref_category_1", null);
		int slot = 1;
		while(firstCategory != null && !firstCategory.isEmpty()) {
			slot++;
			String key = "pref_category_" + slot;
			firstCategory = sharedPreferences.getString(key, null);
		}
		return slot;
	}
	
	/**
	 * Appends a row titled with the category-name label plus "#" and the slot number, then sets
	 * its summary from the stored value.
	 */
	private void addCategory(int slot, String key) {
		PreferenceScreen root = getPreferenceScreen();
		
		CategoryPreference category = new CategoryPreference(getActivity(), null);
		category.setKey(key);
		String name = getActivity().getString(R.string.pref_category_name) + " #" + slot;
		category.setTitle(name);
		category.setDialogTitle(name);
		root.addPreference(category);

		updateCategorySummary(sharedPreferences, key, resources);
	}
	
	/**
	 * Removes both the row and, through PreferenceStore, the stored value under the key; does
	 * nothing when no row with that key exists.
	 */
	private void removeCategory(String categoryKey) {
		PreferenceScreen root = getPreferenceScreen();
		CategoryPreference category = (CategoryPreference) findPreference(categoryKey);
		if (category != null) {
			root.removePreference(category);
			PreferenceStore.edit(getActivity()).remove(categoryKey).apply();
		}
	}
	
	/**
	 * Refreshes the default-category summary and every slot's summary; updateCategorySummary skips
	 * keys that have no row.
	 */
	@Override
	public void reloadSummaries() {
		updateDefaultCategory();

		for (int index = 1; index <= 20; index++) {
			String categoryKey = "pref_category_" + index;
			updateCategorySummary(sharedPreferences, categoryKey, resources);
		}
	}

	@Override
	@SuppressLint("CommitPrefEdits")
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		// Only the add branch writes through this editor; the other branches go through their own
		// helpers.
		Editor editor = sharedPreferences.edit();
		if(pref.getKey().equals("pref_add_category")) {
			// The new category text is read from the stored preferences rather than from newValue,
			// and an empty value is ignored.
			String newCategory = sharedPreferences.getString("pref_add_category", "");
			if(!newCategory.isEmpty()) {
				int newSlot = findFirstEmptyCategorySlot();
				String newKey = "pref_category_" + newSlot;
				editor.putString(newKey, newCategory);
				editor.remove("pref_add_category");
				// apply updates the in-memory preferences at once, so addCategory below already
				// sees the new slot value when it builds the summary.
				editor.apply();

				addCategory(newSlot, newKey);

				// enable or disable Add button
				if(getCategoriesCount() >= 20) {
					// getCategoriesCount counts all filled slots, so Add turns off once 20 are
					// present.
					pref.setEnabled(false);
				}
				else {
					pref.setEnabled(true);
				}
			
				Category category = Category.parseCategory(newCategory);
				CategoryManager.saveCategory(getActivity(), category);
				CategoryManager.refreshCategories(getActivity());
				
				// add category to default categories
				initDefaultCategories();

				updateDefaultCategory();
			}
		}
		// The add key and pref_default_category do not start with pref_category_, so only slot
		// rows reach this branch.
		if(pref.getKey().startsWith("pref_category_")) { 
			String categoryString = sharedPreferences.getString(pref.getKey(), "");
			// A removal arrives as a slot value of "REMOVE:" followed by the category id.
			if(categoryString.startsWith("REMOVE:")) {
				// removal action
				removeCategory(pref.getKey());
				
				// enable Add button
				Preference addPreference = getPreferenceManager().findPreference("pref_add_category");
				// A removal always frees a slot, so Add is re-enabled without counting.
				addPreference.setEnabled(true);
				
				// "REMOVE:" has 7 characters, so "REMOVE:42" yields id 42; a non-numeric tail
				// makes parseLong throw.
				long categoryId = Long.parseLong(categoryString.substring(7));
				CategoryManager.deleteCategory(getActivity(), categoryId);
			}
			else {
				// update action
				Category category = Category.parseCategory(categoryString);
				CategoryManager.saveCategory(getActivity(), category);

				updateCategorySummary(sharedPreferences, pref.getKey(), resources);
			}
			
			// Runs before initDefaultCategories, which reads the names and ids from
			// CategoryManager.
			CategoryManager.refreshCategories(getActivity());
			
			// update default categories
			initDefaultCategories();

			updateDefaultCategory();
		}
		if(pref.getKey().startsWith("pref_default_category")) {
			updateDefaultCategory();
		}
		// Always returns true, so the changed value is kept.
		return true;
	}
	
	/**
	 * Shows the name of the stored default category, or the automatic label for "AUTO", which is
	 * also the default. If a stored id has no name in CategoryManager, the setting is reset to
	 * "AUTO" with a synchronous commit and the automatic label is shown.
	 */
	@SuppressLint("CommitPrefEdits")
	protected void updateDefaultCategory() {
		Preference categoryPref = findPreference("pref_default_category");
		if (categoryPref == null) {
			return;
		}
		
		String categoryId = sharedPreferences.getString("pref_default_category", "AUTO");
		
		String categoryName = getString(R.string.mdi_extended_bolus_delay_auto);
		if(!categoryId.equalsIgnoreCase("AUTO")) {
			// Values other than AUTO are the decimal ids written by initDefaultCategories, so
			// Integer.parseInt expects digits only.
			categoryName = CategoryManager.getCategoryName(Integer.parseInt(categoryId));
			if(categoryName == null) {
				// can't find category, reset the settings
				Editor editor = sharedPreferences.edit();
				editor.putString("pref_default_category", "AUTO");
				editor.commit();
				
				categoryName = getString(R.string.mdi_extended_bolus_delay_auto);
			}
		}
		categoryPref.setSummary(categoryName);
	}
	
	/**
	 * An empty slot shows the R.string.empty text; otherwise the summary is the parsed category
	 * name.
	 */
	protected void updateCategorySummary(SharedPreferences sharedPreferences, String key, Resources resources) {
		CategoryPreference categoryPref = (CategoryPreference) findPreference(key);
		if (categoryPref == null) {
			return;
		}
		
		String categoryStr = sharedPreferences.getString(key, "");
		String value = resources.getString(R.string.empty);
		if(!categoryStr.isEmpty()) {
			Category category = Category.parseCategory(categoryStr);
			value = category.name;
		}
		categoryPref.setSummary(value);
	}
	
	/**
	 * Builds the dropdown arrays one item longer than the name list. Index 0 holds the automatic
	 * label with value "AUTO", and index i holds CategoryManager's name i-1 with its id as a
	 * string. With two categories, both arrays have three items: AUTO, first, second.
	 */
	void initDefaultCategories() {
		ListPreference categoryPref = (ListPreference) getPreferenceManager().findPreference("pref_default_category");
			
		String[] categories = CategoryManager.getCategoryNames();
		CharSequence[] entries = new CharSequence[categories.length + 1];
		CharSequence[] values = new CharSequence[categories.length + 1];	
		for (int i = 1; i <= categories.length; i++) {
			entries[i] = categories[i - 1];
			values[i] = Integer.toString(CategoryManager.getCategoryId(i - 1));
		}
		entries[0] = getString(R.string.mdi_extended_bolus_delay_auto);
		values[0] = "AUTO";
		
		categoryPref.setEntries(entries);
		categoryPref.setEntryValues(values);
	}
	
}
