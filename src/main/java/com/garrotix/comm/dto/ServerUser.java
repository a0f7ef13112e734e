package com.garrotix.comm.dto;

import app.ui2.UiHelper;

import android.content.Context;

/**
 * User profile record with settings, change timestamps and a bit field of flags.
 */
public class ServerUser {

    public int user_id;

    /**
     * User ID of the parent profile
     */
    public Integer parent_user_id;

    /**
     * Email/login
     */
    public String username;

    public String email;

    public String email_verification_code;

    /**
     * User's first name
     */
    public String firstname;

    /**
     * User's last name
     */
    public String lastname;

    /**
     * Birth date
     */
    public long birthdate = Long.MIN_VALUE;

    /**
     * Full name
     */
    public String getFullName(Context context) {
        return UiHelper.formatNamePair(context, firstname, lastname);
    }

    /**
     * User's gender unknown
     */
    public static final int GENDER_UNKNOWN = 0;

    /**
     * User's gender female
     */
    public static final int GENDER_FEMALE = 1;

    /**
     * User's gender male
     */
    public static final int GENDER_MALE = 2;

    /**
     * User's gender
     */
    public int gender;

    /**
     * Diabetes type PREDIABETES
     */
    public static final int DIABETES_TYPE_PREDIABETES = 0;

    /**
     * Diabetes type 1
     */
    public static final int DIABETES_TYPE_1 = 1;

    /**
     * Diabetes type 2
     */
    public static final int DIABETES_TYPE_2 = 2;

    /**
     * Diabetes type GESTATIONAL
     */
    public static final int DIABETES_TYPE_GESTATIONAL = 3;

    /**
     * Diabetes type LADA
     */
    public static final int DIABETES_TYPE_LADA = 4;

    /**
     * User's diabetes type
     */
    public int diabetes_type;

    /**
     * Profile native language
     */
    public String language;

    /**
     * Date when the user accepted agreement
     */
    public long date_accepted_agreement;

    /**
     * Agreement version that the user accepted
     */
    public String agreement_version;

    /**
     * Last modification date
     */
    public long last_modified;

    /**
     * Date of modification of settings
     */
    public long settings_last_change;

    /**
     * Date of modification of entries
     */
    public long entries_last_change;

    /**
     * Date of last modification of photos
     */
    public long photos_last_change;

    /**
     * Date of last food photos modification
     */
    public long food_photos_last_change;

    /**
     * Date of last profile update
     */
    public long user_profile_last_change;

    /**
     * Date of configuration change
     */
    public long configuration_last_change;

    /**
     * Date of food change
     */
    public long food_last_change;

    /**
     * Flags
     */
    public long flags;

    /**
     * Sets or clears the given bits; flags 5 with switchFlag(4, false) becomes 1.
     */
    public void switchFlag(int flag, boolean on) {
        flags = on ? (flags | flag) : (flags & (~flag));
    }

    public boolean isFlagSet(int flag) {
        // True only when every bit of the mask is set, so a multi-bit mask needs all of them.
        return (flags & flag) == flag;
    }

    /**
     * Flag for NOADS
     */
    public static final int FLAGS_NOADS = 1;

    /**
     * Flag for TRACK PET
     */
    public static final int FLAGS_TRACK_PET = 2;

    /**
     * Flag for RECEIVE EMAILS
     */
    public static final int FLAGS_RECEIVE_EMAILS = 4;

    public void switchReceiveEmails(boolean receiveEmails) {
        switchFlag(FLAGS_RECEIVE_EMAILS, receiveEmails);
    }

    public void switchTrackPet(boolean trackPet) {
        switchFlag(FLAGS_TRACK_PET, trackPet);
    }

    /**
     * Whether the user is active
     */
    public boolean active = false;

    /**
     * Whether the user email is verified
     */
    public boolean email_verified = false;

    /**
     * User's profile photo, Base64-encoded
     */
    public String profileImageBase64;

    public String old_password;

    public String password;

    public String two_fa;

    public ServerSettings settings;

    public String country;

    public String digaPrescription;

    public String externalCode;

    public boolean diga;
}
