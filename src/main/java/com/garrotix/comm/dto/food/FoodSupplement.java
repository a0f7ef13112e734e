/*
 * Links a food to a supplement with an amount per 100; the full constructor sets all three fields,
 * and the empty one leaves them zero.
 */
package com.garrotix.comm.dto.food;

public class FoodSupplement {

    public long food_id;
    public long supplement_id;
    public float value_per_100;

    public FoodSupplement() {
    }

    public FoodSupplement(long food_id, long supplement_id, float value_per_100) {
        this.food_id = food_id;
        this.supplement_id = supplement_id;
        this.value_per_100 = value_per_100;
    }

}
