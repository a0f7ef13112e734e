package com.lorvivel.wtf;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrotix.R;
import com.lorvivel.dashboard.fragment.login.BaseLoginFragment;

/**
 * The sign-in's confirmation screen: it shows the number the code went to
 * (EXTRA_PHONE_NUMBER) and keeps the confirmation token (EXTRA_PHONE_CONFIRMATION_TOKEN) the
 * SDK announces for it; verifying sends the typed code with that token to the SDK's command
 * service.
 */
public final class ConfirmPhoneFragment extends BaseLoginFragment {

    public String confirmationToken;
    public ProgressBar progress;
    public EditText codeInput;
    public Button verifyButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(inflater.getContext());
        message.setText(getString(R.string.lorvivel_sdk_phone_sent1) + " "
                + getArguments().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
        confirmationToken = getArguments().getString("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", confirmationToken);
        progress = new ProgressBar(inflater.getContext());
        progress.setVisibility(View.GONE);
        codeInput = new EditText(inflater.getContext());
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint(R.string.lorvivel_sdk_code_from_sms_hint);
        verifyButton = new Button(inflater.getContext());
        verifyButton.setText(R.string.lorvivel_sdk_verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canProceed() && codeInput.length() > 0) {
                    setProgressVisible(true);
                    Intent intent = createPhoneIntent(getArguments().getString("com.lorvivel.android.EXTRA_PHONE_NUMBER"));
                    if (intent != null) {
                        intent.putExtra("com.lorvivel.android.EXTRA_PHONE_CONFIRMATION_TOKEN", confirmationToken);
                        intent.putExtra("com.lorvivel.android.EXTRA_PHONE_CODE", codeInput.getText().toString());
                        getActivity().startService(intent);
                    }
                }
            }
        });
        layout.addView(message);
        layout.addView(codeInput);
        layout.addView(progress);
        layout.addView(verifyButton);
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
