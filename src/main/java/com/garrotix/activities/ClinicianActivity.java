/*
 * Shows one clinician's profile. The clinician arrives as a JSON string in the "Clinician" intent
 * extra and is parsed with Gson in onResume, together with a "ViewOnly" flag. populateViews then
 * fills the text views and hides, shows, enables or disables rows depending on which fields are
 * present. onCreate only looks up the views and attaches ClinicianClickListener instances, each
 * built with this activity and a code from 0 to 6 that selects the row. dialNumber is a static
 * helper that opens the phone dialer with a number filled in.
 */
package com.garrotix.activities;

import app.ui2.UiHelper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garrotix.R;
import com.garrotix.comm.dto.clinician.Clinician;

import de.hdodenhof.circleimageview.CircleImageView;

import app.insulin.PreferenceHelper;

import com.garrotix.activities.BaseActivity;
import app.listeners.ClinicianClickListener;

public class ClinicianActivity extends BaseActivity {

    public static final int defaultState = 0;

    public View rootView;
    public CircleImageView avatarView;

    public TextView practiceNameView;
    public TextView specialtyView;
    public TextView codeView;
    public TextView ownerApprovalView;

    public TextView addressRow;
    public View patientApprovalView;
    public View mapRow;

    public TextView patientNameView;
    public TextView addressView;
    public TextView emailView;
    public View emailRow;
    public TextView webSiteView;
    public View webSiteRow;
    public TextView cellPhoneView;
    public View cellPhoneRow;
    public TextView otherPhoneView;
    public View otherPhoneRow;
    public TextView otherInfoView;

    public View removeRow;

    /**
     * Set only in onResume from the intent. When the extra is missing it stays null, and
     * populateViews then returns without touching any view.
     */
    public Clinician clinician;
    /**
     * When true, the remove row and the clinician code are hidden.
     */
    public boolean viewOnly;

    @Override
    public final String getScreenName() {
        return "ClinicianActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.clinician_title));
        setContentLayout(R.layout.clinician_layout);

        rootView = findViewById(R.id.clinicianRoot);
        UiHelper.setHorizontalPadding(this, rootView);

        avatarView = findViewById(R.id.clinicianAvatar);

        practiceNameView = findViewById(R.id.clinicianPracticeName);
        specialtyView = findViewById(R.id.clinicianSpecialty);
        codeView = findViewById(R.id.clinicianCode);
        ownerApprovalView = findViewById(R.id.clinicianOwnerApprovalRequired);

        addressRow = findViewById(R.id.clinicianRowAddress);
        patientApprovalView = findViewById(R.id.clinicianPatientApprovalRequired);
        mapRow = findViewById(R.id.clinicianRowMap);
        patientNameView = findViewById(R.id.clinicianPatientName);
        addressView = findViewById(R.id.clinicianAddress);
        emailView = findViewById(R.id.clinicianEmail);
        emailRow = findViewById(R.id.clinicianRowEmail);
        webSiteView = findViewById(R.id.clinicianWebSite);
        webSiteRow = findViewById(R.id.clinicianRowWebSite);
        cellPhoneView = findViewById(R.id.clinicianCellPhone);
        cellPhoneRow = findViewById(R.id.clinicianRowCellPhone);
        otherPhoneView = findViewById(R.id.clinicianOtherCellPhone);
        otherPhoneRow = findViewById(R.id.clinicianRowOtherPhone);
        otherInfoView = findViewById(R.id.clinicianOtherInfo);

        // Codes 0 to 4 belong to the address, email, web site, cell phone and other phone rows; 5
        // is the appointment row and 6 the remove row.
        addressRow.setOnClickListener(new ClinicianClickListener(this, 0));
        emailRow.setOnClickListener(new ClinicianClickListener(this, 1));
        webSiteRow.setOnClickListener(new ClinicianClickListener(this, 2));
        cellPhoneRow.setOnClickListener(new ClinicianClickListener(this, 3));
        otherPhoneRow.setOnClickListener(new ClinicianClickListener(this, 4));

        findViewById(R.id.clinicianRowApptMaker).setOnClickListener(new ClinicianClickListener(this, 5));
        removeRow = findViewById(R.id.clinicianRowRemove);
        removeRow.setOnClickListener(new ClinicianClickListener(this, 6));

        // The font scale is applied here and again in onResume, after populateViews has set the
        // texts.
        UiHelper.applyTextScale(rootView, PreferenceHelper.getFontScale());
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Parsing runs on every resume, so a fresh object decoded from the JSON replaces clinician
        // each time the screen returns. If the extras or the "Clinician" string are absent, the
        // previous clinician and viewOnly are kept.
        BaseBundle extras = this.getIntent().getExtras();
        if (extras != null) {
            String jsonClinician = extras.getString("Clinician", null);
            if (jsonClinician != null) {
                Gson gson = new Gson();
                clinician = gson.fromJson(jsonClinician, Clinician.class);
                // Read only when a clinician string is present; defaults to false.
                viewOnly = extras.getBoolean("ViewOnly", false);
            }
        }

        populateViews();

        UiHelper.applyTextScale(rootView, PreferenceHelper.getFontScale());
    }

