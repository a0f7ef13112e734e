package com.lorvivel.wtf;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garrotix.R;
import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;

/**
 * The sign-in's phone screen: the user's phone number (EXTRA_PHONE_NUMBER filled in), sent to the
 * SDK's command service to be texted a code.
 */
public final class PhoneFragment extends BaseLoginFragment {

    public EditText phoneInput;
    public ProgressBar progress;
    public Button send;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        phoneInput = new EditText(inflater.getContext());
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setHint(R.string.lorvivel_sdk_phone);
        if (getArguments() != null) {
            phoneInput.setText(getArguments().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
        }
        progress = new ProgressBar(inflater.getContext());
        progress.setVisibility(View.GONE);
        send = new Button(inflater.getContext());
        send.setText(R.string.lorvivel_sdk_link_my_phone);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canProceed()) {
                    setProgressVisible(true);
                    sendPhoneNumber(phoneInput.getText().toString());
                }
            }
        });
        layout.addView(phoneInput);
        layout.addView(progress);
        layout.addView(send);
        return layout;
    }

    @Override
    public boolean canProceed() {
        return !TextUtils.isEmpty(phoneInput.getText());
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
