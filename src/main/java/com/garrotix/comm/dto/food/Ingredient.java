/*
 * Links a food to a component serving with a quantity; the two input id fields are transient, so
 * Gson skips them.
 */
package com.garrotix.comm.dto.food;

public class Ingredient {

    public long ingredient_id;
    public long food_id;
    public long component_serving_id;
    public float component_quantity;

    public transient long owner_food_input_id;
    public transient long component_serving_input_id;

}
