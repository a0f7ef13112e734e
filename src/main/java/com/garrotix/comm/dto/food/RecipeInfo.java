/*
 * Carries a recipe as text, with one string per ingredient.
 */
package com.garrotix.comm.dto.food;

import java.util.ArrayList;
import java.util.List;

public class RecipeInfo {

    public String title;

    public String portions;

    public String servingSize;

    public String servingName;

    public String preparation;

    /**
     * Starts empty rather than null, so callers can add directly.
     */
    public List<String> ingredients = new ArrayList<String>();
}
