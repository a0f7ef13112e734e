/*
 * Builds the log entry form. It inflates the layout, stores each input, checkbox, button and
 * container in fields of the host LogEntryActivity, and wires them to LogEntryClickListener and
 * LogEntryTextWatcher instances whose integer codes select what each event does. Those listeners
 * later read the same activity fields, so onCreateView must have run before any of them fire. The
 * scroll view acts as the enable switch: the form starts disabled, is disabled again after a
 * successful save, and is scrolled back to the top when the time displays refresh.
 */
package app.logentry;

import app.diary.list.LabelAdapter;
import app.ui2.UiHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garrotix.activities.LogEntryActivity;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.DataInputFragment;
import com.garrotix.fragments.ImageButton;

/**
 * Every binding casts getActivity() to LogEntryActivity, so the host must be that activity.
 */
public class LogEntryFragment extends LogEntryBaseFragment
{
    /**
     * Stays null until onCreateView runs, which is why updateTimeDisplays and setInputsEnabled
     * check it first.
     */
    public ScrollView scrollView;

    public LogEntryFragment()
    {
    }

    /**
     * Runs the base refresh first, then returns the form to its top.
     */
    @Override
    public final void updateTimeDisplays()
    {
        super.updateTimeDisplays();
        if (scrollView != null)
        {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Only a save that the base class reports as successful disables the form. A failed save
     * leaves the form as it was and returns false.
     */
    @Override
    public final boolean saveEntry()
    {
        if (super.saveEntry())
        {
            setInputsEnabled(false);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Does not call the base method. It switches only the scroll view and its vertical scrollbar;
     * the individual inputs are left alone.
     */
    @Override
    public final void setInputsEnabled(boolean flag)
    {
        if (scrollView != null)
        {
            scrollView.setEnabled(flag);
            scrollView.setVerticalScrollBarEnabled(flag);
        }
    }

    /**
     * Order matters here. The layout must be inflated before any lookup, and each activity field
     * is assigned before a later line reads it; for example, glucoseInput is stored before
     * glucoseEdit is taken from it and before its button gets code 0. The text watchers are wired
     * with code 3 for glucose, 4 for carbs, 0 for bolus, 1 for correction and 2 for notes.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // Inflated with attachToRoot false; the same root is used for every lookup and is returned
        // at the end.
        rootView = layoutinflater.inflate(2131492982, viewgroup, false);
        // The base view setup runs right after inflation, before this class binds its own views.
        super.initViews();
        scrollView = (ScrollView)rootView.findViewById(2131296992);
        ((LogEntryActivity)getActivity()).contentLayout = (ViewGroup)rootView.findViewById(2131297250);
        ((LogEntryActivity)getActivity()).mealCategoryButton = (ChoiceButton)rootView.findViewById(2131297208);
        ((LogEntryActivity)getActivity()).mealCategoryButton.setOnClickListener(new LogEntryClickListener(this, 6));
        ((LogEntryActivity)getActivity()).glucoseInput = (DataInputFragment)rootView.findViewById(2131297240);
        ((LogEntryActivity)getActivity()).glucoseInput.setIcon(2131230860);
        ((LogEntryActivity)getActivity()).glucoseEdit = (EditText)((LogEntryActivity)getActivity()).glucoseInput.getInputView();
        ((LogEntryActivity)getActivity()).sensorCheck = (CheckBox)rootView.findViewById(2131297246);
        ((LogEntryActivity)getActivity()).estimatedCheck = (CheckBox)rootView.findViewById(2131297245);
        ((LogEntryActivity)getActivity()).carbsInput = (DataInputFragment)rootView.findViewById(2131297207);
        ((LogEntryActivity)getActivity()).carbsInput.setIcon(2131230890);
        ((LogEntryActivity)getActivity()).carbsEdit = (EditText)((LogEntryActivity)getActivity()).carbsInput.getInputView();
        ((LogEntryActivity)getActivity()).insulinInput = (DataInputFragment)rootView.findViewById(2131297202);
        ((LogEntryActivity)getActivity()).insulinInput.setIcon(2131231259);
        ((LogEntryActivity)getActivity()).basalInput = (DataInputFragment)rootView.findViewById(2131297198);
        ((LogEntryActivity)getActivity()).basalInput.setIcon(2131230857);
        ((LogEntryActivity)getActivity()).glucoseEdit.addTextChangedListener(new LogEntryTextWatcher(this, 3));
        ((LogEntryActivity)getActivity()).carbsEdit.addTextChangedListener(new LogEntryTextWatcher(this, 4));
        ((LogEntryActivity)getActivity()).expandContainer = rootView.findViewById(2131297203);
        ((LogEntryActivity)getActivity()).bolusSplitRow = rootView.findViewById(2131297203);
        ((LogEntryActivity)getActivity()).basalSplitRow = rootView.findViewById(2131297199);
        ((LogEntryActivity)getActivity()).bolusSiteButton = rootView.findViewById(2131297244);
        ((LogEntryActivity)getActivity()).bolusSiteButton.setOnClickListener(new LogEntryClickListener(this, 7));
        ((LogEntryActivity)getActivity()).basalSiteButton = rootView.findViewById(2131297243);
        ((LogEntryActivity)getActivity()).basalSiteButton.setOnClickListener(new LogEntryClickListener(this, 8));
        ((LogEntryActivity)getActivity()).fingerSiteButton = rootView.findViewById(2131297239);
        ((LogEntryActivity)getActivity()).fingerSiteButton.setOnClickListener(new LogEntryClickListener(this, 9));
        // Kept in a local so that the speech check below can hide it.
        View speechButton = rootView.findViewById(2131297283);
        speechButton.setOnClickListener(new LogEntryClickListener(this, 10));
        ((LogEntryActivity)getActivity()).photoRow = rootView.findViewById(2131297266);
        rootView.findViewById(2131297217).setOnClickListener(new LogEntryClickListener(this, 11));
        // hide the speech input button when no speech recognizer is installed
        if (((LogEntryActivity)getActivity()).getPackageManager().queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0).size() == 0)
        {
            // An empty result from queryIntentActivities means no activity handles
            // RECOGNIZE_SPEECH, so the button that would launch it through code 10 is removed with
            // GONE.
            speechButton.setVisibility(View.GONE);
        }
        ((LogEntryActivity)getActivity()).reminderChoice = (ChoiceButton)rootView.findViewById(2131297271);
        ((LogEntryActivity)getActivity()).reminderChoice.setLeftImage(ContextCompat.getDrawable((LogEntryActivity)getActivity(), 2131230846));
        ((LogEntryActivity)getActivity()).reminderChoice.setOnClickListener(new LogEntryClickListener(this, 12));
        ((LogEntryActivity)getActivity()).primaryDetails = rootView.findViewById(2131297241);
        ((LogEntryActivity)getActivity()).glucoseInput.getButton().setOnClickListener(new LogEntryClickListener(this, 0));
        ((LogEntryActivity)getActivity()).secondaryDetails = rootView.findViewById(2131297253);
        ((LogEntryActivity)getActivity()).carbsInput.getButton().setOnClickListener(new LogEntryClickListener(this, 1));
        ((ImageButton)rootView.findViewById(2131297252)).setOnClickListener(new LogEntryClickListener(this, 2));
        ((LogEntryActivity)getActivity()).glucoseEdit = (EditText)((LogEntryActivity)getActivity()).glucoseInput.getInputView();
        ((LogEntryActivity)getActivity()).advancedSection = rootView.findViewById(2131297237);
        ((LogEntryActivity)getActivity()).bolusEdit = (EditText)((LogEntryActivity)getActivity()).insulinInput.getInputView();
        ((LogEntryActivity)getActivity()).carbBreakdownLabel = (TextView)rootView.findViewById(2131297204);
        ((LogEntryActivity)getActivity()).correctionInput = (DataInputFragment)rootView.findViewById(2131297273);
        ((LogEntryActivity)getActivity()).extraBolusEdit = (EditText)((LogEntryActivity)getActivity()).correctionInput.getInputView();
        ((LogEntryActivity)getActivity()).durationSpinner = (Spinner)rootView.findViewById(2131297274);
        // The duration labels come from a string-array resource and are shared by the adapter and
        // the spinner touch setup below.
        String[] stringArray = getResources().getStringArray(2130903055);
        LogEntryActivity activity = (LogEntryActivity)getActivity();
        Spinner spinner = ((LogEntryActivity)getActivity()).durationSpinner;
        // LabelAdapter receives the same color for both of its color arguments.
        spinner.setAdapter(new LabelAdapter(activity, spinner, ContextCompat.getColor(activity, 2131099651),
                ContextCompat.getColor(activity, 2131099651), stringArray));
        // Selection events from the duration spinner go to a listener whose methods are empty.
        NoOpItemSelectedListener listener = new NoOpItemSelectedListener();
        UiHelper.setSpinnerTouchListener(2131886892, 0, ContextCompat.getColor(activity, 2131100533), listener, spinner, activity, stringArray);
        ((LogEntryActivity)getActivity()).bolusEdit.addTextChangedListener(new LogEntryTextWatcher(this, 0));
        ((LogEntryActivity)getActivity()).extraBolusEdit.addTextChangedListener(new LogEntryTextWatcher(this, 1));
        ((LogEntryActivity)getActivity()).basalEdit = (EditText)((LogEntryActivity)getActivity()).basalInput.getInputView();
        ((LogEntryActivity)getActivity()).notesEdit = (EditText)rootView.findViewById(2131297265);
        ((LogEntryActivity)getActivity()).notesEdit.addTextChangedListener(new LogEntryTextWatcher(this, 2));
        ((LogEntryActivity)getActivity()).medicationContainer = (LinearLayout)rootView.findViewById(2131297254);
        ((LogEntryActivity)getActivity()).medicationsButton = (ChoiceButton)rootView.findViewById(2131297236);
        ((LogEntryActivity)getActivity()).medicationsButton.setOnClickListener(new LogEntryClickListener(this, 3));
        ((LogEntryActivity)getActivity()).medicationsButton.setType(4);
        ((LogEntryActivity)getActivity()).photoLabel = (TextView)rootView.findViewById(2131297278);
        ((LogEntryActivity)getActivity()).photoLabel.setOnClickListener(new LogEntryClickListener(this, 4));
        ((LogEntryActivity)getActivity()).photoLabel.setCompoundDrawablesWithIntrinsicBounds(((LogEntryActivity)getActivity()).photoBitmap != null ? 2131230944 : 2131231149, 0, 0, 0);
        ((LogEntryActivity)getActivity()).caloriesInput = (DataInputFragment)rootView.findViewById(2131297206);
        ((LogEntryActivity)getActivity()).caloriesEdit = (EditText)((LogEntryActivity)getActivity()).caloriesInput.getInputView();
        ((LogEntryActivity)getActivity()).proteinInput = (DataInputFragment)rootView.findViewById(2131297269);
        ((LogEntryActivity)getActivity()).proteinEdit = (EditText)((LogEntryActivity)getActivity()).proteinInput.getInputView();
        ((LogEntryActivity)getActivity()).fatInput = (DataInputFragment)rootView.findViewById(2131297238);
        ((LogEntryActivity)getActivity()).fatsEdit = (EditText)((LogEntryActivity)getActivity()).fatInput.getInputView();
        ((LogEntryActivity)getActivity()).photoView = (ImageView)rootView.findViewById(2131297267);
        ((LogEntryActivity)getActivity()).photoView.setOnClickListener(new LogEntryClickListener(this, 5));
        // The form starts with scrolling and its scrollbar off, which is the same state saveEntry
        // leaves after a successful save.
        setInputsEnabled(false);
        return rootView;
    }
}
