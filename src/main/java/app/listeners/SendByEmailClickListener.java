package app.listeners;

import android.view.View;

import com.garrotix.activities.SendByEmailActivity;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

/**
 * SendByEmailClickListener: click listener helper for SendByEmailActivity.
 */
public final class SendByEmailClickListener implements View.OnClickListener {

    /**
     * Chooses which click action runs; each listener instance is bound to one selector value when
     * it is constructed.
     */
    public final int selector;
    public final SendByEmailActivity activity;

    public SendByEmailClickListener(SendByEmailActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Cases 0 to 2 bring one section's layout visibility and enabled state in line with its
        // check box's current activated state.
        switch (selector) {
            case 0: {
                SendByEmailActivity a = activity;
                a.throughPeriodLayout.setVisibility(a.throughPeriodCheckBox.isActivated());
                a.setSectionEnabled(a.throughPeriodSection, a.throughPeriodCheckBox.isActivated());
            } break;
            case 1: {
                SendByEmailActivity a = activity;
                a.selectAppointmentLayout.setVisibility(a.selectAppointmentCheckBox.isActivated());
                a.setSectionEnabled(a.selectAppointmentSection, a.selectAppointmentCheckBox.isActivated());
            } break;
            case 2: {
                SendByEmailActivity a = activity;
                a.selectLogEntryLayout.setVisibility(a.selectLogEntryCheckBox.isActivated());
                a.setSectionEnabled(a.selectLogEntrySection, a.selectLogEntryCheckBox.isActivated());
            } break;
            // Every toggle case passes the same first argument, 3, and differs only in which check
            // box it passes.
            case 3:
                activity.toggleOption(3, activity.throughPeriodCheckBox);
                break;
            case 4:
                activity.toggleOption(3, activity.selectAppointmentCheckBox);
                break;
            case 5: {
                SendByEmailActivity a = activity;
                // On SDK levels below 19 this is always false; otherwise it is true only while the
                // charts check box is not activated.
                a.chartsSwitch = !a.chartsCheckBox.isActivated()
                        && AppUtils.isSdkAtLeast(19);
                UiHelper.animateLayoutChange(a.parent, null);
                // Each section's enabled state is set again from its own check box, so all
                // sections follow their boxes after the charts change.
                a.setSectionEnabled(a.throughPeriodSection, a.throughPeriodCheckBox.isActivated());
                a.setSectionEnabled(a.selectAppointmentSection, a.selectAppointmentCheckBox.isActivated());
                a.setSectionEnabled(a.selectLogEntrySection, a.selectLogEntryCheckBox.isActivated());
                a.setSectionEnabled(a.carbsSection, a.carbsCheckBox.isActivated());
                a.setSectionEnabled(a.infoSection, a.infoCheckBox.isActivated());
                a.setSectionEnabled(a.descriptionSection, a.descriptionCheckBox.isActivated());
            } break;
            case 6:
                activity.toggleOption(3, activity.selectLogEntryCheckBox);
                break;
            case 7:
                activity.toggleOption(3, activity.carbsCheckBox);
                break;
            case 8: {
                SendByEmailActivity a = activity;
                UiHelper.animateLayoutChange(a.parent, null);
                a.setSectionEnabled(a.infoSection, a.infoCheckBox.isActivated());
            } break;
            case 9:
                activity.toggleOption(3, activity.infoCheckBox);
                break;
            case 10: {
                SendByEmailActivity a = activity;
                UiHelper.animateLayoutChange(a.parent, null);
                a.setSectionEnabled(a.descriptionSection, a.descriptionCheckBox.isActivated());
            } break;
            case 11:
                activity.toggleOption(3, activity.descriptionCheckBox);
                break;
            // Cases 12 and 13 both start the report and differ only in the boolean flag they pass.
            case 12:
                SendByEmailActivity.startReport(activity, true);
                break;
            case 13:
                SendByEmailActivity.startReport(activity, false);
                break;
            // Any selector outside 0 to 13, including negative values, lands here: the carbs
            // section is updated first, then the options.
            default: {
                SendByEmailActivity a = activity;
                UiHelper.animateLayoutChange(a.parent, null);
                a.setSectionEnabled(a.carbsSection, a.carbsCheckBox.isActivated());
                a.updateOptions();
            } break;
        }
    }
}
