/*
 * Mutable holder for one food: ids, names, macronutrient values, flags and timestamps. Every field
 * is public, and unset fields keep Java defaults, such as null strings.
 */
package app.database;

/**
 * This class contains information about the food record.
 *
 */
public final class FoodRecord {
    public long foodId;
    public String name;
    public int categoryId;
    public boolean isPublic;
    public String info;
    public String quantity;
    public float fats, proteins, carbs, calories;
    public long dateModified;
    public boolean isDeleted;
    public String barcode;
    public boolean isCustom;
    public boolean isFavorite;
    public long timestamp;
    public String language;
}
