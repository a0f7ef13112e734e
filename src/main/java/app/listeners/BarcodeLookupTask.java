/*
 * Looks up foods for one scanned barcode and hands them to a CalculatorActivity. start fills the
 * results list, then end replaces the activity's foodResults with that list and posts a callback,
 * so start must run before end. Mode 0 tries several sources in turn and stops adding once one
 * yields a match; other modes ask FatSecret alone. A failure in either mode leaves an error item
 * in results instead of throwing.
 */
package app.listeners;

import android.util.Log;
import android.view.View;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.FoodFilter;

import app.database.FatSecretFoodProvider;
import app.database.FoodRepository;
import app.database.FoodSource;
import app.database.FoodUtils;
import app.database.UsdaFoodSearch;
import app.ui.callbacks.CallbackRunner;
import app.ui2.AnalyticsUtils;
import app.ui2.PlaybackListener;

import java.util.ArrayList;
import java.util.List;

public final class BarcodeLookupTask implements PlaybackListener {

    public final String barcode;
    public final CalculatorActivity activity;
    /**
     * Filled only by start and copied into activity.foodResults by end; it may hold foods, one
     * error item, or nothing when no source matched.
     */
    public final ArrayList results;
    public final int mode;

    /**
     * Both switch branches set the same three fields; mode only changes what start and end do
     * later.
     */
    public BarcodeLookupTask(CalculatorActivity activity,String barcode, int mode) {
        this.mode = mode;
        switch(mode) {
            case (0):
                this.activity = activity;
                this.barcode = barcode;
                this.results = new ArrayList();
                break;
            default:
                this.activity = activity;
                this.barcode = barcode;
                this.results = new ArrayList();
                break;
        }
    }

    @Override
    public final void end() {
        // foodResults is cleared before adding, so foods from an earlier lookup never mix with
        // this one; only the posted callback differs by mode.
        switch (this.mode){
            case(0):
                activity.foodResults.clear();
                activity.foodResults.addAll(results);
                activity.postCallback(new CallbackRunner(this,8));
                break;
            default:
                activity.foodResults.clear();
                activity.foodResults.addAll(results);
                activity.postCallback(null);
                break;
        }
    }

    @Override
    public final void start() {
        // mode 0 searches the food database, then USDA, then FatSecret; any other mode asks FatSecret only
        switch(this.mode){
            case(0):
                String barcode = this.barcode;
                ArrayList results = this.results;
                CalculatorActivity activity = this.activity;
                try {
                    // An empty text value with the barcode set makes this a barcode-only lookup.
                    FoodFilter filter = new FoodFilter();
                    filter.value = "";
                    filter.barcode = barcode;
                    FoodRepository repo = new FoodRepository(activity);
                    List foods;
                    // When syncing is possible, any exception from search falls back
                    // to the plain searchFoods, so a failing store still gives repository results.
                    if (repo.canSync()) {
                        try {
                            foods = repo.store.search(filter); 
                        } catch (Exception e) {
                            foods = repo.searchFoods(filter);
                        }
                    } else {
                        foods = repo.searchFoods(filter);
                    }
                    // Paging state from the barcode filter is copied into the activity's shared
                    // filter so later page requests continue from this search.
                    activity.foodFilter.nextPage = filter.nextPage;
                    activity.foodFilter.total = filter.total;
                    results.addAll(foods);
                    // Each later source is tried only while results is still empty; for example,
                    // two repository matches skip USDA and FatSecret entirely.
                    if (results.size() == 0) {
                        List usdas = (List) new UsdaFoodSearch().load(activity, 0, barcode).payload;
                        // Only the first USDA match is kept, and its servings are fetched
                        // separately by its external source id before it is added.
                        if (usdas.size() > 0) {
                            FoodDetails usda = (FoodDetails)usdas.get(0);
                            usda.servings = UsdaFoodSearch.fetchUsdaServings(usda, usda.food.external_source_id);
                            results.add(usda);
                        }
                    }
                    if (results.size() == 0) {
                        FatSecretFoodProvider provider = new FatSecretFoodProvider();
                        provider.loadCredentials(activity);
                        String foodId = FatSecretFoodProvider.findFoodIdForBarcode(barcode);
                        // FatSecret reports no match as the id "0", compared ignoring case; any
                        // other id is fetched and added as a single result.
                        if (!foodId.equalsIgnoreCase("0")) {
                            results.add(provider.getFood(foodId));
                            activity.fatSecretView.setVisibility(View.VISIBLE);
                        }
                    }
                    return;
                } catch (Exception e) {
                    FoodUtils.addErrorItem(activity.getString(2131886694),results);
                    Log.getStackTraceString(e);
                    return;
                }
            default:
                results = this.results;
                try {
                    FatSecretFoodProvider provider = new FatSecretFoodProvider();
                    provider.loadCredentials(this.activity);
                    String foodId = FatSecretFoodProvider.findFoodIdForBarcode(this.barcode);
                    // With no FatSecret match nothing is added and callback runner 10 is queued on
                    // the UI thread; a match is logged as a FatSecret selection before it is
                    // added.
                    if (foodId.equalsIgnoreCase("0")) {
                        this.activity.runOnUiThread(new CallbackRunner(this,10));
                    } else {
                        AnalyticsUtils.logSourceSelected(this.activity, FoodSource.FAT_SECRET);
                        results.add(provider.getFood(foodId));
                    }
                    return;
                } catch (Exception e2) {
                    FoodUtils.addErrorItem(this.activity.getString(2131886694),results);
                    Log.getStackTraceString(e2);
                    return;
                }
        }
    }

}
