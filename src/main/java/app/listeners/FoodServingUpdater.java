/*
 * Adds an ingredient to a CalculatorActivity, taking the food, the serving and the activity from
 * one ActionHandler.
 */
package app.listeners;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.Serving;

import app.core.support.ActionHandler;

public final class FoodServingUpdater implements Runnable{

    public final float amount;
    public final ActionHandler holder;

    public FoodServingUpdater(ActionHandler actionHandler, String str, float f) {
        this.holder = actionHandler;
        this.amount = f;
    }

    @Override
    public final void run() {
        // The casts throw ClassCastException unless first, second and third hold a Food, a Serving
        // and a CalculatorActivity; amount is passed through unchanged.
        ActionHandler mask = this.holder;
        ((CalculatorActivity) mask.third).addIngredient((Food) mask.first, (Serving) mask.second, this.amount);
    }
}
