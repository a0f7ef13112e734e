/*
 * Carries one snapshot of glucose readings, glucose thresholds and sensor status as plain public
 * fields. The four threshold fields are read from PreferenceHelper as mmol values when each
 * instance is created, so an object keeps the values current at that moment even if the
 * preferences change later.
 */
package com.garrotix.comm.dto.cgm;

import app.insulin.PreferenceHelper;

public class CGMWearData {
    public float max = 15;
    public float glucoseTooLow = PreferenceHelper.getTooLowGlucoseMmol();
    public float glucoseLow = PreferenceHelper.getLowGlucoseMmol();
    public float glucoseHigh = PreferenceHelper.getHighGlucoseMmol();
    public float glucoseTooHigh = PreferenceHelper.getTooHighGlucoseMmol();

    public String sensorStatus = "";

    public long sensorStartTime = 0L;
    public int sensorState = 0;

    public CGMRecord[] cgmRecords;

    public long time = 0;
    public float trend = 0.01f;

    public float estimatedGlucoseRaw = 0f;
    public float estimatedGlucose = 0f;

    public String estimatedGlucoseRawText = "";
    public String estimatedGlucoseText = "";

    public boolean useCalibrated = true;

    public float minValidGlucose = 1;
}
