/*
 * Handles clicks for a ChoiceButton, with the kind given at construction choosing what happens.
 * Kind 0 acts on the button itself. Type 0 works as a toggle or radio option, and types above 2
 * flip the expanded state and save it. After the state change, types 1 and up, and any type-0
 * click that is not ignored, pass the click on to the button's main click listener. Any other kind
 * opens the subscriptions screen with the monthly subscription and premium feature strings.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.ui2.SubscriptionManager;

import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;

public final class ChoiceClickListener implements View.OnClickListener {

    public final ChoiceButton button;
    public final int kind;

    public ChoiceClickListener(ChoiceButton button, int kind) {
        this.kind = kind;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        Context buttonContext;
        TaggedHolder prefsEditor;

        switch (this.kind) {
            case 0:
                int first = this.button.type;
                if (first != 0) {
                    if (first > 2) {
                        this.button.setExpanded(!this.button.expanded);
                        // The expanded state is saved under prefsKey in the prefsName preferences
                        // only when a key is set, so buttons without a key do not keep it.
                        if (this.button.prefsKey != null) {
                            buttonContext = this.button.getContext();
                            prefsEditor = PrefsHelper.edit(buttonContext, this.button.prefsName);
                            prefsEditor.putBooleanPref(this.button.prefsKey, this.button.expanded);
                            prefsEditor.commitEdits();
                        }
                    }
                } else {
                    // An expandable button that is already activated stays on: clicking it again
                    // returns here, without reaching the main listener.
                    if (this.button.expandable && view.isActivated()) {
                        return;
                    }
                    view.setActivated(!view.isActivated());
                    if (this.button.m_radioGroup != null) {
                        for (ChoiceButton b : this.button.m_radioGroup) {
                            // Other group members are cleared only when this click turned the view
                            // on, so turning a button off leaves the rest of the group as it was.
                            // Null entries and the clicked view itself are skipped.
                            if (b == null || b == view || !view.isActivated()) {
                                continue;
                            }
                            b.setActivated(false);
                        }
                    }
                }
                // Types 1 and 2 change nothing and reach this point directly; the other types get
                // here after their state change, so the listener sees the new state.
                if (this.button.m_mainClickListener != null) {
                    this.button.m_mainClickListener.onClick(view);
                }
                break;
            default:
                buttonContext = this.button.getContext();
                SubscriptionManager.openSubscriptions(buttonContext, buttonContext.getString(R.string.subscription_month), buttonContext.getString(R.string.premium_feature));
        }
    }
}
