/*
 * Gives Gson the generic List of IngredientDetails type, which IngredientSnapshot.readObject uses
 * to rebuild its ingredient list.
 */
package com.garrotix.activities;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.food.IngredientDetails;

import java.util.List;

class IngredientListToken extends TypeToken<List<IngredientDetails>> {
}
