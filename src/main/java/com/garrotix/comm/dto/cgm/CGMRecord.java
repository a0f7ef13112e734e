package com.garrotix.comm.dto.cgm;

/**
 * One CGM reading: time, raw value and, when calibrated, the calibrated value (mmol/L).
 */
public class CGMRecord {
    /** Time of the reading in millis. */
    public long t;
    /** Raw glucose value; 0 marks a missing reading. */
    public float v;
    /** Calibrated glucose value, or null when there is none. */
    public Float c;
    /** Trend at the time of the reading. */
    public float trend;

    public CGMRecord() {}

    public CGMRecord(long time, float rawValue, float calibratedValue, float trend) {
        this.t = time;
        this.v = rawValue;
        this.c = calibratedValue;
        this.trend = trend;
    }
}
