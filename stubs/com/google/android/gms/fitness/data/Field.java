/*
 * Stand-in for the class of the same name in com.google.android.gms:play-services-fitness, which
 * is not served. Only the members the app calls; the Fit store is this device's, in memory.
 */
package com.google.android.gms.fitness.data;

/**
 * A named field of a data type.
 */
public final class Field {
    public static final Field FIELD_ACTIVITY = new Field("activity");
    public static final Field FIELD_FOOD_ITEM = new Field("food_item");
    public static final Field FIELD_MEAL_TYPE = new Field("meal_type");
    public static final Field FIELD_NUTRIENTS = new Field("nutrients");
    public static final Field FIELD_WEIGHT = new Field("weight");
    public static final Field FIELD_STEPS = new Field("steps");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
