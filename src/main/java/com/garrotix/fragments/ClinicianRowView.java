/*
 * Shows one clinician as a row inflated from clinician_row_view, with a photo, name, specialty,
 * organization, e-mail, phone, an info message and a click area. initViews looks up the child
 * views once, and each setter then writes to one of them. The optional text setters hide their
 * view with GONE on null, so it takes no space. They make it visible again when a value arrives.
 */
package com.garrotix.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrotix.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ClinicianRowView extends FrameLayout {

    public ClinicianRowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * This constructor does not call initViews, so every view field stays null. No setter can be
     * used until initViews has run.
     */
    public ClinicianRowView(Context context) {
        super(context);
    }

    public final void initViews() {
        // Load layout into this View group
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.clinician_row_view, this, true);

        clickArea = rootView.findViewById(R.id.clickArea);
        photoView = rootView.findViewById(R.id.clinicianImage);
        nameView = rootView.findViewById(R.id.clinicianName);
        specialtyView = rootView.findViewById(R.id.clinicianSpecialty);
        organizationView = rootView.findViewById(R.id.clinicianOrganization);
        emailView = rootView.findViewById(R.id.clinicianEmail);
        phoneView = rootView.findViewById(R.id.clinicianPhone);
        infoMessageView = rootView.findViewById(R.id.clinicianInfoMessage);
    }

    public void setEmail(String email) {
        if (email == null) {
            emailView.setVisibility(GONE);
        } else {
            emailView.setVisibility(VISIBLE);
            emailView.setText(email);
        }
    }

    public void setInfoMessage(String infoMessage) {
        if (infoMessage == null) {
            infoMessageView.setVisibility(GONE);
        } else {
            infoMessageView.setVisibility(VISIBLE);
            infoMessageView.setText(infoMessage);
        }
    }

    /**
     * The name view is never hidden, whatever value is given.
     */
    public void setName(String name) {
        nameView.setText(name);
    }

    public void setOrganization(String organization) {
        if (organization == null) {
            organizationView.setVisibility(GONE);
        } else {
            organizationView.setVisibility(VISIBLE);
            organizationView.setText(organization);
        }
    }

    public void setPhone(String phone) {
        if (phone == null) {
            phoneView.setVisibility(GONE);
        } else {
            phoneView.setVisibility(VISIBLE);
            phoneView.setText(phone);
        }
    }

    /**
     * A null photo leaves the image already shown in place.
     */
    public void setPhoto(Bitmap photo) {
        if (photo != null) photoView.setImageBitmap(photo);
    }

    /**
     * The listener goes on the clickArea child, so only taps inside that area reach it.
     */
    public void setSelectionListener(OnClickListener la) {
        clickArea.setOnClickListener(la);
    }

    /**
     * Unlike the other optional fields, specialty is hidden when it is empty as well as when it is
     * null.
     */
    public void setSpecialty(String specialty) {
        if (specialty == null || specialty.isEmpty()) {
            specialtyView.setVisibility(GONE);
        } else {
            specialtyView.setVisibility(VISIBLE);
            specialtyView.setText(specialty);
        }
    }

    public View rootView;
    public TextView nameView, specialtyView, organizationView, emailView, phoneView, infoMessageView;
    public CircleImageView photoView;
    public View clickArea;
}
