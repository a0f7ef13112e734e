/*
 * Handles a click on a list row, with action choosing what target and position mean. Action 0
 * removes an ingredient from a FoodEditActivity and recomputes its nutrition. Action 1 opens the
 * details screen for a pattern. Any other action opens the RSS article at position in a
 * full-screen web view.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import app.database.FoodRepository;
import app.analytics.PatternsFragment;
import app.rss.Article;
import app.diary.list.EntryAdapter;

import com.garrotix.R;
import com.garrotix.activities.FoodEditActivity;
import com.garrotix.activities.PatternDetailsActivity;
import com.garrotix.activities.RSSActivity;
import com.garrotix.activities.WebViewFullScreenActivity;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.Serving;

public final class RowClickListener implements View.OnClickListener {
    public final Object target;
    public final int action;
    public final int position;

    public RowClickListener(int position, int action, Object target) {
        this.action = action;
        this.target = target;
        this.position = position;
    }

    /**
     * Ingredient rows always use action 0; the details argument is not kept.
     */
    public RowClickListener(IngredientRowView rowView, int position, IngredientDetails details) {
        this.action = 0;
        this.target = rowView;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0 -> {
                FoodEditActivity activity = (FoodEditActivity) ((IngredientRowView) this.target).holder.target;
                // List.remove(int) shifts later items down, so position must still be this row's
                // current index when the click arrives.
                activity.ingredients.remove(this.position);
                activity.showIngredients();
                // Nutrition is recombined from foodDetails.ingredients with an empty name and
                // factor 1f. Each total is then copied into the activity's fields before
                // displayNutrition redraws them.
                Serving foodNutrition = FoodRepository.combineIngredients("", 1f, activity.foodDetails.ingredients);
                activity.carbs = foodNutrition.total_carbs;
                activity.protein = foodNutrition.protein;
                activity.totalFat = foodNutrition.total_fat;
                activity.calories = foodNutrition.calories;
                activity.saturatedFat = foodNutrition.saturated_fat;
                activity.transFat = foodNutrition.trans_fat;
                activity.fiber = foodNutrition.fiber;
                activity.sugars = foodNutrition.sugars;
                activity.sodium = foodNutrition.sodium;
                activity.cholesterol = foodNutrition.cholesterol;
                activity.alcohol = foodNutrition.alcohol;
                activity.displayNutrition();
            }
            case 1 -> {
                PatternsFragment fragment = (PatternsFragment) this.target;
                Intent intent = new Intent(fragment.activity, PatternDetailsActivity.class);
                // It reuses a details screen already on the stack and closes the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The position becomes the patternIndex extra that the details screen receives.
                intent.putExtra("patternIndex", this.position);
                fragment.startActivity(intent);
            }
            default -> {
                EntryAdapter adapter = (EntryAdapter) this.target;
                // adapter.items must hold an Article at this position, or the cast or lookup
                // throws.
                String url = ((Article) adapter.items.get(this.position)).url;
                Intent intent = new Intent(adapter.context, WebViewFullScreenActivity.class);
                intent.putExtra("CONTENT_TITLE", adapter.context.getString(R.string.web_view_activity_title));
                intent.putExtra("CONTENT_URL", url);
                // The static flag on RSSActivity is cleared before the web view starts.
                RSSActivity.refreshNeeded = false;
                adapter.context.startActivity(intent);
            }
        }
    }
}
