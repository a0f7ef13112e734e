/*
 * Bundles an estimated glucose value, its raw form, trend and confidence with two CGMRecord
 * entries.
 */
package com.garrotix.comm.dto.cgm;

public class GlucoseEstimationForSync {
    public float estimatedGlucose;
    public float estimatedGlucoseRaw;
    public float trend;

    public float confidence;

    public CGMRecord trendRecord1;
    public CGMRecord trendRecord2;
}
