/*
 * Names a supplement by id and code, with its unit.
 */
package com.garrotix.comm.dto.food;

public class Supplement {
    
    public long supplement_id;
    public String code;
    public String unit;
}
