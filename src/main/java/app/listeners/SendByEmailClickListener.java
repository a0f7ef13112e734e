/*
 * Handles clicks on the send-by-email screen, with selector choosing the action for one control.
 * Toggle buttons show or hide the matching time span and image button on the SendByEmailActivity.
 * Preview buttons call generateReport with 3 and the matching button, and two cases set every
 * attachment option at once.
 */
package app.listeners;

import android.os.Build;
import android.view.View;

import com.garrotix.activities.SendByEmailActivity;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

/**
 * SendByEmailClickListener: click listener helper for SendByEmailActivity.
 */
public final class SendByEmailClickListener implements View.OnClickListener {

    /**
     * 0 to 13 are matched explicitly; other values run the default branch.
     */
    public final int selector;
    public final SendByEmailActivity activity;

    public SendByEmailClickListener(SendByEmailActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (selector) {
            // Cases 0 to 2 follow the same pattern for the log, compact log and category HTML
            // options: the time span and image button follow whether the toggle is now activated.
            case 0: {
                SendByEmailActivity a = activity;
                a.logTimeSpan.setVisibility(a.logButton.isActivated());
                a.setVisibleIfEnabled(a.logImageButton, a.logButton.isActivated());
            } break;
            case 1: {
                SendByEmailActivity a = activity;
                a.logCompactTimeSpan.setVisibility(a.logCompactButton.isActivated());
                a.setVisibleIfEnabled(a.logCompactImageButton, a.logCompactButton.isActivated());
            } break;
            case 2: {
                SendByEmailActivity a = activity;
                a.categoryHtmlTimeSpan.setVisibility(a.categoryHtmlButton.isActivated());
                a.setVisibleIfEnabled(a.categoryHtmlImageButton, a.categoryHtmlButton.isActivated());
            } break;
            // Each preview case passes the same first argument, 3; only the button differs.
            case 3:
                activity.generateReport(3, activity.logButton);
                break;
            case 4:
                activity.generateReport(3, activity.logCompactButton);
                break;
            // isFeatureEnabled becomes true only when the third report button is not activated and
            // the device runs KitKat (API 19) or newer; setVisibleIfEnabled is then called again
            // for all six image buttons after the flag is set.
            case 5: {
                SendByEmailActivity a = activity;
                a.isFeatureEnabled = !a.thirdReportButton.isActivated()
                        && AppUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT);
                UiHelper.animateLayoutChange(a.mainContainer, null);
                a.setVisibleIfEnabled(a.logImageButton, a.logButton.isActivated());
                a.setVisibleIfEnabled(a.logCompactImageButton, a.logCompactButton.isActivated());
                a.setVisibleIfEnabled(a.categoryHtmlImageButton, a.categoryHtmlButton.isActivated());
                a.setVisibleIfEnabled(a.chartsImageButton, a.chartsButton.isActivated());
                a.setVisibleIfEnabled(a.patternsImageButton, a.patternsButton.isActivated());
                a.setVisibleIfEnabled(a.agpImageButton, a.agpButton.isActivated());
            } break;
            case 6:
                activity.generateReport(3, activity.categoryHtmlButton);
                break;
            case 7:
                activity.generateReport(3, activity.chartsButton);
                break;
            // Cases 8, 10 and the default refresh only their own image button after
            // animateLayoutChange on the main container.
            case 8: {
                SendByEmailActivity a = activity;
                UiHelper.animateLayoutChange(a.mainContainer, null);
                a.setVisibleIfEnabled(a.patternsImageButton, a.patternsButton.isActivated());
            } break;
            case 9:
                activity.generateReport(3, activity.patternsButton);
                break;
            case 10: {
                SendByEmailActivity a = activity;
                UiHelper.animateLayoutChange(a.mainContainer, null);
                a.setVisibleIfEnabled(a.agpImageButton, a.agpButton.isActivated());
            } break;
            case 11:
                activity.generateReport(3, activity.agpButton);
                break;
            // Cases 12 and 13 set every attachment option and differ only in the state they pass.
            case 12:
                SendByEmailActivity.setAllAttachments(activity, true);
                break;
            case 13:
                SendByEmailActivity.setAllAttachments(activity, false);
                break;
            // Reached by selector 14 and any other unmatched value; it also calls
            // updateDependentViews after refreshing the charts image button.
            default: {
                SendByEmailActivity a = activity;
                UiHelper.animateLayoutChange(a.mainContainer, null);
                a.setVisibleIfEnabled(a.chartsImageButton, a.chartsButton.isActivated());
                a.updateDependentViews();
            } break;
        }
    }
}
