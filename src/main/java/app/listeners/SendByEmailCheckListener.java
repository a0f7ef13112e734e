/*
 * Each checkbox of the send-by-email screen gets its own instance, and mode picks which time-span
 * panel it shows or hides. Modes 0 to 8 map to the carb-insulin average, meal average, weight,
 * glucose, pulse-pressure, category, glucose overlay, metabolic overlay and category overlay
 * panels. Any other mode maps to the insulin overlay average panel. Every branch applies the same
 * rule of chartsButton activation and the new checked state.
 */
package app.listeners;

import android.widget.CompoundButton;

import com.garrotix.activities.SendByEmailActivity;

public final class SendByEmailCheckListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Fixed at construction; a value outside 0 to 8 falls into the insulin overlay branch.
     */
    public final int mode;
    public final SendByEmailActivity activity;

    public SendByEmailCheckListener(SendByEmailActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton table, boolean enabled) {
        switch (mode) {
            case 0: {
                final SendByEmailActivity activity = this.activity;
                // A panel shows only when chartsButton is activated and the box is checked.
                // chartsButton is read only when a check changes, so toggling it later does not
                // update the panels through this listener.
                activity.carbInsulinAvgTimeSpan.setVisibility(activity.chartsButton.isActivated() && enabled);
                return;
            }
            case 1: {
                final SendByEmailActivity activity = this.activity;
                // Follows the same rule as case 0: the box alone cannot show the panel while
                // chartsButton is not activated.
                activity.mealAvgTimeSpan.setVisibility(activity.chartsButton.isActivated() && enabled);
                return;
            }
            case 2: {
                final SendByEmailActivity activity = this.activity;
                activity.weightHistoryTimeSpan.setVisibility(activity.chartsButton.isActivated() && enabled);
                return;
            }
            case 3: {
                final SendByEmailActivity activity = this.activity;
                activity.glucoseHistoryTimeSpan.setVisibility(activity.chartsButton.isActivated() && enabled);
                return;
            }
            case 4: {
                final SendByEmailActivity activity = this.activity;
                activity.pulsePressureHistoryTimeSpan.setVisibility(activity.chartsButton.isActivated() && enabled);
                return;
            }
            case 5: {
                final SendByEmailActivity activity = this.activity;
                activity.categoryTimeSpan.setVisibility(activity.chartsButton.isActivated() && enabled);
                return;
            }
            case 6: {
                final SendByEmailActivity activity = this.activity;
                activity.glucoseOverlayTimeSpan.setVisibility(activity.chartsButton.isActivated() && enabled);
                return;
            }
            case 7: {
                final SendByEmailActivity activity = this.activity;
                activity.metabolicOverlayTimeSpan.setVisibility(activity.chartsButton.isActivated() && enabled);
                return;
            }
            case 8: {
                final SendByEmailActivity activity = this.activity;
                activity.categoryOverlayTimeSpan.setVisibility(activity.chartsButton.isActivated() && enabled);
                return;
            }
            // Reached by any mode other than 0 to 8, such as 9 or -1.
            default: {
                final SendByEmailActivity activity = this.activity;
                activity.insulinOverlayAvgTimeSpan.setVisibility(activity.chartsButton.isActivated() && enabled);
                return;
            }
        }
    }
}
