/*
 * Opens the language picker on the startup screen. The choice dialog has a title from a string
 * resource, lists languageNames and is passed the choice button. Its LanguageSelectedListener gets
 * the same arrays so it can save the pick. languageNames and languageCodes are parallel: index i
 * of one must describe the same language as index i of the other.
 */
package app.listeners;

import android.view.View;

import com.garrotix.activities.StartupActivity;
import com.garrotix.fragments.ChoiceButton;

import app.ui2.UiHelper;

public final class LanguageChoiceClickListener implements View.OnClickListener {

    public final String[] languageNames;
    public final String[] languageCodes;
    public final ChoiceButton choiceButton;
    public final StartupActivity activity;

    public LanguageChoiceClickListener(StartupActivity activity, ChoiceButton choiceButton, String[] languageNames, String[] languageCodes) {
        this.activity = activity;
        this.choiceButton = choiceButton;
        this.languageNames = languageNames;
        this.languageCodes = languageCodes;
    }

    @Override
    public final void onClick(View v) {
        StartupActivity activity = this.activity;
        ChoiceButton choiceButton = this.choiceButton;
        String[] languageNames = this.languageNames;
        String[] languageCodes = this.languageCodes;

        UiHelper.showChoiceDialog(activity,
                activity.getString(2131887661),
                choiceButton, languageNames,
                new LanguageSelectedListener(activity, choiceButton, languageNames, languageCodes));
    }
}
