/*
 * Basic page of the log entry form. onCreateView inflates its layout and runs the shared
 * initViews. It then stores the weight, ketone, blood pressure, pulse and exercise views in
 * LogEntryActivity fields and sets icons on two of them. Its save and enable logic matches the
 * advanced page: scrolling is locked only after the base save succeeds.
 */
package app.logentry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.garrotix.R;
import com.garrotix.activities.LogEntryActivity;

public class LogEntryBasicFragment extends LogEntryBaseFragment
{
    public ScrollView scrollView;

    @Override
    public final boolean saveEntry()
    {
        if (!super.saveEntry()) return false;

        setInputsEnabled(false);

        return true;
    }

    @Override
    public final void setInputsEnabled(boolean enabled)
    {
        if (scrollView == null) return;

        scrollView.setEnabled(enabled);
        scrollView.setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView must be set before initViews, which looks up the date and time views inside it.
        rootView = inflater.inflate(2131492980, container, false);

        super.initViews();

        scrollView = rootView.findViewById(R.id.scrollView);

        ((LogEntryActivity) getActivity()).weightInput = rootView.findViewById(R.id.updateFilterIcon);
        ((LogEntryActivity) getActivity()).weightInput.setIcon(2131231506);

        // Ketone Blood
        ((LogEntryActivity) getActivity()).ketonesInput = rootView.findViewById(R.id.ketonesInput);
        ((LogEntryActivity) getActivity()).ketonesInput.setIcon(2131231264);

        // Blood Pressure
        ((LogEntryActivity) getActivity()).systolicInput = rootView.findViewById(R.id.systolicInput);
        ((LogEntryActivity) getActivity()).diastolicInput = rootView.findViewById(R.id.diastolicInput);
        ((LogEntryActivity) getActivity()).pulseInput = rootView.findViewById(R.id.pulseInput);

        ((LogEntryActivity) getActivity()).exerciseSpinner = rootView.findViewById(R.id.exerciseInput);
        ((LogEntryActivity) getActivity()).exerciseCommentInput = rootView.findViewById(R.id.exerciseCommentInput);
        ((LogEntryActivity) getActivity()).exerciseDurationInput = rootView.findViewById(R.id.exerciseDurationInput);

        // Scrolling starts disabled once every view is bound.
        setInputsEnabled(false);

        return rootView;
    }
}
