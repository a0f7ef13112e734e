package app.database;

/**
 * Allowed sources for food search.
 *
 */
public enum FoodSource {
    DIABETES_M,
    USDA,
    BEDCA,
    FAT_SECRET,
    EDAMAM,
}
