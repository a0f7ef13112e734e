/*
 * Runs a food search against one of several backends chosen by enum key, then stamps the result
 * with the backend's name. The backends sit in a static map that is filled once when the class
 * loads. A key with no registered backend, such as DIABETES_M, makes searchFood return null
 * without searching. Exceptions thrown by a backend pass straight to the caller.
 */
package com.garrotix.db;

import android.content.Context;

import com.garrotix.comm.dto.food.FoodDetails;
import com.lorvivel.wtf.BedcaFoodSource;
import com.lorvivel.wtf.EdamamFoodSource;
import com.lorvivel.wtf.FatSecretFoodSource;
import com.lorvivel.wtf.UsdaFoodSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoodExternalDatabase {

    public static enum FoodDB {
        DIABETES_M,
        USDA,
        BEDCA,
        FAT_SECRET,
        EDAMAM;
    }

    public static class FoodSearchResult {
        public FoodSearchResult(List<FoodDetails> details, int totalCount, int pageCount) {
            this.details = details;
            this.totalCount = totalCount;
            this.pageCount = pageCount;
        }
        public List<FoodDetails> details;
        public int totalCount=0;
        public int pageCount=0;
        /**
         * Stays "N/A" unless searchFood overwrites it with the backend's name.
         */
        public String source="N/A";
        public void setSource(String source) {
            this.source = source;
        }
    }

    /**
     * Only the static block below fills this map, so a key has a backend only if it is registered
     * there.
     */
    static Map<FoodDB, FoodDataSource> foodSources = new HashMap<FoodDB, FoodDataSource>();
    static {
        foodSources.put(FoodDB.USDA, new UsdaFoodSource());
        foodSources.put(FoodDB.BEDCA, new BedcaFoodSource());
        foodSources.put(FoodDB.FAT_SECRET, new FatSecretFoodSource());
        foodSources.put(FoodDB.EDAMAM, new EdamamFoodSource());
    }

    public interface FoodDataSource {
        public FoodSearchResult search(Context context, final String query, final int page) throws Exception;
        public String getSourceName();
    }

    /**
     * A backend that returns null from search causes a NullPointerException at setSource.
     */
    public static FoodSearchResult searchFood(Context context, FoodDB db, final String query, final int page) throws Exception {
        FoodDataSource source = foodSources.get(db);
        if(source==null)
            return null;
        FoodSearchResult searchResult = source.search(context, query, page);
        searchResult.setSource(source.getSourceName());
        return searchResult;
    }
}
