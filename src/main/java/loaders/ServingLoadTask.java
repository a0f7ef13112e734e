package loaders;

import app.core.support.ActionHandler;
import app.database.EdamamFoodSearch;
import app.ui2.PlaybackListener;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.Serving;

import pickers.ServingPicker;

/**
 * Progress task for an Edamam food: start() loads the nutrients of the chosen serving, end()
 * opens the serving picker with it. When nothing could be loaded the serving is kept as given.
 */
public final class ServingLoadTask implements PlaybackListener {
    public final CalculatorActivity activity;
    public final Food food;
    public final boolean suggestBolus;
    public Serving serving;

    public ServingLoadTask(CalculatorActivity activity, Food food, Serving serving, boolean suggestBolus) {
        this.activity = activity;
        this.food = food;
        this.serving = serving;
        this.suggestBolus = suggestBolus;
    }

    @Override
    public void start() {
        FoodDetails details = new FoodDetails();
        details.food = food;
        details.servings.add(serving);
        FoodDetails loaded = new EdamamFoodSearch(activity).fetchEdamamServings(food.external_source_id, details, serving.serving);
        // The serving of the same name is taken from the loaded list.
        if (loaded != null && loaded.servings != null) {
            for (Serving s : loaded.servings) {
                if (s.serving != null && s.serving.equals(serving.serving)) {
                    serving = s;
                    break;
                }
            }
        }
    }

    @Override
    public void end() {
        ServingPicker.show(activity, -1.0F, food, serving, suggestBolus, new ActionHandler(activity, 12, food, serving));
    }
}
