/*
 * Wraps a Food with its supplements, servings, ingredients and favorite flag, and builds display
 * text from them. getFoodNutritionBase scans all servings for gram, milliliter, ounce and
 * fluid-ounce units and picks a default one based on the metric preference. It then scales fat,
 * carbs, protein and calories through StatsEngine.calcWeightFactor and wraps each figure in a
 * colored font tag. getFoodServings flattens the food with each of its servings into FoodServing
 * rows.
 */
package com.garrotix.comm.dto.food;

import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.content.Context;

import com.garrotix.R;

import java.util.ArrayList;
import java.util.List;

import app.insulin.StatsEngine;
import app.insulin.PreferenceHelper;

public class FoodDetails {

    public Food food;
    public List<FoodSupplementExpanded> supplements = new ArrayList<>();
    public List<Serving> servings = new ArrayList<>();
    public List<IngredientDetails> ingredients = new ArrayList<>();
    public boolean is_favorite;
    public String file_name;

    /**
     * Transient, so Gson neither writes nor reads these two flags; they start false on each
     * deserialized object.
     */
    public transient boolean external_search = false;
    public transient boolean isDetailsRetrieved = false;

    public boolean is_favorite() {
        return is_favorite;
    }

    /**
     * Returns an HTML fragment: the serving label, then format filled with fat, carbs, protein and
     * calories, each colored and trimmed to one decimal. A set food.baseNutrients is returned
     * outright, and an empty or null serving list yields an empty string.
     */
    public String getFoodNutritionBase(Context context, String format) {
        if (food.baseNutrients != null) {
            return food.baseNutrients;
        }

        if (servings == null || servings.size() == 0) {
            return "";
        }

        Serving per100gr = null;
        Serving per100ml = null;

        Serving serving = null;
        Serving gram = null;
        Serving ml = null;
        Serving flOz = null;
        Serving oz = null;

        //find wanted servings
        for (Serving s: servings) {
            if ((s.serving.equals("g") || s.serving.toLowerCase().equals("gram")) && s.serving_size == 100) {
                per100gr = s;
            }
            if (s.serving.equals("g") || s.serving.toLowerCase().equals("gram")) {
                gram = s;
            }

            if ((s.serving.equals("ml") || s.serving.toLowerCase().equals("milliliter")) && s.serving_size == 100) {
                per100ml = s;
            }
            if (s.serving.equals("ml") || s.serving.toLowerCase().equals("milliliter")) {
                ml = s;
            }

            if (s.serving.equals("oz") || s.serving.toLowerCase().equals("ounce")) {
                oz = s;
            }
            if (s.serving.equals("fl oz") || s.serving.toLowerCase().equals("fluid ounce")) {
                flOz = s;
            }
        }
        boolean isDisplayingOz = false;
        boolean isDisplayingFlOz = false;

        //find default serving
        if (PreferenceHelper.isUnitsMetric()) {
            if (per100gr != null) {
                serving = per100gr;
            } else {
                if (gram != null) {
                    serving = gram;
                } else {
                    if (per100ml != null) {
                        serving = per100ml;
                    } else {
                        if (ml != null) {
                            serving = ml;
                        }
                    }
                }
            }
        } else {
            if (per100gr != null) {
                isDisplayingOz = true;
                serving = per100gr;
            } else {
                if (gram != null) {
                    isDisplayingOz = true;
                    serving = gram;
                } else {
                    if (flOz != null) {
                        serving = flOz;
                    } else {
                        if (oz != null) {
                            serving = oz;
                        } else {
                            if (per100ml != null) {
                                isDisplayingFlOz = true;
                                serving = per100ml;
                            } else {
                                if (ml != null) {
                                    isDisplayingFlOz = true;
                                    serving = ml;
                                }
                            }
                        }
                    }
                }
            }
        }
        // When no serving has a recognized unit, the first serving in the list is used as it
        // stands, for example a lone "cup" serving.
        if (serving == null) {
            serving = servings.get(0);
        }

        // Each nutrient passes through Serving.getValue and is scaled with the same display flags
        // and serving size, so all four figures refer to the same amount.
        float calories = StatsEngine.calcWeightFactor(isDisplayingOz, isDisplayingFlOz, serving.serving_size, Serving.getValue(serving.calories));
        float fat = StatsEngine.calcWeightFactor(isDisplayingOz, isDisplayingFlOz, serving.serving_size, Serving.getValue(serving.total_fat));
        float carbs = StatsEngine.calcWeightFactor(isDisplayingOz, isDisplayingFlOz, serving.serving_size, Serving.getValue(serving.total_carbs));
        float prot = StatsEngine.calcWeightFactor(isDisplayingOz, isDisplayingFlOz, serving.serving_size, Serving.getValue(serving.protein));

        String s = serving.getServingDisplay(true);
        // When converting, the label names one ounce or one fluid ounce rather than the stored
        // serving.
        if (isDisplayingFlOz) {
            s = "1 fl oz";
        } else if (isDisplayingOz) {
            s = "1 oz";
        }

        String color = UiHelper.getHexColor(context, R.color.dark_orange);
        String strStart = "<font color=\"" + color + "\">";
        String strEnd = "</font>";
        // format must take four string arguments, filled in the order fat, carbs, protein,
        // calories; the color comes from the dark_orange resource.
        return strStart + s + strEnd + " - " + String.format(format, strStart + AppUtils.formatTrimmed(fat, 1) + strEnd, strStart + AppUtils.formatTrimmed(carbs, 1) + strEnd, strStart + AppUtils.formatTrimmed(prot, 1) + strEnd, strStart + AppUtils.formatTrimmed(calories, 1) + strEnd);
    }

    /**
     * Builds one FoodServing per serving, each repeating the same food fields; an empty servings
     * list gives an empty result.
     */
    public List<FoodServing> getFoodServings() {
        List<FoodServing> result = new ArrayList<>();
        for (Serving serving: servings) {
            result.add(new FoodServing(food, serving));
        }
        return result;
    }

}
