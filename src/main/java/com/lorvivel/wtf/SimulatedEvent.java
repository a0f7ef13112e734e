package com.lorvivel.wtf;

/**
 * An event to have the SDK's server simulate: its code, name and time (seconds since the epoch).
 */
public class SimulatedEvent {

    public int code;
    public String name;
    public long timestamp;
}
