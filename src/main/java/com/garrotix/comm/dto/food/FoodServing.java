/*
 * Flattens one food and one of its servings into a single row of plain fields. The two-argument
 * constructor copies the food fields, then the serving's nutrient fields, then merges the two
 * records. In that merge, date_modified takes the later of the two times and is_deleted is set
 * when either record is deleted, replacing the plain food copies made earlier. With the empty
 * constructor, nutrient fields default to -1 and coeff_per_100 to 1.
 */
package com.garrotix.comm.dto.food;

public class FoodServing {
    //Food
    public long food_id;
    public Integer user_id;
    public String barcode;
    public String brand;
    public long input_id;
    public String food_type;
    public long date_created;
    public long date_modified;
    public String name;
    public Long parent_id;
    public String language;
    public boolean has_ingredients = false;
    public boolean is_public = false;
    public int external_source_code;
    public String external_source_id;
    public Long photo_id;
    public long photo_timestamp;
    public boolean is_deleted = false;

    //Serving
    public long serving_id;
    public long serving_input_id;
    public String serving;
    public float serving_size;
    public float coeff_per_100 = 1;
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

    public FoodServing() {
    }

    public FoodServing(Food food, Serving serving) {
        this.food_id = food.food_id;
        this.user_id = food.user_id;
        this.barcode = food.barcode;
        this.brand = food.brand;
        this.input_id = food.input_id;
        this.food_type = food.food_type;
        this.date_created = food.date_created;
        this.date_modified = food.date_modified;
        this.name = food.name;
        this.parent_id = food.parent_id;
        this.language = food.language;
        this.has_ingredients = food.has_ingredients;
        this.is_public = food.is_public;
        this.glycemic_index = food.glycemic_index;
        this.external_source_code = food.external_source_code;
        this.external_source_id = food.external_source_id;
        this.photo_id = food.photo_id;
        this.is_deleted = food.is_deleted;
        this.photo_timestamp = food.photo_timestamp;

        this.serving_id = serving.serving_id;
        this.serving_input_id = serving.serving_input_id;
        this.serving = serving.serving;
        this.serving_size = serving.serving_size;
        this.coeff_per_100 = serving.coeff_per_100;
        this.calories = serving.calories;
        this.total_fat = serving.total_fat;
        this.saturated_fat = serving.saturated_fat;
        this.trans_fat = serving.trans_fat;
        this.total_carbs = serving.total_carbs;
        this.fiber = serving.fiber;
        this.sugars = serving.sugars;
        this.protein = serving.protein;
        this.sodium = serving.sodium;
        this.cholesterol = serving.cholesterol;
        this.alcohol = serving.alcohol;
        // These lines must stay after the food copies, or the merged date and deleted flag would
        // be overwritten. For example, a food modified at 100 and its serving at 250 give 250.
        this.date_created = food.date_created;
        this.date_modified = Math.max(food.date_modified, serving.date_modified);
        this.is_deleted = food.is_deleted || serving.is_deleted;
    }

}
