/*
 * Drives wizard navigation: code 0 moves back one page, 1 moves forward one, and any other code
 * finishes the wizard.
 */
package app.setup.listeners;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.garrotix.activities.setup.SetupWizardActivity;

public final class WizardPagerClickListener implements View.OnClickListener {
    public final SetupWizardActivity activity;
    public final int action;

    public WizardPagerClickListener(SetupWizardActivity activity, int targetPageOffset) {
        this.action = targetPageOffset;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Nothing happens on the first page, so the index never drops below 0.
                if (activity.viewPager.getCurrentItem() != 0)
                    activity.viewPager.setCurrentItem(activity.viewPager.getCurrentItem() - 1);
                break;

            case 1:
                // With 5 pages, index 4 is the last, and a forward click there leaves the pager
                // where it is.
                if (activity.viewPager.getCurrentItem() != activity.viewPager.getAdapter().getCount() - 1)
                    activity.viewPager.setCurrentItem(activity.viewPager.getCurrentItem() + 1);
                break;

            default:
                activity.finishWizard();
        }
    }
}
