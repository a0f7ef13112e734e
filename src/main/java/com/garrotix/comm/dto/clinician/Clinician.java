/*
 * Describes a clinician entry with contact details and approval flags, plus the linked patient's
 * name fields when used on the patient side.
 */
package com.garrotix.comm.dto.clinician;

import java.util.Locale;

public class Clinician {

    public int monitor_user_id;

    public String type;
    public String code;
    public boolean include_in_listing;
    public boolean needs_patient_approval;
    public boolean needs_owner_approval;
    public String specialty;
    public String title;
    public String firstname;
    public String lastname;
    public String practice_name;

    public String address;
    public String city;
    public String country;

    public String email;
    public String web_site;
    public String cell_phone_number;
    public String other_phone_number;

    public String other_info;

    public int parent_organization_monitor_user_id;


    // FOR CLINICAN ON PATIENT SIDE
    public String patientUsername;
    public String patientFirstname;
    public String patientLastname;

    /**
     * Joins address with ", city" when city is set, then appends the country's display name in the
     * default locale, treating country as a region code. For example, "1 Main St" with "Oslo" and
     * "NO" gives "1 Main St, Oslo, Norway" in an English locale.
     */
    public String getFullAddress() {
        String str = address + (city != null ? ", " + city : "");
        if (country != null) {
            str = str + ", " + new Locale("", country).getDisplayCountry();
        }
        return str;
    }

}
