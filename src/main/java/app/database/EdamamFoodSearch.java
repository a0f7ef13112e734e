/*
 * Looks up foods through the app's ApiClient against Edamam and marks the results as external. A
 * search string made only of digits is sent as a barcode and anything else as free text, and each
 * returned food gets serving ids assigned before the results are wrapped in a TreeNode.
 * fetchEdamamServings asks the app's server for the servings of one food, either a single serving
 * or several given as a comma-separated list, and merges them into an existing item when one is
 * passed. That method needs the Context given to the constructor.
 */
package app.database;

import api.ApiClient;
import app.insulin.PreferenceHelper;

import android.content.Context;

import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.FoodFilter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * A connector to the Edamam Food Database
 */

public final class EdamamFoodSearch extends FoodUtils {

    public EdamamFoodSearch(Context context) {
        this.context = context;
    }

    /**
     * Leaves context null, so fetchEdamamServings can only be used on instances built with a
     * Context.
     */
    public EdamamFoodSearch() {}

    /**
     * Used by fetchEdamamServings for the connectivity check and to build each ApiClient.
     */
    public Context context;
    public static final int sourceType = 0;
    private static final Set<Character> punctuation = new HashSet<>(Arrays.asList(new Character[]{'.', '@'}));

    /**
     * Ignores offset and builds a fresh filter per call, so no barcode or value carries over
     * between searches.
     */
    @Override
    public final TreeNode load(Context activity, int offset, String searchString) throws JSONException {
        return searchByBarcode(activity, searchString, new FoodFilter());
    }

    public static TreeNode searchByBarcode(Context context, String code, FoodFilter filter) throws JSONException {

        ArrayList foods = new ArrayList();

        // Null or blank input returns an empty TreeNode without calling the API.
        if ((code != null) && !code.trim().isEmpty()) {

            boolean hasAnyPunctuation = false;

            // Checks the untrimmed string, so any non-digit, including a space or a leading minus,
            // sends it as text: 5012345678900 is a barcode, while 5012 345 is a text search.
            for (int i = 0; i < code.length(); i++) {
                if (!Character.isDigit(code.charAt(i))) {
                    hasAnyPunctuation = true;
                    break;
                }
            }

            if (!hasAnyPunctuation) {
                filter.barcode = code;
            } else {
                filter.value = code;
            }

            // Each result is flagged as external and gets serving ids from FoodRepository before
            // being returned.
            List<FoodDetails> remote = new ApiClient(context).searchEdamam(filter);
            for (FoodDetails remoteFood : remote) {
                remoteFood.external_search = true;
                FoodRepository.assignServingIds(remoteFood.servings);
            }
            return new TreeNode(remote, remote.size(), remote.size());
        }
        return new TreeNode(foods, foods.size(), foods.size());
    }


    /**
     * Returns null when offline, when the feature flag is off, or when any step throws, such as a
     * failed request or a null comma_separated_servings.
     */
    public final FoodDetails fetchEdamamServings(String url, FoodDetails item, String comma_separated_servings) {
        if(PreferenceHelper.isNetworkConnected(context) && PreferenceHelper.isFeatureFlagEnabled()){
            try {
                FoodDetails updatedFoodDetails = null;


                // Input containing a comma goes to the bulk endpoint; a single name goes to the
                // single-serving endpoint with quantity 1, and both values are URL-encoded.
                if(comma_separated_servings.contains(",")){
                    ApiClient client = new ApiClient(context);
                    String json = client.getText(String.format("/food/get_all_edamam_servings_for_food?food_id=%1$s&comma_separated_servings=%2$s", URLEncoder.encode(url, "UTF-8"), URLEncoder.encode(comma_separated_servings, "UTF-8")));
                    updatedFoodDetails = client.gson.fromJson(json, FoodDetails.class);
                } else {
                    ApiClient client = new ApiClient(context);
                    String json = client.getText(String.format("/food/search_edamam_serving?food_id=%1$s&serving=%2$s&quantity=%3$s", URLEncoder.encode(url, "UTF-8"), URLEncoder.encode(comma_separated_servings, "UTF-8"), 1));
                    updatedFoodDetails = client.gson.fromJson(json, FoodDetails.class);
                }

                FoodRepository.assignServingIds(updatedFoodDetails.servings);

                // With an item, its servings are replaced and the item itself is returned; without
                // one, the parsed response is returned.
                if(item != null){
                    item.servings = updatedFoodDetails.servings;
                    updatedFoodDetails = item;
                }

                updatedFoodDetails.isDetailsRetrieved = true;

                return updatedFoodDetails;

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return null;
    }
}
