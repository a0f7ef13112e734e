package com.garrotix.fragments;

public class MedicationPreference extends androidx.preference.Preference {
    public MedicationPreference(android.content.Context c, android.util.AttributeSet a) { super(c, a); }
}
