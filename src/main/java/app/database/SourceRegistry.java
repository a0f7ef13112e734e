/*
 * Maps each searchable food source to its loader. DIABETES_M has no entry, so a lookup for it
 * returns null.
 */
package app.database;

import java.util.HashMap;

/**
 * Food source to loader map
 */
public abstract class SourceRegistry {
    public static final HashMap<FoodSource, FoodLoader> loaders = new HashMap();

    static {
        loaders.put(FoodSource.USDA, new UsdaFoodSearch());
        loaders.put(FoodSource.BEDCA, new BedcaSearch());
        loaders.put(FoodSource.FAT_SECRET, new FatSecretFoodProvider());
        loaders.put(FoodSource.EDAMAM, new EdamamFoodSearch());
    }
}
