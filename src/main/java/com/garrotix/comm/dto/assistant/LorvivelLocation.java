/*
 * Holds latitude and longitude as single-precision floats in public fields.
 */
package com.garrotix.comm.dto.assistant;

public class LorvivelLocation
{
    public float lat;
    public float lon;
}
