/*
 * Handles a tap on one food row of a FoodListAdapter, acting on the CalculatorActivity that the
 * adapter's dispatcher targets. Mode 0 opens the food for editing, loading its details first when
 * needed; any other mode toggles the food's favourite flag.
 */
package app.listeners;

import android.view.View;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.food.FoodDetails;

import app.callback.CallbackDispatcher;
import app.database.FoodRepository;
import app.ui2.UiHelper;

public final class FoodItemClickListener implements View.OnClickListener {
    public final FoodDetails food;
    public final FoodListAdapter owner;
    public final int mode;
    public FoodItemClickListener(FoodListAdapter owner, FoodDetails food, int mode ) {
        this.mode = mode;
        this.owner = owner;
        this.food = food;
    }

    @Override
    public final void onClick(View view) {
        FoodDetails food = this.food;
        FoodListAdapter owner = this.owner;
        switch(mode){
            default:
                CallbackDispatcher listener = owner.listener;
                // getClass throws NullPointerException if the dispatcher is null, before its
                // target is cast.
                listener.getClass();
                int source = food.food.external_source_code;
                CalculatorActivity activity = (CalculatorActivity)listener.target;
                // Foods with source code 7 can only be favourited once checkFatSecretAccount
                // returns true; otherwise the tap is ignored.
                if (source == 7) {
                    
                    if (!activity.checkFatSecretAccount()) {
                        return;
                    }
                }
                // The task receives the inverse of the current flag; for example, a food already
                // marked favourite is sent false.
                boolean is_favorite = !food.is_favorite;
                activity.getClass();
                new FoodFavoriteTask(activity, is_favorite, food).execute(food);
                break;
            case(0):
                CalculatorActivity calculatorActivity = (CalculatorActivity) owner.listener.target;
                calculatorActivity.getClass();
                // Foods whose details were already fetched open directly; others go through
                // FoodDetailsTask behind a progress dialog naming the food's source.
                if (food.isDetailsRetrieved) {
                    calculatorActivity.openFoodEditor(food, null);
                } else {
                    UiHelper.showProgressTask(calculatorActivity, new FoodDetailsTask(calculatorActivity, food), calculatorActivity.getString(2131887811, FoodRepository.sourceName(food.food.external_source_code)), calculatorActivity.getString(2131887720));
                }
                break;
        }

    }
}
