package api;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.food.FoodDetails;

import java.util.List;

/**
 * GSON TypeToken for converting List<FoodDetails> to and back
 */
class FoodDetailsListTypeToken extends TypeToken<List<FoodDetails>> {
    /**
     * Gson reads List<FoodDetails> from this subclass's generic superclass.
     */
    public FoodDetailsListTypeToken() {}
}
