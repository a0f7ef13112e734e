/*
 * Describes one food, dish or meal with its source, flags and nested ingredients, servings and
 * supplements. external_source_code holds one of the FOOD_SOURCE_ codes, and getSourceName turns
 * that code into a display label. baseNutrients is transient, so Gson skips it when serializing;
 * when it is set, FoodDetails returns it as-is in place of the computed nutrition summary. The
 * paired is_... getters return the same two fields under two naming styles.
 */
package com.garrotix.comm.dto.food;

import java.util.List;

public class Food {

    public static final String FOOD_TYPE_FOOD = "food";
    public static final String FOOD_TYPE_DISH = "dish";
    public static final String FOOD_TYPE_MEAL = "meal";

    /**
     * Source codes stored in external_source_code; 0 marks a food created by the user.
     */
    public static final int FOOD_SOURCE_USER = 0;
    public static final int FOOD_SOURCE_USDA = 1;
    public static final int FOOD_SOURCE_FNDDS = 2;
    public static final int FOOD_SOURCE_OPEN_FOOD_FACTS = 3;
    public static final int FOOD_SOURCE_OPEN_MC_CANCE = 4; //CoFID
    public static final int FOOD_SOURCE_OPEN_CANADA_NUTRIENT_FILE = 5;
    public static final int FOOD_SOURCE_EDAMAM = 6;
    public static final int FOOD_SOURCE_FATSECRET = 7;
    public static final int FOOD_SOURCE_BEDCA = 8;
    public static final int FOOD_SOURCE_OWN = 9;
    public static final int FOOD_SOURCE_UNKNOWN = 10;
    public static final int FOOD_SOURCE_FINELI = 11;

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
    public int glycemic_index;
    public Long photo_id;
    public long photo_timestamp;
    public boolean is_deleted = false;

    public int external_source_code;
    public String external_source_id;

    public transient String baseNutrients;

    public List<Ingredient> ingredients;
    public List<Serving> servings;
    public List<FoodSupplement> supplements;

    /**
     * Maps each known source code to a fixed label. Any other code, for example 12 or -1, yields
     * "n/a".
     */
    public String getSourceName() {
        switch(external_source_code){
            case FOOD_SOURCE_USDA: return "USDA";
            case FOOD_SOURCE_FNDDS: return "FNDDS";
            case FOOD_SOURCE_OPEN_FOOD_FACTS: return "OPEN FOOD FACTS";
            case FOOD_SOURCE_OPEN_MC_CANCE: return "CoFID";
            case FOOD_SOURCE_OPEN_CANADA_NUTRIENT_FILE: return "CANADA NUTRIENT FILE";
            case FOOD_SOURCE_EDAMAM: return "EDAMAM";
            case FOOD_SOURCE_FATSECRET: return "FAT SECRET";
            case FOOD_SOURCE_BEDCA: return "BEDCA";
            case FOOD_SOURCE_FINELI: return "FINELI";
            case FOOD_SOURCE_OWN: return "DIABETES:M";
            case FOOD_SOURCE_UNKNOWN: return "UNKNOWN";
            case FOOD_SOURCE_USER: return "USER";
            default: return "n/a";
        }
    }

    /**
     * is_deleted() and isIs_deleted() both return this flag, so either accessor name resolves to
     * it.
     */
    public boolean isIs_deleted() {
        return is_deleted;
    }

    public boolean is_deleted() {
        return is_deleted;
    }

    public boolean is_public() {
        return is_public;
    }

    public boolean isIs_public() {
        return is_public;
    }
}
