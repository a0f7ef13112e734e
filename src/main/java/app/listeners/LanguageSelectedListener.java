/*
 * Saves a language picked from the choice list. It shows the chosen name on the button, stores the
 * code at the same index under pref_language, and then posts ActionRunnable code 15 to the button.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.garrotix.activities.StartupActivity;
import com.garrotix.fragments.ChoiceButton;

import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;

public final class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {

    public final String[] languageNames;
    public final String[] languageCodes;
    public final ChoiceButton choiceButton;
    public final StartupActivity activity;

    public LanguageSelectedListener(StartupActivity activity, ChoiceButton choiceButton, String[] languageNames, String[] languageCodes) {
        this.activity = activity;
        this.choiceButton = choiceButton;
        this.languageNames = languageNames;
        this.languageCodes = languageCodes;
    }

    /**
     * Clearing the selection changes nothing, so the button text and the stored preference keep
     * their last values.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes both arrays, so they must be the same length and in the same order; a
        // position past either end throws.
        this.choiceButton.setText(this.languageNames[position]);

        TaggedHolder prefsEditor = PrefsHelper.edit(this.activity);
        prefsEditor.putStringIfEnabled("pref_language", this.languageCodes[position], true);
        prefsEditor.commitEdits();

        // Posting through the button runs the action after this callback returns, and so after the
        // commit above.
        this.choiceButton.post(new ActionRunnable(this, 15));
    }
}
