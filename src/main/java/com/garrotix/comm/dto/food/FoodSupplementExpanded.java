/*
 * Same food, supplement and per-100 value as FoodSupplement, plus a code and a unit.
 */
package com.garrotix.comm.dto.food;

public class FoodSupplementExpanded {

    public long food_id;
    public long supplement_id;
    public float value_per_100;

    public String code;
    public String unit;

}
