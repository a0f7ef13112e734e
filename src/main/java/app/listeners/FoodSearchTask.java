/*
 * Runs one food search for a CalculatorActivity, keyed by a token so a stale request does nothing.
 * A query prefixed "BARCODE:" becomes a barcode-only filter, while any other query updates the
 * activity's shared filter from its toggles and language settings. The chosen filter is then run
 * by a FoodTask on a new thread.
 */
package app.listeners;

import android.content.SharedPreferences;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.food.FoodFilter;

import provider.BaseFontProvider;
import app.database.FoodRepository;
import app.database.FoodTask;
import app.insulin.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashSet;

public final class FoodSearchTask implements Runnable {
    public final long token;
    public final CalculatorActivity activity;
    public final String query;
    public final boolean resetPage;

    public FoodSearchTask(CalculatorActivity activity, long token, String query, boolean resetPage) {
        this.activity = activity;
        this.query = query;
        this.resetPage = resetPage;
        this.token = token;
    }

    @Override
    public final void run() {
        CalculatorActivity activity = this.activity;
        // Only a task whose token still equals lastSearchTime proceeds, so when several searches
        // are queued only the one stamped last runs.
        if (token == activity.lastSearchTime) {
            FoodFilter filter;
            if (query.startsWith("BARCODE:")) {
                filter = new FoodFilter();
                filter.value = "";
                // The prefix is 8 characters long, so "BARCODE:123" yields the barcode "123".
                filter.barcode = query.substring(8);
            } else {
                activity.foodFilter.value = query;
                activity.foodFilter.is_my_food = activity.showTimestamp;
                activity.foodFilter.is_favourites = activity.showDescription;
                activity.foodFilter.is_meal = activity.showCalories;
                activity.foodFilter.is_recent = activity.showEstimates;
                FoodFilter foodFilter = activity.foodFilter;
                SharedPreferences sharedPreferences = PreferenceHelper.prefs;
                HashSet languages = BaseFontProvider.getSearchLanguages(activity);
                // A null language set stays null rather than becoming an empty list.
                foodFilter.languages = languages == null ? null : new ArrayList(languages);
                // resetPage restarts paging at 0 for a new query; otherwise the stored nextPage is
                // kept, so the search continues from the next page.
                if (resetPage) {
                    activity.foodFilter.nextPage = 0;
                }
                filter = activity.foodFilter.prepareFilter();
            }
            SharedPreferences sharedPreferences = PreferenceHelper.prefs;
            // Sources are cleared on the shared filter on both paths, after the filter to run has
            // already been chosen.
            activity.foodFilter.sources = null;
            FoodRepository repo = new FoodRepository(activity);
            new Thread(new FoodTask(10, this, repo, filter, false)).start();
        }
    }
}
