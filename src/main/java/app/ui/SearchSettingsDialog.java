/*
 * A settings dialog with two modes, picked by the constructor. Mode 1 lists one check box per
 * language tag, plus an offline-only box, each set from the stored preferences. Confirming saves
 * the checked tags as a comma-separated list and the offline flag, then has the calculator
 * activity behind the callback rerun its search. Mode 0 takes its layout and title from the
 * caller, and its constructor does not set item, container, owner or resultView. Those must be
 * assigned before onConfirm, which stores the category text under the key in owner and then calls
 * onOK.
 */
package app.ui;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.callback.CallbackDispatcher;
import provider.BaseFontProvider;
import app.insulin.PreferenceHelper;
import app.listeners.CalculatorClickListener;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.ui2.DialogCallback;
import app.ui2.UiHelper;

import com.garrotix.R;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.Category;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class SearchSettingsDialog extends BaseDialog {
    public final int mode;

    /**
     * These untyped fields mean different things per mode. In mode 1 they are the result view, the
     * language list, the CheckBox array, the offline box and the callback. In mode 0 they are the
     * callback, the input field, the Category and the preference key. languageBoxes is used only
     * in mode 1.
     */
    public Object resultView;
    public View container;
    public Object languageBoxes;
    public Object item;
    public Object owner;

    public SearchSettingsDialog(Context context, int contentRes, String title) {
        super(context, contentRes, title);
        this.mode = 0;
    }

    public SearchSettingsDialog(Context context, CallbackDispatcher callback) {
        super(context, R.layout.food_search_settings, context.getString(R.string.menu_accept_languages));
        this.mode = 1;
        this.owner = callback;
        // A null set from the provider is treated as empty, so no language starts checked.
        Set selected = BaseFontProvider.getSearchLanguages(context);
        if (selected == null) selected = new HashSet();
        View root = this.view;
        this.resultView = root.findViewById(2131296532);
        this.item = (CheckBox) root.findViewById(R.id.text_language_offline_only);
        ((CheckBox) this.item).setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("food_search_offline_only", false));
        this.container = (LinearLayout) root.findViewById(R.id.language_list);
        String[] names = context.getResources().getStringArray(R.array.language_names);
        String[] codes = context.getResources().getStringArray(R.array.language_tags);
        // Name i is paired with tag i, so the two string arrays have to list languages in the same
        // order.
        this.languageBoxes = new CheckBox[codes.length];
        for (int index = 0; index < names.length; ++index) {
            String name = names[index];
            String code = codes[index];
            ((CheckBox[]) this.languageBoxes)[index] = new CheckBox(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int insetY = context.getResources().getDimensionPixelOffset(R.dimen.margin_size_tiny);
            layoutParams.setMargins(0, insetY, 0, insetY);
            ((CheckBox[]) this.languageBoxes)[index].setTextSize(UiHelper.pxToSp(context, context.getResources().getDimension(R.dimen.font_size_st)));
            ((CheckBox[]) this.languageBoxes)[index].setText(name);
            ((CheckBox[]) this.languageBoxes)[index].setTag(R.id.key_tag, code);
            ((CheckBox[]) this.languageBoxes)[index].setChecked(selected.contains(code));
            ((ViewGroup) this.container).addView(((CheckBox[]) this.languageBoxes)[index]);
        }
        UiHelper.applyTextScale((View) this.resultView, PreferenceHelper.getFontScale());
    }

    private void reset() {
    }

    @Override
    public final boolean onConfirm() {
        String text;
        TaggedHolder prefsEditor;
        CallbackDispatcher callback;
        HashSet languages;
        switch (this.mode) {
            case 1:
                StringBuilder buffer = new StringBuilder();
                // Checked tags join in array order: "en" and "de" give "en,de". With none checked,
                // an empty string is stored.
                for (CheckBox box : (CheckBox[])this.languageBoxes) {
                    if (!box.isChecked()) continue;
                    buffer.append(buffer.length() > 0 ? "," : "");
                    buffer.append(box.getTag(R.id.key_tag));
                }
                // Two separate edits, each committed: the language list first, then the offline
                // flag.
                prefsEditor = PrefsHelper.edit(this.context);
                prefsEditor.putStringIfEnabled("food_search_languages", buffer.toString(), true);
                prefsEditor.commitEdits();
                prefsEditor = PrefsHelper.edit(this.context);
                prefsEditor.putBooleanPref("food_search_offline_only", ((CheckBox)this.item).isChecked());
                prefsEditor.commitEdits();
                languages = BaseFontProvider.getSearchLanguages(this.context);
                callback = (CallbackDispatcher)this.owner;
                // In both branches the activity reached through callback.target schedules a search
                // on the text now in searchEdit. The search therefore runs again after the
                // settings are saved.
                if (languages == null) {
                    CalculatorActivity activity = ((CalculatorClickListener)callback.target).activity;
                    activity.scheduleSearch(activity.searchEdit.getText().toString(), true);
                    break;
                }
                new ArrayList(languages.size()).addAll(languages);
                CalculatorActivity activity = ((CalculatorClickListener)callback.target).activity;
                activity.scheduleSearch(activity.searchEdit.getText().toString(), true);
                break;
            default:
                // readInputText sets the typed name before the check, so a new category (input_id
                // 0) is stored once a name is typed. Clearing the field of category 12 stores
                // "REMOVE:12" under the key. A new category with no name stores nothing.
                text = this.readInputText();
                Category category = (Category)this.item;
                // a new category is only stored once it has a name
                if (category.input_id != 0L || (category.name != null && !category.name.trim().isEmpty())) {
                    prefsEditor = PrefsHelper.edit(this.context);
                    prefsEditor.putStringIfEnabled((String)this.owner, text, true);
                    prefsEditor.commitEdits();
                }
                ((DialogCallback)this.resultView).onOK();
        }
        return true;
    }

    @Override
    public final void onPrepare() {
        switch (this.mode) {
            case 0:
                break;
            default:
                ((CallbackDispatcher)this.owner).getClass();
        }
    }

    public String readInputText() {
        // In mode 0, container holds the EditText.
        String input = ((EditText)this.container).getText().toString().trim();
        if (input.isEmpty()) {
            return "REMOVE:" + ((Category)this.item).input_id;
        }
        ((Category)this.item).name = input;
        return ((Category)this.item).serializeCategory();
    }
}
