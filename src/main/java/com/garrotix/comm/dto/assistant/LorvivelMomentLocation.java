/*
 * Associates a location with a long time value, and the location starts null.
 */
package com.garrotix.comm.dto.assistant;

public class LorvivelMomentLocation
{
    public LorvivelLocation location;
    public long time;
}
