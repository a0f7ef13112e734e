/*
 * Hosts the advanced page of the log entry form. It stores its input views in fields of the host
 * LogEntryActivity, which then owns reading and writing their values. onCreateView inflates the
 * layout and runs the base initViews for the date and time controls. It wires the two unit choices
 * as one group with a shared handler and fills the microalbumin type choice. Last, it disables
 * scrolling and calls the activity's applyPreferences. saveEntry defers to the base class and
 * locks scrolling only after the base save succeeds.
 */
package app.logentry;

import app.ui.ClickDispatcher;
import app.ui.ClickHandler;
import app.ui2.UiHelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.fragments.ChoiceButton;

public class LogEntryAdvancedFragment extends LogEntryBaseFragment
{
    public ScrollView scrollView;

    /**
     * Returns false without touching the scroll view when the base save fails. On success,
     * scrolling is disabled.
     */
    @Override
    public final boolean saveEntry()
    {
        if (!super.saveEntry()) return false;

        setInputsEnabled(false);

        return true;
    }

    /**
     * Enabling here changes only the scroll view's enabled flag and vertical scroll bar, not the
     * individual inputs. Before onCreateView, scrollView is null and the call does nothing.
     */
    @Override
    public final void setInputsEnabled(boolean enabled)
    {
        if (scrollView == null) return;

        scrollView.setEnabled(enabled);
        scrollView.setVerticalScrollBarEnabled(enabled);
    }

    /**
     * After the base class copies the activity's date and time into this page, both the date and
     * time info pairs are restyled with the same drawable.
     */
    @Override
    public final void updateTimeDisplays()
    {
        super.updateTimeDisplays();

        TextView infoView = rootView.findViewById(R.id.dateInfoView);
        TextView infoButton = rootView.findViewById(R.id.dateInfoButton);
        UiHelper.styleClickableField(getActivity(), infoView, infoButton, 2131230927);
        infoView = rootView.findViewById(R.id.timeInfoView);
        infoButton = rootView.findViewById(R.id.timeInfoButton);
        UiHelper.styleClickableField(getActivity(), infoView, infoButton, 2131230927);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView must be set before initViews, which looks up the date and time views inside it.
        rootView = inflater.inflate(2131492981, container, false);

        super.initViews();

        scrollView = rootView.findViewById(R.id.scrollView);

        // Tests
        ((LogEntryActivity) getActivity()).hba1cInput = rootView.findViewById(R.id.hba1cInput);
        ((LogEntryActivity) getActivity()).hba1cInput.setIcon(2131230862);
        ((LogEntryActivity) getActivity()).cholesterolInput = rootView.findViewById(R.id.cholesterolInput);
        ((LogEntryActivity) getActivity()).cholesterolLdlInput = rootView.findViewById(R.id.triglyceridesInput);
        ((LogEntryActivity) getActivity()).cholesterolHdlInput = rootView.findViewById(R.id.hdlInput);
        ((LogEntryActivity) getActivity()).triglyceridesInput = rootView.findViewById(R.id.ldlInput);

        ((LogEntryActivity) getActivity()).siUnitsChoice = rootView.findViewById(R.id.useLabUnits);
        ((LogEntryActivity) getActivity()).usUnitsChoice = rootView.findViewById(R.id.useUsUnits);

        // Both buttons receive this same two-element array and, below, one shared ClickHandler
        // instance.
        ChoiceButton[] unitButtons = {
                ((LogEntryActivity) getActivity()).siUnitsChoice, ((LogEntryActivity) getActivity()).usUnitsChoice};
        ((LogEntryActivity) getActivity()).siUnitsChoice.setRadioGroup(unitButtons);
        ((LogEntryActivity) getActivity()).usUnitsChoice.setRadioGroup(unitButtons);

        ClickHandler unitsListener = new ClickHandler(this, 22);
        ((LogEntryActivity) getActivity()).siUnitsChoice.setOnClickListener(unitsListener);
        ((LogEntryActivity) getActivity()).usUnitsChoice.setOnClickListener(unitsListener);

        // Microalbumin test type
        ((LogEntryActivity) getActivity()).microalbuminTypeChoice = rootView.findViewById(R.id.ketoneUnitsChoice);
        // items holds the three plain labels given to the dispatcher, and choices wraps each one
        // in the same format string for display. Index i therefore means the same entry in both
        // arrays, and selection starts at index 0.
        final String[] items = { getString(2131887141), getString(2131887143), getString(2131887139)};
        String[] choices = {getString(2131887142, items[0]), getString(2131887142, items[1]), getString(2131887142, items[2])};
        ((LogEntryActivity) getActivity()).microalbuminTypeChoice.setSelectionList(choices);
        ((LogEntryActivity) getActivity()).microalbuminTypeChoice.setOnClickListener(new ClickDispatcher(20, this, items));
        ((LogEntryActivity) getActivity()).microalbuminTypeChoice.setSelection(0);
        ((LogEntryActivity) getActivity()).applyInputLabels();
        ((LogEntryActivity) getActivity()).creatinineInput = rootView.findViewById(R.id.ketoneSecondaryInput);

        // More Tests
        ((LogEntryActivity) getActivity()).creatinineClearanceInput = rootView.findViewById(R.id.creatinineClearanceInput);
        ((LogEntryActivity) getActivity()).egfrInput = rootView.findViewById(R.id.egfrInput);
        ((LogEntryActivity) getActivity()).cystatinInput = rootView.findViewById(R.id.cystatinInput);
        ((LogEntryActivity) getActivity()).microalbuminInput = rootView.findViewById(R.id.microalbuminInput);
        ((LogEntryActivity) getActivity()).albuminInput = rootView.findViewById(R.id.albuminTestInput);
        ((LogEntryActivity) getActivity()).calciumInput = rootView.findViewById(R.id.calciumInput);

        ((LogEntryActivity) getActivity()).totalProteinInput = rootView.findViewById(R.id.totalProteinInput);
        ((LogEntryActivity) getActivity()).sodiumInput = rootView.findViewById(R.id.sodiumInput);
        ((LogEntryActivity) getActivity()).potassiumInput = rootView.findViewById(R.id.potassiumInput);
        ((LogEntryActivity) getActivity()).bicarbonateInput = rootView.findViewById(R.id.bicarbonateInput);
        ((LogEntryActivity) getActivity()).chlorideInput = rootView.findViewById(R.id.chlorideInput);

        ((LogEntryActivity) getActivity()).alpInput = rootView.findViewById(R.id.alpInput);
        ((LogEntryActivity) getActivity()).altInput = rootView.findViewById(R.id.altInput);
        ((LogEntryActivity) getActivity()).astInput = rootView.findViewById(R.id.astInput);
        ((LogEntryActivity) getActivity()).bilirubinInput = rootView.findViewById(R.id.bilirubinInput);
        ((LogEntryActivity) getActivity()).bunInput = rootView.findViewById(R.id.bunInput);

        // Runs after every view is bound; applyPreferences then runs last, so every field assigned
        // above is already set when it runs.
        setInputsEnabled(false);

        ((LogEntryActivity) getActivity()).applyPreferences();

        return rootView;
    }
}
