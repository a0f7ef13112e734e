/*
 * Describes one serving of a food: unit label, size, a per-100 coefficient and nutrient values per
 * serving, where -1 means not set. getValue clamps such values to zero for arithmetic, and
 * getServingDisplay builds the label shown for the serving.
 */
package com.garrotix.comm.dto.food;

import app.ui2.AppUtils;

public class Serving {
    
    public long serving_id;
    public long serving_input_id;

    public long food_id;
    
    public String serving;
    public float serving_size = 1;
    
    public float coeff_per_100 = 1;
    
    public boolean is_deleted;
    
    public long date_modified;
    public long date_created;
    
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
    
    /**
     * transient keeps these fields out of Java serialization.
     */
    public transient long food_input_id;
    
    public transient String external_serving_id;
    
    public boolean isIs_deleted() {
        return is_deleted;
    }
    
    /**
     * Zero, negatives and the -1 marker all become 0.
     */
    public static float getValue(float val) {
        return (val > 0 ? val : 0);
    }
    
    /**
     * The label is the size formatted by AppUtils.formatTrimmed, then a space and the unit.
     */
    public String getServingDisplay(boolean addServingSize ) {
        
        // data
        String ret = AppUtils.formatTrimmed(serving_size, 1 ) + " " + serving;

        // True returns the full label; false shortens the standard amounts below to the bare unit,
        // e.g. size 100 with unit "G" becomes "g", while size 50 keeps its full label.
        if( addServingSize ) {
            return ret;
        }
        
        // standard amounts are shown by their unit only
        if( serving.equalsIgnoreCase("g") && serving_size == 100 ) {    
            ret = "g";
        }
        else if( serving.equalsIgnoreCase("oz") && serving_size == 1 ) {    
            ret = "oz";
        }
        else if( serving.equalsIgnoreCase("ml") && serving_size == 100 ) {    
            ret = "ml";
        }
        else if( serving.equalsIgnoreCase("fl oz") && serving_size == 1 ) {    
            ret = "fl oz";
        }
        
        return ret;
    }          
}
