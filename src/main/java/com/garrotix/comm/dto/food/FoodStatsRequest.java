/*
 * Carries a search filter together with the food name and source it concerns. The constructor
 * copies the filter fields except languages, sources and nextPageUrl. When a barcode is set, value
 * becomes "BARCODE: " plus the barcode, so barcode 123 gives "BARCODE: 123".
 */
package com.garrotix.comm.dto.food;

public class FoodStatsRequest extends FoodFilter {
    public String source;
    public String food_name;

    public FoodStatsRequest(FoodFilter ff, String foodName, String source) {
        this.value = ff.barcode == null ? ff.value : "BARCODE: " + ff.barcode;
        this.startingId = ff.startingId;
        this.is_my_food = ff.is_my_food;
        this.is_meal = ff.is_meal;
        this.is_food = ff.is_food;
        this.is_dish = ff.is_dish;
        this.is_ingredient = ff.is_ingredient;
        this.is_recent = ff.is_recent;
        this.is_favourites = ff.is_favourites;
        this.language = ff.language;
        this.nextPage = ff.nextPage;
        this.barcode = ff.barcode;
        this.total = ff.total;
        this.food_name = foodName;
        this.source = source;
    }
}