    public final void populateViews() {
        if (clinician == null) {
            return;
        }

        // Both views are only hidden here; nothing in populateViews makes them visible again.
        if (viewOnly) {
            removeRow.setVisibility(View.GONE);
            codeView.setVisibility(View.GONE);
        }

        // A non-null patientUsername means the clinician is shown on behalf of a patient. The name
        // line then appears, built from the patient's first and last name, and the remove row is
        // hidden whatever viewOnly says.
        patientNameView.setVisibility(clinician.patientUsername != null ? View.VISIBLE : View.GONE);
        if (clinician.patientUsername != null) {
            String patientName = UiHelper.formatNamePair(this, clinician.patientFirstname, clinician.patientLastname);
            patientNameView.setText(getString(R.string.clinician_patient_name, patientName));
            removeRow.setVisibility(View.GONE);
        }

        // The avatar changes only when a photo bitmap is found for monitor_user_id; otherwise the
        // image from the layout stays.
        Bitmap bitmap = UiHelper.loadClinicianPhoto(this, clinician.monitor_user_id);
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);
        }

        // A clinic user with a non-empty practice name shows that name. Every other case falls
        // back to the trimmed first and last name pair. Example: type "TYPE_CLINIC_USER" with
        // practice_name "" shows the person's name.
        if (clinician.type.equals("TYPE_CLINIC_USER") && (clinician.practice_name != null && !clinician.practice_name.isEmpty())) {
            practiceNameView.setText(clinician.practice_name);
        } else {
            practiceNameView.setText(UiHelper.formatNamePair(this, clinician.firstname, clinician.lastname).trim());
        }
        codeView.setText(getString(R.string.clinician_code, clinician.code));

        // A missing specialty hides its view, while missing other info shows the unspecified text
        // instead.
        if (clinician.specialty != null && !clinician.specialty.isEmpty()) {
            specialtyView.setText(clinician.specialty);
        } else {
            specialtyView.setVisibility(View.GONE);
        }
        if (clinician.other_info != null && !clinician.other_info.isEmpty()) {
            otherInfoView.setText(clinician.other_info);
        } else {
            otherInfoView.setText(getString(R.string.clinician_unspecified));
        }

        // The owner approval line shows only when approval is needed. The patient approval view
        // below is simply shown or hidden, with no text set.
        if (clinician.needs_owner_approval) {
            ownerApprovalView.setText(getString(R.string.clinician_approval_required));
        } else {
            ownerApprovalView.setVisibility(View.GONE);
        }

        patientApprovalView.setVisibility(clinician.needs_patient_approval ? View.VISIBLE : View.GONE);

        addressView.setText(clinician.getFullAddress());

        // Every contact row follows one rule. A value that is non-null and not blank after
        // trimming is shown and its row is enabled. Otherwise the unspecified text is shown and
        // the row is disabled, so a disabled View does not respond to taps. A value of only spaces
        // counts as missing.
        if (clinician.email != null && !clinician.email.trim().isEmpty()) {
            emailView.setText(clinician.email);
            emailRow.setEnabled(true);
        } else {
            emailView.setText(getString(R.string.clinician_unspecified));
            emailRow.setEnabled(false);
        }

        // The web site and the other phone also enable or disable their text view, not just the
        // row.
        if (clinician.web_site != null && !clinician.web_site.trim().isEmpty()) {
            webSiteView.setText(clinician.web_site);
            webSiteView.setEnabled(true);
            webSiteRow.setEnabled(true);
        } else {
            webSiteView.setText(getString(R.string.clinician_unspecified));
            webSiteView.setEnabled(false);
            webSiteRow.setEnabled(false);
        }

        if (clinician.cell_phone_number != null && !clinician.cell_phone_number.trim().isEmpty()) {
            cellPhoneView.setText(clinician.cell_phone_number);
            cellPhoneRow.setEnabled(true);
        } else {
            cellPhoneView.setText(getString(R.string.clinician_unspecified));
            cellPhoneRow.setEnabled(false);
        }

        if (clinician.other_phone_number != null && !clinician.other_phone_number.trim().isEmpty()) {
            otherPhoneView.setText(clinician.other_phone_number);
            otherPhoneView.setEnabled(true);
            otherPhoneRow.setEnabled(true);
        } else {
            otherPhoneView.setText(getString(R.string.clinician_unspecified));
            otherPhoneView.setEnabled(false);
            otherPhoneRow.setEnabled(false);
        }
    }

    /**
     * Static and given the activity explicitly, so it can be called from outside the activity.
     * Null or blank numbers are ignored. The number becomes a tel: URI, and ACTION_DIAL opens the
     * dialer with it filled in without placing the call.
     */
    public static void dialNumber(ClinicianActivity clinicianActivity, String phone) {
        if (phone != null && !phone.trim().isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
            clinicianActivity.startActivity(intent);
        }
    }
}
