/*
 * Carries the generic type List of DietSensorFoodItem so Gson can deserialize JSON arrays into it.
 */
package com.garrotix.activities;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.dietsensor.DietSensorFoodItem;

import java.util.List;

class DietSensorFoodListToken extends TypeToken<List<DietSensorFoodItem>> {
}
