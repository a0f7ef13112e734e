package com.garrotix.fragments;

public class MedicationPreference extends androidx.preference.DialogPreference {
    public MedicationPreference(android.content.Context c, android.util.AttributeSet a) { super(c, a); }
}
