/*
 * Joins an ingredient with its food and chosen serving, and turns the ingredient's quantity into
 * display text and into nutrient totals scaled to that quantity. Each nutrient getter takes the
 * per-serving value from the serving, clamps unset values to zero through Serving.getValue, and
 * multiplies by the factor from correctedServingQuantity. The methods read the three fields
 * without null checks, so they must be set first.
 */
package com.garrotix.comm.dto.food;

import app.database.FoodUtils;

import app.ui2.AppUtils;

public class IngredientDetails {
               
    public  Ingredient ingredient;    
    
    public Food food;
    
    public Serving serving;
    
    public String getDisplayName() {
        return food.name;
    } 
    

    /**
     * Quantity is formatted to at most one decimal by AppUtils.formatTrimmed, passed through
     * FoodUtils.applyFractions, then followed by a space and the serving unit.
     */
    public String getServingDisplay() {
        
        // quantity
        String ret = FoodUtils.applyFractions("" + AppUtils.formatTrimmed(ingredient.component_quantity, 1 ));
            
        // serving
        ret += " " + serving.serving;
        
        return ret;
    }    
    
    //---------------------------------------------
    
    public float correctedServingQuantity() {
        
        // Factor that turns per-serving values into values for the ingredient's quantity.
        float qty = 1;
        
        // Exact, case-sensitive match, so "G" or "ML" take the other branch.
        boolean hasDefaultServingSize = serving.serving.equals("g") || serving.serving.equals("ml");
        
        if( hasDefaultServingSize ) {            
            
            // Example: quantity 50, serving_size 100, coeff_per_100 1 gives 50 / (100 * 1) = 0.5;
            // a coeff_per_100 of zero or below counts as 1.
            qty = ( ingredient.component_quantity /
                    ( serving.serving_size * ( serving.coeff_per_100 > 0 ? serving.coeff_per_100 : 1.00f ) ) );
        }
        else {

            // Example: quantity 2, serving_size 0.5 gives (1 / 0.5) * 2 = 4; a serving_size of
            // zero or below counts as 1.
            qty = ( 1.00f / ( serving.serving_size > 0 ? serving.serving_size : 1.00f ) )
                    * ingredient.component_quantity;
            
        }
        
        return qty;
    }       
    
    /**
     * Every getter below follows this pattern: 200 calories per serving at a factor of 0.5 gives
     * 100, and an unset value of -1 gives 0.
     */
    public float getCalories() {
        return Serving.getValue(serving.calories) * correctedServingQuantity();
    }

    public float getTotalFat() {
        return Serving.getValue(serving.total_fat) * correctedServingQuantity();
    }

    public float getSaturatedFat() {
        return Serving.getValue(serving.saturated_fat) * correctedServingQuantity();
    }

    public float getTransFat() {
        return Serving.getValue(serving.trans_fat) * correctedServingQuantity();
    }

    public float getTotalCarb() {
        return Serving.getValue(serving.total_carbs) * correctedServingQuantity();
    }

    public float getFiber() {
        return Serving.getValue(serving.fiber) * correctedServingQuantity();
    }

    public float getSugars() {
        return Serving.getValue(serving.sugars) * correctedServingQuantity();
    }

    public float getProtein() {
        return Serving.getValue(serving.protein) * correctedServingQuantity();
    }

    public float getSodium() {
        return Serving.getValue(serving.sodium) * correctedServingQuantity();
    }

    public float getCholesterol() {
        return Serving.getValue(serving.cholesterol) * correctedServingQuantity();
    }     

    public float getAlcohol() {
        return Serving.getValue(serving.alcohol) * correctedServingQuantity();
    }     
       
}
