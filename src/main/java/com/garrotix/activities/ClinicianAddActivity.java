/*
 * Screen for adding a clinician by code. onCreate wires three ClinicianAddClickListener actions: 0
 * for the scan-code row, 1 for the add button and 2 for the cancel row. onResume decides which
 * parts show. The clinician list row follows the remote config flag "show_clinicians_list", and
 * PreferenceHelper.hasPendingUpload switches between the code entry with its add button and a
 * title with an info message.
 */
package com.garrotix.activities;

import app.ui2.UiHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotix.R;

import app.insulin.PreferenceHelper;

import com.garrotix.activities.BaseActivity;
import app.listeners.ClinicianAddClickListener;

public class ClinicianAddActivity extends BaseActivity {

    public TextView titleView;
    public View addButton;
    public View codeRow;
    public EditText codeEditText;
    public TextView messageView;
    public View clinicianListRow;
    public View cancelRow;

    @Override
    public final String getScreenName() {
        return "ClinicianAddActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.clinician_title));
        setContentLayout(R.layout.add_clinician_layout);

        View rootView = findViewById(R.id.addclinicianRoot);
        UiHelper.setHorizontalPadding(this, rootView);

        titleView = findViewById(R.id.addClinicianTitle);
        messageView = findViewById(R.id.addClinicianMessage);
        codeRow = findViewById(R.id.addClinicianRowClinicianCode);
        codeEditText = findViewById(R.id.addClinicianCode);
        findViewById(R.id.addClinicianRowScanCode).setOnClickListener(new ClinicianAddClickListener(this, 0));
        addButton = findViewById(R.id.addClinicianButtonAdd);
        addButton.setOnClickListener(new ClinicianAddClickListener(this, 1));
        clinicianListRow = findViewById(R.id.addClinicianRowClinicianList);
        cancelRow = findViewById(R.id.addClinicianRowCancel);
        cancelRow.setOnClickListener(new ClinicianAddClickListener(this, 2));

        UiHelper.applyTextScale(rootView, PreferenceHelper.getFontScale());
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The info icon is set on the message view on each resume, before visibility is decided.
        UiHelper.styleClickableField(this, messageView, null, R.drawable.ic_info_outline);
        // The remote config value is read on every resume, so a changed flag takes effect when the
        // screen returns.
        boolean showList = PreferenceHelper.remoteConfig.getBoolean("show_clinicians_list".concat(""));
        clinicianListRow.setVisibility(showList ? View.VISIBLE : View.GONE);
        // hasPendingUpload is called four times. When it returns true, the code row and add button
        // hide and the title and message show; when it returns false, the reverse happens.
        codeRow.setVisibility(PreferenceHelper.hasPendingUpload(this) ? View.GONE : View.VISIBLE);
        addButton.setVisibility(PreferenceHelper.hasPendingUpload(this) ? View.GONE : View.VISIBLE);
        titleView.setVisibility(PreferenceHelper.hasPendingUpload(this) ? View.VISIBLE : View.GONE);
        messageView.setVisibility(PreferenceHelper.hasPendingUpload(this) ? View.VISIBLE : View.GONE);
    }
}
