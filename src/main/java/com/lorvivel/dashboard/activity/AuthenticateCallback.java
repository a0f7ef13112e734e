/*
 * Handles the answer to the phone-number request in one of three ways. A verification token turns
 * the dialog into the code form. A user id with an access token completes the login directly.
 * Anything else fails. An error keeps the dialog open for a retry, except when the number came
 * prefilled, in which case the activity finishes.
 */
package com.lorvivel.dashboard.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;
import com.garrotix.R;
import app.util.StringUtils;
import com.lorvivel.wtf.SdkInitHelper;
import com.lorvivel.wtf.AuthenticateResponse;
import com.lorvivel.wtf.ResultListener;
import com.lorvivel.wtf.PreferenceStore;

public final class AuthenticateCallback implements ResultListener
{
    /** The activity. */
    private final AppAuthenticationLightActivity activity;

    /**
     * Instantiates a new authenticate callback.
     *
     * @param activity the activity
     */
    public AuthenticateCallback(final AppAuthenticationLightActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onResultError(final String errorMessage, final Object tag)
    {
        Logger.log(activity.getApplicationContext(),
                 Logger.Level.ERROR, Logger.Category.AUTHENTICATION,
                 Logger.Type.CALLBACK, "AppAuthenticationLightActivity",
                 "authenticate()", StringUtils.concat("FAILED: ", errorMessage));
        // resetPendingState only calls trace.
        AppAuthenticationLightActivity.resetPendingState();
        activity.phoneInputLayout.setError(errorMessage);
        activity.setLoading(false);
        Bundle bundle = activity.getIntent().getExtras();
        // With a valid prefilled number the dialog was never shown, so the user has nowhere to
        // retry and the activity fails with code 14.
        String inputPhoneNumber = bundle.getString("com.lorvivel.android.EXTRA_PHONE_NUMBER");
        if (!TextUtils.isEmpty(inputPhoneNumber)
                && PhoneNumberUtils.isGlobalPhoneNumber(inputPhoneNumber))
        {
            activity.failAuthentication(14);
        }
    }

    @Override
    public void onResultSuccess(final BaseResponseData data, final Object tag)
    {
        Logger.log(activity.getApplicationContext(), Logger.Level.INFO, Logger.Category.AUTHENTICATION,
                 Logger.Type.CALLBACK, "AppAuthenticationLightActivity", "authenticate()", "SUCCESS");

        // Check if confirmation token received (send code mode) or confirmed successfully.
        final AuthenticateResponse response = (AuthenticateResponse) data;
        // The token is stored before anything else, so the SMS receiver and submitVerificationCode
        // can use it.
        if (!TextUtils.isEmpty(response.verificationToken))
        {
            activity.verificationToken = response.verificationToken;

            SdkInitHelper.trace();

            // A finishing or destroyed activity cannot show the dialog, so it fails with code 17.
            if(activity.isFinishing() || activity.isDestroyed())
            {
                activity.failAuthentication(17);
            }
            else
            {
                activity.dialog.show();
                activity.setLoading(false);
                String phoneNumber = activity.phoneNumberField.getText().toString();
                // Takes the last four characters of the entered number: "+15551234567" gives
                // "4567", shown as "*****4567".
                String last4Digits = phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length());
                String phoneMessage = activity.getString(R.string.lorvivel_sdk_phone_sent1) + " <b>*****" + last4Digits + "</b>. " +
                        activity.getString(R.string.lorvivel_sdk_phone_sent3);
                activity.linkSwitcher.setText(Html.fromHtml(phoneMessage));
                // The field is cleared and limited to 4 numeric digits for the code.
                activity.phoneNumberField.setText(null);
                activity.phoneNumberField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
                activity.phoneNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                activity.phoneInputLayout.clearFocus();
                activity.phoneInputLayout.setHint(activity.getString(R.string.lorvivel_sdk_code_from_sms_hint));
                activity.dialog.setTitle(activity.getString(R.string.lorvivel_sdk_verify_title));
                Button positiveButton = activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setText(activity.getString(R.string.lorvivel_sdk_verify));
                // Both buttons and the editor action are switched to their code-mode handlers.
                positiveButton.setOnClickListener(new VerifyCodeClickListener(activity));
                Button negativeButton = activity.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new CancelCodeClickListener(activity));
                activity.phoneNumberField.setOnEditorActionListener(new CodeEditorActionListener(activity));
            }

            // Submits a code that smsReceiver caught before the token arrived.
            if (activity.pendingCodeSubmit)
            {
                AppAuthenticationLightActivity.submitVerificationCode(activity);
                activity.pendingCodeSubmit = false;
            }
            return;
        }
        else if (!TextUtils.isEmpty(response.lorvivelUserId) && !TextUtils.isEmpty(response.accessToken))
        {
            AppAuthenticationLightActivity.resetPendingState();
            AppAuthenticationLightActivity.completeAuthentication(activity, response.lorvivelUserId, response.accessToken);
            // A refresh token, when present, is stored after completeAuthentication.
            if (!TextUtils.isEmpty(response.refreshToken))
            {
                PreferenceStore.getInstance(activity).setRefreshToken(response.refreshToken);
            }
        }
        else
        {
            // A response with neither a token nor credentials fails with code 2.
            activity.failAuthentication(2);
        }
    }
}
