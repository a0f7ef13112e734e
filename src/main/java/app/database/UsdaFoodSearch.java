/*
 * Searches USDA FoodData Central for foods by description and turns each hit into a FoodDetails
 * with a list of servings. load fetches one page of search hits, starts one FoodTask thread per
 * hit, waits on a CountDownLatch until each has called fetchUsdaServings, and drops the hits that
 * came back without servings. fetchUsdaServings reads one food's nutrients into a 100 g base
 * serving and derives further servings from the household serving text and the portion list
 * through scaleServing. Only hosts reached through host() are queried, so setting the "usda.url"
 * system property redirects both requests.
 */
package app.database;

import app.ui2.AppUtils;
import app.oauth.util.CommonUtils;
import app.chart.HttpStatusException;

import android.content.Context;

import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.Serving;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UsdaFoodSearch extends FoodUtils {

    public static final int NONE;

    static {
        NONE = 0;
    }

    @Override
    public final TreeNode load(Context context, int page, String description) throws UnsupportedEncodingException, InterruptedException, JSONException {
        ArrayList<FoodDetails> arrayList = new ArrayList();
        if (!(description == null || description.trim().isEmpty())) {
            // Converts the offset to the API's 1-based page of 30, e.g. page 60 gives pageNumber 3
            // and page 0 gives pageNumber 1.
            String url = host() + "/fdc/v1/foods/search?query=" + URLEncoder.encode(description.trim(), "UTF-8") + "&pageSize=" + 30 + "&pageNumber=" + ((page / 30) + 1) + "&api_key=YOUR_USDA_API_KEY";
            ArrayList<FoodDetails> results = new ArrayList();
            JSONObject json = null;
            try {
                json = CommonUtils.getJson(url, null, null);
            } catch (Exception e) {
                // A 502 status, or an error message containing a 400 status, yields an empty page
                // with zero counts; any other failure is rethrown unchecked.
                if ((e instanceof HttpStatusException) && ((HttpStatusException) e).statusCode == 502) {
                    return new TreeNode(results, 0, 0);
                } else if (e.getMessage() != null && e.getMessage().contains("\"status\": 400")) {
                    return new TreeNode(results, 0, 0);
                }
                throw new RuntimeException(e);
            }
            JSONArray jsonArray = json.getJSONArray("foods");
            int totalHits = json.getInt("totalHits");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jSONObject = (JSONObject) jsonArray.get(i);
                String brand = null;
                Object fdcId = jSONObject.get("fdcId");
                Object foodName = jSONObject.get("description");
                if (jSONObject.has("brandOwner")) {
                    // brandOwner is read only when the key exists, so foods without it keep a null
                    // brand.
                    brand = jSONObject.optString("brandOwner", null);
                }
                String gtinUpc = jSONObject.optString("gtinUpc", null);
                Food food = new Food();
                food.external_source_code = 1;
                food.name = foodName.toString();
                food.brand = brand;
                food.food_type = "food";
                food.external_source_id = fdcId.toString();
                food.language = "en";
                food.barcode = gtinUpc;
                FoodDetails foodDetails = new FoodDetails();
                foodDetails.food = food;
                foodDetails.external_search = true;
                results.add(foodDetails);
            }
            // Load the servings of every result in parallel; results without servings are dropped
            ArrayList failed = new ArrayList();
            // The latch starts at the number of hits and each FoodTask counts down once, so await
            // returns only after every serving fetch has finished; with zero hits it returns at
            // once.
            CountDownLatch countDownLatch = new CountDownLatch(results.size());
            for (FoodDetails foodDetails : results) {
                Thread thread = new Thread( new FoodTask( foodDetails, context, failed, countDownLatch));
                thread.start();
            }
            countDownLatch.await();
            // Removal uses the same FoodDetails objects that the tasks added to failed, so exactly
            // the hits without servings are dropped.
            results.removeAll(failed);
            // Adds the load-more entry while items remain past this page, e.g. offset 0 with 30
            // hits and totalHits 75 gives 30 < 75.
            if (jsonArray.length() + page < totalHits) {
                FoodUtils.addMoreItem(context, results);
            }
            // The count passed on is the raw hit count of the page, before failed hits were
            // removed, so the next offset still advances by the full page.
            return new TreeNode(results, jsonArray.length(), totalHits);
        }
        return new TreeNode(arrayList, arrayList.size(), arrayList.size());
    }

    /** The FoodData Central address; the system property "usda.url" points it at another server. */
    public static String host() {
        return System.getProperty("usda.url", "https://api.nal.usda.gov");
    }

    /**
     * Returns null when the request fails; missing keys such as nutrient,
     * householdServingFullText, modifier or gramWeight throw JSONException to the caller instead.
     */
    public static ArrayList<Serving> fetchUsdaServings(FoodDetails food, String fdcId) throws JSONException {
        JSONArray json;
        try {
            json = CommonUtils.getJsonArray(host() + "/fdc/v1/foods/?fdcIds=" + fdcId + "&api_key=YOUR_USDA_API_KEY", null);
        } catch (Exception e) {
            return null;
        }
        JSONObject jSONObject = json.getJSONObject(0);
        // optString gives an empty string when brandOwner is absent, which skips the name cleanup
        // below.
        food.food.brand = jSONObject.optString("brandOwner");
        String optString = jSONObject.optString("dataType", "");
        if (!(food.food.brand == null || food.food.brand.isEmpty())) {
            // Strips the brand prefix from the name, e.g. brand "Brand" turns "Brand, Oat Bar"
            // into "Oat Bar".
            food.food.name = food.food.name.replace(food.food.brand + ", ", "");
        }
        ArrayList<Serving> servers = new ArrayList();
        // Every later serving is scaled from this 100 g base, so it must hold all nutrient values
        // before any scaleServing call.
        Serving newDefaultServing = FoodRepository.newDefaultServing();
        newDefaultServing.serving = "g";
        newDefaultServing.serving_size = 100.0f;
        servers.add(newDefaultServing);
        JSONArray jsonArray = jSONObject.getJSONArray("foodNutrients");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject foodNutrient = jsonArray.getJSONObject(i);
            JSONObject nutrient = foodNutrient.getJSONObject("nutrient");
            String nutrientNumber = nutrient.get("number").toString();
            String unitName = nutrient.get("unitName").toString();
            // A missing amount is read as "0"; each nutrient number fills one field, e.g. 208
            // calories and 203 protein, and unlisted numbers are ignored.
            String amount = foodNutrient.optString("amount", "0");
            if (nutrientNumber.equals("208")) {
                newDefaultServing.calories = FoodUtils.parseAmount(amount, unitName);
            }
            if (nutrientNumber.equals("203")) {
                newDefaultServing.protein = FoodUtils.parseAmount(amount, unitName);
            }
            if (nutrientNumber.equals("204")) {
                newDefaultServing.total_fat = FoodUtils.parseAmount(amount, unitName);
            }
            if (nutrientNumber.equals("205")) {
                newDefaultServing.total_carbs = FoodUtils.parseAmount(amount, unitName);
            }
            if (nutrientNumber.equals("269")) {
                newDefaultServing.sugars = FoodUtils.parseAmount(amount, unitName);
            }
            if (nutrientNumber.equals("606")) {
                newDefaultServing.saturated_fat = FoodUtils.parseAmount(amount, unitName);
            }
            if (nutrientNumber.equals("605")) {
                newDefaultServing.trans_fat = FoodUtils.parseAmount(amount, unitName);
            }
            if (nutrientNumber.equals("291")) {
                newDefaultServing.fiber = FoodUtils.parseAmount(amount, unitName);
            }
            if (nutrientNumber.equals("307")) {
                newDefaultServing.sodium = FoodUtils.parseAmount(amount, unitName);
            }
            if (nutrientNumber.equals("601")) {
                newDefaultServing.cholesterol = FoodUtils.parseAmount(amount, unitName);
            }
            if (nutrientNumber.equals("221")) {
                newDefaultServing.alcohol = FoodUtils.parseAmount(amount, unitName);
            }
        }
        float optDouble = (float) jSONObject.optDouble("servingSize", 0.0d);
        // servingSize serves as the gram weight of the household serving, which is added only when
        // it is non-zero.
        if (((double) optDouble) != 0.0d) {
            float f;
            String string = jSONObject.getString("householdServingFullText");
            // The text before the first space is the amount and the rest is the name, e.g. "2
            // cookies" gives amount 2 and name "cookies"; text without a space or with an
            // unparsable number gives amount 0.
            int indexOf = string.indexOf(" ");
            if (indexOf != -1) {
                try {
                    f = AppUtils.parseLocalizedFloat(string.substring(0, indexOf));
                } catch (Exception e2) {
                    f = 0.0f;
                }
            } else {
                f = 0.0f;
            }
            indexOf = string.indexOf(" ");
            if (indexOf != -1) {
                string = string.substring(indexOf + 1);
            }
            servers.add(scaleServing(newDefaultServing, string, f, optDouble));
        }
        JSONArray portions = jSONObject.getJSONArray("foodPortions");
        for (int i = 0; i < portions.length(); i++) {
            JSONObject portion = portions.getJSONObject(i);
            String description = portion.has("portionDescription") ? portion.getString("portionDescription") : null;
            String portionName = portion.getString("modifier");
            float gramWeight = (float) portion.getDouble("gramWeight");
            float amount = (float) portion.optDouble("amount", 0.0d);
            // portionDescription, when present, replaces the modifier as the name, e.g. "1 cup,
            // chopped" gives "cup, chopped".
            if (description != null) {
                int indexOf = description.indexOf(" ");
                portionName = indexOf != -1 ? description.substring(indexOf + 1) : description;
            }
            // The leading number of the description is used only when the portion has no usable
            // amount of its own.
            if (description != null && amount == 0.0f) {
                int indexOf = description.indexOf(" ");
                if (indexOf != -1) {
                    try {
                        amount = AppUtils.parseLocalizedFloat(description.substring(0, indexOf));
                    } catch (Exception e3) {
                        amount = 0.0f;
                    }
                } else {
                    amount = 0.0f;
                }
            }
            // Portions whose amount is still zero are skipped, so they add no serving.
            if (((double) amount) != 0.0d) {
                servers.add(scaleServing(newDefaultServing, portionName, amount, gramWeight));
            }
        }
        return servers;
    }

    /**
     * Builds a new serving named size with serving_size set to amount; every nutrient is the
     * per-100 g value from source times gramWeight / 100, and source is left unchanged.
     */
    public static Serving scaleServing(Serving source, String size, float amount, float gramWeight) {
        Serving newDefaultServing = FoodRepository.newDefaultServing();
        newDefaultServing.serving = size;
        newDefaultServing.serving_size = amount;
        // For example, gramWeight 40 gives a factor of 0.4, so 250 base calories become 100.
        float f = gramWeight / 100.0f;
        newDefaultServing.calories = source.calories * f;
        newDefaultServing.protein = source.protein * f;
        newDefaultServing.total_fat = source.total_fat * f;
        newDefaultServing.total_carbs = source.total_carbs * f;
        newDefaultServing.sugars = source.sugars * f;
        newDefaultServing.saturated_fat = source.saturated_fat * f;
        newDefaultServing.trans_fat = source.trans_fat * f;
        newDefaultServing.fiber = source.fiber * f;
        newDefaultServing.sodium = source.sodium * f;
        newDefaultServing.cholesterol = source.cholesterol * f;
        newDefaultServing.alcohol = source.alcohol * f;
        return newDefaultServing;
    }
}
