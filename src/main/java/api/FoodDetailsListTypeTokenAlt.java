package api;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.food.FoodDetails;

import java.util.List;

class FoodDetailsListTypeTokenAlt extends TypeToken<List<FoodDetails>> {
    /**
     * The subclass captures List<FoodDetails> so Gson keeps the element type.
     */
    public FoodDetailsListTypeTokenAlt() {}
}
