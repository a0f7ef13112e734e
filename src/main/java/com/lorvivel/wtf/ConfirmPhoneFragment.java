package com.lorvivel.wtf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrotix.R;
import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;

/**
 * The sign-in's confirmation screen: it shows the number the code went to
 * (EXTRA_PHONE_NUMBER) and keeps the confirmation token (EXTRA_PHONE_CONFIRMATION_TOKEN) the
 * SDK announces for it.
 */
public final class ConfirmPhoneFragment extends BaseLoginFragment {

    public String confirmationToken;
    public ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(inflater.getContext());
        message.setText(getString(R.string.lorvivel_sdk_phone_sent1) + " "
                + getArguments().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
        confirmationToken = getArguments().getString("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", confirmationToken);
        progress = new ProgressBar(inflater.getContext());
        layout.addView(message);
        layout.addView(progress);
        return layout;
    }

    @Override
    public boolean canProceed() {
        return confirmationToken != null;
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
