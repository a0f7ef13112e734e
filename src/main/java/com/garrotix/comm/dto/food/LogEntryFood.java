/*
 * Holds one food recorded in a log entry: references to the food and serving, display text, the
 * amount eaten, and per-serving nutrient values where -1 means not supplied, as in Serving.
 */
package com.garrotix.comm.dto.food;

public class LogEntryFood {

    public long input_id;

    // food reference
    public long food_id;
    public long serving_id;

    // food type
    public String food_type;

    // data
    public String name;
    public String brand;
    public String serving;

    public float quantity;

    public float serving_size;

    public long serving_input_id;

    public boolean has_ingredients = false;

    // serving info
    public float calories = -1;
    public float total_fat = -1;
    public float saturated_fat = -1;
    public float trans_fat = -1;
    public float total_carbs = -1;
    public float fiber = -1;
    public float sugars = -1;
    public float protein = -1;
    public float sodium = -1;
    public float cholesterol = -1;
    public float alcohol = -1;

    public int glycemic_index;

    public Long photo_id;

    // external ID
    public String external_source_id;
    public int external_source_code;
}
