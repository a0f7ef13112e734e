package com.garrotix;

/**
 * Labels the view watch faces show beside the phone's values.
 */
public final class DiabetesData {

    /** Label of the active insulin. */
    public static String activeInsulinLabel = "Active insulin";
    /** Label of the first info value, the glucose. */
    public static String info1Label = "Glucose";

    private DiabetesData() {
    }
}
