/*
 * Row view for the data management screen. The constructor inflates a layout into the row itself,
 * keeps its main and secondary buttons, and scales the text in it by the stored font scale.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import app.insulin.PreferenceHelper;
import app.ui2.UiHelper;

import com.garrotix.R;
import com.garrotix.activities.ManageDataActivity;
import com.garrotix.fragments.ChoiceButton;

public final class ChoiceRow extends RelativeLayout {
    public final ChoiceButton choiceButton;
    public String title = "";
    public String subtitle = "";
    public final View secondaryView;

    public ChoiceRow(ManageDataActivity activity) {
        super(activity);
        
        // With attachToRoot true the returned view is this row, so both lookups search the
        // children just inflated.
        View view = LayoutInflater.from(activity).inflate(R.layout.manage_data_item2, this, true);
        this.choiceButton = view.findViewById(R.id.manage_data_button);
        this.secondaryView = view.findViewById(R.id.manage_data_button_secondary);

        float scale = PreferenceHelper.getFontScale();
        UiHelper.applyTextScale(view, scale);
    }
}
