/*
 * Gson TypeToken that captures List<LogEntryFood> for generic deserialization.
 */
package app.database;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.food.LogEntryFood;

import java.util.List;

class LogEntryFoodListType extends TypeToken<List<LogEntryFood>> {
    public LogEntryFoodListType() {}
}
