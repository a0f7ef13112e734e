/*
 * Public on/off flags for individual assistant features, plus an overall enable flag.
 */
package com.garrotix.comm.dto.assistant;

@SuppressWarnings("unused")
public class LorvivelSettings
{
    public boolean activities;
    public boolean activitiesLog;
    /**
     * The three suspended-until longs default to 0, and nothing here compares them with a clock.
     */
    public long activitiesSuspendedUntil;
    public boolean activityZone;
    public boolean beforeBed;
    public boolean gym;
    public boolean workout;
    public boolean leavingHome;
    public long leavingHomeSuspendedUntil;
    public boolean airport;
    public boolean restaurant;
    public boolean wokeUp;
    public boolean driving;
    public long drivingSuspendedUntil;
    public boolean voice;
    public boolean dailySummary;
    public boolean enable;
}
