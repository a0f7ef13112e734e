/*
 * Plain holder for a value string with its version and a time stamp.
 */
package com.garrotix.comm.dto.cgm;

public class CgmServerData {
    public String value;
    public String version;
    public long time;
}
