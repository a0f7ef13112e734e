/*
 * Last setup wizard page, which reports whether setup is complete. attach asks
 * SetupWizardActivity: when setup is complete, it shows a bold message in one colour and reveals
 * the warning panel. Otherwise it hides the panel and shows the text from buildIncompleteMessage
 * in another colour. commit has nothing to store and only disables scrolling.
 */
package com.garrotix.activities.setup;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.garrotix.R;

import androidx.core.content.ContextCompat;

public class SummaryFragment extends SetupWizardActivity.WizardPage {

    public ScrollView scrollView;
    public View warningPanel;
    public TextView titleView;
    public TextView bodyView;

    /**
     * Returns the pager's existing page for this position, or a new instance if there is none.
     */
    public static SummaryFragment getInstance(SetupWizardActivity activity, int position) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String tag = "android:switcher:2131297572:" + position;
        SummaryFragment fragment = (SummaryFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new SummaryFragment();
        }
        return fragment;
    }

    @Override
    public final void setScrollEnabled(boolean enabled) {
        if (scrollView != null) {
            scrollView.setEnabled(enabled);
            scrollView.setVerticalScrollBarEnabled(enabled);
        }
    }

    @Override
    public final String getPageName() {
        return "Wizard_Summary";
    }

    @Override
    public final void attach(SetupWizardActivity activity) {
        super.attach(activity);

        // Colours, texts and panel visibility are set in both branches, so a repeated attach fully
        // switches between the two states.
        if (SetupWizardActivity.isSetupComplete()) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), 2131100533));
            bodyView.setTextColor(ContextCompat.getColor(getContext(), 2131100533));
            titleView.setText(2131888137);
            bodyView.setText(UiHelper.toSpanned("<b>" + getString(2131888139) + "</b>"));
            warningPanel.setVisibility(View.VISIBLE);
        } else {
            String incompleteMessage = SetupWizardActivity.buildIncompleteMessage(getActivity());
            warningPanel.setVisibility(View.GONE);
            titleView.setTextColor(ContextCompat.getColor(getContext(), 2131099661));
            bodyView.setTextColor(ContextCompat.getColor(getContext(), 2131099661));
            titleView.setText(2131888138);
            bodyView.setText(UiHelper.toSpanned(incompleteMessage));
        }
    }

    @Override
    public final boolean commit() {
        // Returns false when the page was never attached, and otherwise true, since it holds no
        // values to save.
        if (!attached) {
            return false;
        }
        setScrollEnabled(false);
        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(2131492985, container, false);
        scrollView = view.findViewById(2131298112);
        View contentLayout = view.findViewById(R.id.summary_layout);
        UiHelper.setHorizontalPadding(getActivity(), contentLayout);

        warningPanel = view.findViewById(R.id.warning_panel);
        titleView = view.findViewById(R.id.info_title);
        bodyView = view.findViewById(R.id.info_message);
        TextView tipView = view.findViewById(R.id.settings_tip);
        String encodedHtml = getString(2131888136);
        String tag = AppUtils.encodedTag;
        // Turns (* ... *) markers into bold tags
        String cleanedHtml = encodedHtml
                .replaceAll("\\(\\*", "<b>")
                .replaceAll("\\*\\)", "</b>");
        // The tip is shown as a single bulleted line after its (* *) markers have become bold
        // tags.
        tipView.setText(UiHelper.toSpanned("\u2022 " + cleanedHtml));

        setScrollEnabled(false);
        // attach runs last because it writes into the views found above.
        attach((SetupWizardActivity) getActivity());
        return view;
    }
}
