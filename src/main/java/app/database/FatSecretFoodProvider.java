/*
 * Wraps the FatSecret REST platform as a food source: searching foods, reading the user's
 * favorite, recent and most-eaten lists, loading a food's servings, finding a food id for a
 * barcode, marking favorites and reading saved meals. Most calls first read the user's token and
 * token secret from preferences with loadCredentials, then either go through oauthClient or sign a
 * URL with OAuthSigner and post it with ActionRunner.postJson. JSON replies become FoodDetails,
 * Food and Serving objects, and fillServings and parseServing fill in serving data after a food is
 * built. Checked failures are either rethrown as ApiException or passed on unchanged through
 * sneakyThrow.
 */
package app.database;

import app.ui2.AppUtils;
import app.ui2.UiHelper;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.billing.tasks.ActionDialogHandler;
import app.billing.tasks.ActionRunner;
import app.ble.sensor.OAuthSigner;
import api.ApiException;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garrotix.R;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.Ingredient;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.Serving;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields token, tokenSecret, language and context are shared instance state: they are set by
 * loadCredentials or the constructor and read by every signed user call, so a call made before
 * loadCredentials signs with null credentials.
 */
public final class FatSecretFoodProvider extends FoodUtils {

	public static final String consumerKey;
	public static final String consumerSecret;

	static {
		// The consumer key and secret are built once, when the class loads, by passing a fixed
		// string and a set holding '.' and '@' to AppUtils.filterAllowedChars.
		final HashSet<Character> allowedChars = new HashSet<>();
		Collections.addAll(allowedChars, new Character[]{'.', '@'});
		consumerKey = AppUtils.filterAllowedChars("?h ^E =c ^ff*uc{M [s )I2'x <nb~O3=B3~b7?w5'ff;pa#^ >hd=t ^da/N &I <s %c4(u99}t4>P =p [wb &Ha /sb'hb/H9&u93(T !r1'F &Tf[b ~G )Y /R 6%k0f%Ub:t  *O5~k6&qf", allowedChars);
		consumerSecret = AppUtils.filterAllowedChars(")f2/qe;r0'v7)b0}S0;Pd%s3<l2~gc)Cd7/P43*a0'Q6~ta&xc>f4(Qf'I9~q1*c3&df'j4#J0~`e>E9(U5#Me&q 5>O5", allowedChars);
	}

	/**
	 * Built from the static consumer key and secret. Later signed calls read its arg and owner
	 * fields as the first two signing arguments.
	 */
	public final ActionRunner oauthClient = new ActionRunner(consumerKey, consumerSecret, 1);

	public String token;
	public String tokenSecret;
	public String language;
	public Context context;

	/**
	 * Leaves context and credentials null. Call loadCredentials before any signed user call.
	 */
	public FatSecretFoodProvider() {

	}

	public FatSecretFoodProvider(Context context) {
		this.context = context;
		loadCredentials(context);
	}

	@Override
	public final TreeNode load(Context context, int start, String constraint) throws ApiException, JSONException {

		ArrayList<FoodDetails> foods = new ArrayList<>();

		if (constraint == null || constraint.trim().isEmpty()) {
			return new TreeNode(foods, foods.size(), foods.size());
		}

		loadCredentials(context);

		boolean isFavoriteSearch = constraint.equalsIgnoreCase("#FAVORITES");
		boolean isRecentSearch = constraint.equalsIgnoreCase("#RECENT");
		boolean isMostEatenSearch = constraint.equalsIgnoreCase("#MOST_EATEN");

		String apiGroup = null;
		if (isFavoriteSearch) {
			apiGroup = "foods.get_favorites";
		}
		else if (isRecentSearch) {
			apiGroup = "foods.get_recently_eaten";
		}
		else if (isMostEatenSearch) {
			apiGroup = "foods.get_most_eaten";
		}
		
		loadCredentials(context);
		
		// favorite serving ids by food id
		HashMap<String, Set<String>> favoriteServings = new HashMap<>();
		JSONObject allFavorites = oauthClient.callMethod("foods.get_favorites", token, tokenSecret);
		try {
			JSONObject foodsFavorite = allFavorites.getJSONObject("foods");
			
			try {

				// If "food" is a single object instead of an array, it is read as a list of one. If
				// it is missing, the inner catch swallows that, leaving the map empty rather than null.
				JSONArray foodArray = foodsFavorite.optJSONArray("food");
				if (foodArray == null) {
					foodArray = new JSONArray().put(foodsFavorite.getJSONObject("food"));
				}
				for (int idx = 0, N = foodArray.length(); idx < N; idx++) {
					JSONObject foodJson = (JSONObject) foodArray.get(idx);
					String foodId = foodJson.optString("food_id");

					Set<String> servings = favoriteServings.get(foodId);
					if (servings == null) {
						servings = new HashSet<>();
						favoriteServings.put(foodId, servings);
					}

					String servingId = foodJson.optString("serving_id");
					if (servingId != null) {
						servings.add(servingId);
					}
				}
			}
			catch (Exception ex) {}
		}
		catch (JSONException ex) {
			favoriteServings = null;
		}
		

		Map<String, FoodDetails> processedFavoriteFoods = null;
		if (isFavoriteSearch) {
			processedFavoriteFoods = new HashMap<>();
		}

		// Only free-text search is paged. The three list calls leave totalResults at 0, so they
		// never get a "more" item.
		boolean searchApi = !(isFavoriteSearch || isRecentSearch || isMostEatenSearch);
		JSONObject apiResult;
		if (! searchApi) {
			apiResult = oauthClient.callMethod(apiGroup, token, tokenSecret);
		}
		else {
			String searchTerm = constraint.trim();
			// Pages hold 25 items: start 50 gives page 2, and start 30 also gives page 1.
			int page = start / 25;
			String url = host("https://platform.fatsecret.com") + "/rest/server.api?method=foods.search&format=json&search_expression=";
			try {
				// Spaces are sent as %20 instead of "+", so "apple pie" goes out as "apple%20pie".
				url += URLEncoder.encode(searchTerm, "utf-8").replace("+", "%20") + "&page_number=" + page + "&max_results=25";
				URL requestUrl = new URL(url);
				ActionDialogHandler request = new ActionDialogHandler(1);
				// The signer fills the handler with the endpoint, the parameter string and the
				// signature. The signature is URL-encoded and appended as oauth_signature before
				// the post.
				OAuthSigner.sign(requestUrl, (String) oauthClient.arg, (String) oauthClient.owner, token, tokenSecret, request);
				apiResult = ActionRunner.postJson((String) request.host,
						(String) request.text + "&oauth_signature=" + URLEncoder.encode((String) request.extra, "utf-8"));
			}
			catch (ApiException ex) {
				throw ex;
			}
			catch (Exception ex) {
				// Any failure other than an ApiException, such as a bad URL or an encoding or
				// signing error, becomes one generic ApiException.
				throw new ApiException("An unknown error occurred: 'please try again later'");
			}
		}

		// nothing => empty list
		JSONObject apiSearchResult;
		try {
			// A reply without a "foods" object ends the call with an empty list and zero counts.
			apiSearchResult = apiResult.getJSONObject("foods");
		}
		catch (JSONException ex) {
			return new TreeNode(foods, 0, 0);
		}

		int totalResults = 0;
		if (searchApi) {
			totalResults = apiSearchResult.getInt("total_results");
		}

		int count = 0;
		// single result => list of 1
		try {
			// getJSONArray throws when "food" is a single object, and the catch below then handles
			// that one result.
			JSONArray foodArray = apiSearchResult.getJSONArray("food");
			count = foodArray.length();
			for (int idx = 0; idx < count; idx++) {
				JSONObject foodJson = (JSONObject) foodArray.get(idx);
				
				String foodName = foodJson.optString("food_name", "");
				String externalSourceId = foodJson.optString("food_id");
				String brandName = foodJson.optString("brand_name", "");
				String description = foodJson.optString("food_description", null);

				FoodDetails foodDetails = null;
				if (isFavoriteSearch) {
					// A food listed twice among favorites, once for each favorite serving, is
					// built only once and reused here.
					foodDetails = processedFavoriteFoods.get(externalSourceId); // is repeated?
				}

				if (foodDetails == null) {
					foodDetails = new FoodDetails();

					Food food = new Food();
					foodDetails.food = food;
					food.name = foodName;
					food.brand = brandName;
					food.food_type = "food";
					food.language = language;

					food.external_source_id = externalSourceId;
					food.external_source_code = 7;
					// Stores the summary built from the search description, or null if it could
					// not be parsed.
					food.baseNutrients = formatServingSummary(context, description);

					foodDetails.external_search = true;
					foodDetails.is_favorite = favoriteServings != null 
							&& favoriteServings.get(foodDetails.food.external_source_id) != null;
					
					foods.add(foodDetails);
					if (isFavoriteSearch) {
						processedFavoriteFoods.put(externalSourceId, foodDetails);
					}
				}
			}

			if (isFavoriteSearch) {
				for (FoodDetails foodDetails : foods) {
					// Each favorite then makes its own details request, and only the serving ids
					// marked as favorite are kept. A failure here reaches the catch below and is
					// rethrown.
					fillServings(foodDetails, favoriteServings.get(foodDetails.food.external_source_id), null);
				}
			}

			// Example: start 0, 25 items and 60 total results gives 25 < 60, so a "more" entry is
			// appended.
			if (start + foodArray.length() < totalResults) {
				addMoreItem(context, foods);
			}
		}
		catch (Exception ex) {
			// An array was read and failed later, such as a favorite's servings that could not be
			// fetched: that error goes to the caller.
			if (apiSearchResult.optJSONArray("food") != null) {
				throw ex;
			}
			try {
				// this json is always the same, null or 1
				JSONObject foodJson = apiSearchResult.getJSONObject("food");

				String externalSourceId = foodJson.get("food_id").toString();
				String foodName = foodJson.get("food_name").toString();

				FoodDetails foodDetails = new FoodDetails();

				Food food = new Food();
				foodDetails.food = food;
				food.name = foodName;
				food.food_type = "food";
				food.language = language;
				
				food.external_source_id = externalSourceId;
				food.external_source_code = 7;

				foodDetails.external_search = true;
				foods.add(foodDetails);
				count = 1;
			}
			catch (Exception ex2) {}
		}

		// count is the number of items in this reply, not counting any "more" entry, and
		// totalResults is 0 for list calls.
		return new TreeNode(foods, count, totalResults);
	}

	/**
	 * Builds a food from one details reply, reading the name and brand. fillServings then requests
	 * the same food again to fill its brand and all its servings, with no filter.
	 */
	public final FoodDetails getFood(String externalSourceId) throws ApiException, JSONException {

		JSONObject responseJson = this.oauthClient.getFood(externalSourceId);
		JSONObject foodJson = responseJson.getJSONObject("food");

		String foodName = foodJson.get("food_name").toString();
		String brandName = foodJson.optString("brand_name", "");

		FoodDetails foodDetails = new FoodDetails();

		Food food = new Food();
		foodDetails.food = food;
		food.name = foodName;
		food.brand = brandName;
		food.food_type = "food";

		food.external_source_id = externalSourceId;
		food.external_source_code = 7;
		food.language = language;

		foodDetails.external_search = true;

		fillServings(foodDetails, null, null);

		return foodDetails;
	}
	
	/**
	 * Looks up the FatSecret food for a barcode.
	 *
	 * @param barcode value to search
	 * @return the FatSecret food_id for the matching item
	 */
	public static String findFoodIdForBarcode(String barcode) {
		try {
			// Barcodes shorter than 13 characters are left-padded with zeros: "012345678905" (12)
			// becomes "0012345678905". Longer ones are sent unchanged, and an empty one becomes 13
			// zeros.
			int barcodeLen = barcode.length();
			String temp = "00000000000000000000";
			String paddedBarcode = temp.substring(0, Math.max(0, 13 - barcodeLen)) + barcode;

			StringBuilder url = new StringBuilder();
			url.append(host("https://platform.fatsecret.com") + "/rest/server.api?");
			url.append("method=food.find_id_for_barcode&format=json");
			url.append("&barcode=").append(paddedBarcode);

			try {
				URL requestUrl = new URL(url.toString());
				ActionDialogHandler request = new ActionDialogHandler(1);
				// Signed with the consumer key and secret only, with no user token, so this lookup
				// does not depend on loadCredentials.
				OAuthSigner.sign(requestUrl, consumerKey, consumerSecret, null, null, request);
				JSONObject apiSearchResult = ActionRunner.postJson((String) request.host,
						(String) request.text + "&oauth_signature=" + URLEncoder.encode((String) request.extra, "utf-8"));

				// The id is read from the "value" field of the "food_id" object. Any other reply
				// shape throws and is reported as an ApiException carrying the JSON error message.
				JSONObject foodJson = apiSearchResult.getJSONObject("food_id");

				String foodId = foodJson.getString("value");
				return foodId;
			}
			catch (ApiException ex) {
				throw ex;
			}
			catch (Exception ex) {
				Log.getStackTraceString(ex);
				throw new ApiException(ex.getMessage());
			}
		}
		catch (Throwable thrown) {
			// Lets the checked ApiException escape a method that declares no exceptions.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Turns a search description into an HTML summary: the serving unit, then fat, carbs, protein
	 * and calories in green. It returns the description unchanged when the pattern does not match,
	 * and null on any parse error, including a null description.
	 */
	public static String formatServingSummary(Context context, String description) {
		try {
			// Matches text shaped like "Per 100g - Calories: 52kcal | Fat: 0.17g | Carbs: 13.81g |
			// Protein: 0.26g": group 1 is "100g" and groups 2 to 5 are the four values with their
			// units.
			String regex = ".+? (.+) - .+?: (.+?) \\| .+?: (.+?) \\| .+?: (.+?) \\| .+?: (.+)";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(description);
			if (! matcher.find()) {
				return description;
			}
			String servingUnit = matcher.group(1);
			String calorieStr = matcher.group(2);
			String fatStr = matcher.group(3);
			String carbStr = matcher.group(4);
			String proteinStr = matcher.group(5);

			if (servingUnit == null || calorieStr == null
					|| fatStr == null || carbStr == null || proteinStr == null) {
				return description;
			}

			boolean weightSearch = false;
			boolean liquidSearch = false;
			String servingSizeStr;
			// Example: "100g" gives size "100" and a weight serving. Any unit ending in "g" takes
			// this branch, so "1 serving" gives "1 servin", which fails to parse and clears both
			// flags below.
			if (servingUnit.endsWith("g")) {
				servingSizeStr = servingUnit.substring(0, servingUnit.length() - 1).trim();
				weightSearch = true;
			}
			else if (servingUnit.endsWith("ml")) {
				servingSizeStr = servingUnit.substring(0, servingUnit.length() - 2).trim();
				liquidSearch = true;
			}
			else if (servingUnit.endsWith("oz")) {
				servingSizeStr = servingUnit.substring(0, servingUnit.length() - 2).trim();
			}
			else if (servingUnit.endsWith("fl oz")) {
				servingSizeStr = servingUnit.substring(0, servingUnit.length() - 5).trim();
			}
			else {
				// For units like "1 cup" this keeps the text before the last space ("1"). A unit
				// with no space makes substring throw, and the method returns null.
				servingSizeStr = servingUnit.substring(0, servingUnit.lastIndexOf(" ")).trim();
			}

			boolean isNumber = true;
			float servingSize = 0f;
			try {
				servingSize = AppUtils.parseLocalizedFloat(servingSizeStr);
			}
			catch (Exception ex) {
				isNumber = false;
			}
			// Metric users, or servings whose size is not a number, keep the values as listed and
			// keep the original unit label.
			if (PreferenceHelper.isUnitsMetric() || ! isNumber) {
				weightSearch = false;
				liquidSearch = false;
			}

			float calories = StatsEngine.calcWeightFactor(weightSearch, liquidSearch, servingSize,
					AppUtils.parseLocalizedFloat(calorieStr.substring(0, calorieStr.length() - 4)));
			float fat = StatsEngine.calcWeightFactor(weightSearch, liquidSearch, servingSize,
					AppUtils.parseLocalizedFloat(fatStr.substring(0, fatStr.length() - 1)));
			float carb = StatsEngine.calcWeightFactor(weightSearch, liquidSearch, servingSize,
					AppUtils.parseLocalizedFloat(carbStr.substring(0, carbStr.length() - 1)));
			float protein = StatsEngine.calcWeightFactor(weightSearch, liquidSearch, servingSize,
					AppUtils.parseLocalizedFloat(proteinStr.substring(0, proteinStr.length() - 1)));

			// When a weight or liquid flag survived, the label becomes a one-ounce or
			// one-fluid-ounce unit to match the values computed above.
			if (liquidSearch) {
				servingUnit = "1 fl oz";
			}
			else if (weightSearch) {
				servingUnit = "1 oz";
			}

			// build nutrients summary
			String fontStart = "<font color=\"" + UiHelper.getHexColor(context, R.color.green) + "\">";
			fatStr = fontStart + AppUtils.formatTrimmed(fat, 1) + "</font>";
			carbStr = fontStart + AppUtils.formatTrimmed(carb, 1) + "</font>";
			proteinStr = fontStart + AppUtils.formatTrimmed(protein, 1) + "</font>";
			calorieStr = fontStart + AppUtils.formatTrimmed(calories, 1) + "</font>";
			// The resource format receives fat, carbs, protein and calories in that order, after
			// the green serving label.
			return fontStart + servingUnit + "</font> - " + String.format(context.getString(2131886494), fatStr, carbStr, proteinStr, calorieStr);
		}
		catch (Exception ex) {
			Log.getStackTraceString(ex);
			return null;
		}
	}

	/**
	 * Requests the food by externalId, or by the food's own external id when externalId is null.
	 * It then replaces foodDetails.servings and brand and marks the details retrieved. With
	 * serving_ids null every serving is kept, otherwise only matching ids. A single-object
	 * "serving" is always kept, whatever the filter.
	 */
	public final void fillServings(FoodDetails foodDetails, Set<String> serving_ids, String externalId) 
			throws ApiException, JSONException {

		if (externalId == null) {
			externalId = foodDetails.food.external_source_id;
		}
		
		JSONObject responseJson = this.oauthClient.getFood(externalId);
		JSONObject foodJson = responseJson.getJSONObject("food");
		foodDetails.food.brand = foodJson.optString("brand_name", "");
		foodDetails.servings = new ArrayList<>();

		foodDetails.isDetailsRetrieved = true;
		JSONObject servingsJson = foodJson.getJSONObject("servings");
		Object serving = servingsJson.get("serving");
		if (serving instanceof JSONArray) {
			JSONArray servingsArray = (JSONArray) serving;
			for (int i1 = 0; i1 < servingsArray.length(); i1++) {
				
				JSONObject servingJson = (JSONObject) servingsArray.get(i1);
				String servingId = servingJson.get("serving_id").toString();

				if (serving_ids == null || serving_ids.contains(servingId)) {
					Serving serving1 = parseServing(servingJson, externalId, servingId);
					foodDetails.servings.add(serving1);
				}
			}
		}
		else {
			JSONObject servingJson = (JSONObject) serving;
			Serving serving1 = parseServing(servingJson, externalId, servingJson.get("serving_id").toString());
			foodDetails.servings.add(serving1);
		}

	}

	/**
	 * Missing nutrients are stored as -1. Sodium and cholesterol are divided by 1000 unless they
	 * are -1. externalId must be numeric, or Long.parseLong throws NumberFormatException.
	 */
	public static Serving parseServing(JSONObject servingJson, String externalId, String serving_id) throws JSONException {

		float servingSize = Float.parseFloat(servingJson.get("number_of_units").toString());
		String unit = servingJson.get("serving_description").toString();

		// coeff_per_100 is this amount over 100: 250 gives 2.5, and a missing amount defaults to
		// 1, giving 0.01.
		double metricAmount = servingJson.optDouble("metric_serving_amount", 1d);
		
		Serving serving = FoodRepository.newDefaultServing();
		// Removes the formatted unit count and its trailing space from the description, so the
		// label is the part after the count.
		serving.serving = unit.replace(AppUtils.formatTrimmed(servingSize, 1) + " ", "");
		serving.total_fat = (float) servingJson.optDouble("fat", -1d);
		serving.protein = (float) servingJson.optDouble("protein", -1d);
		serving.calories = (float) servingJson.optDouble("calories", -1d);
		serving.total_carbs = (float) servingJson.optDouble("carbohydrate", -1d);
		serving.saturated_fat = (float) servingJson.optDouble("saturated_fat", -1d);
		serving.trans_fat = (float) servingJson.optDouble("trans_fat", -1d);
		serving.fiber = (float) servingJson.optDouble("fiber", -1d);
		serving.sugars = (float) servingJson.optDouble("sugars", -1d);
		serving.sodium = (float) servingJson.optDouble("sodium", -1d);
		serving.sodium = serving.sodium != -1f ? serving.sodium / 1000f : -1;
		serving.cholesterol = (float) servingJson.optDouble("cholesterol", -1d);
		serving.cholesterol = serving.cholesterol != -1f ? serving.cholesterol / 1000f : -1;
		serving.alcohol = (float) servingJson.optDouble("alcohol", -1d);
		serving.external_serving_id = serving_id;
		serving.food_id = Long.parseLong(externalId);
		// The numeric input id is the hash code of the serving id string, so it is stable for the
		// same id.
		serving.serving_input_id = serving_id.hashCode();
		serving.serving_size = servingSize;
		serving.coeff_per_100 = (float) (metricAmount / 100d);

		// A "100g" or "100ml" label is split into unit "g" or "ml" with serving size 100, whatever
		// number_of_units said.
		if (serving.serving.equalsIgnoreCase("100g")) {
			serving.serving = "g";
			serving.serving_size = 100f;
		}
		if (serving.serving.equalsIgnoreCase("100ml")) {
			serving.serving = "ml";
			serving.serving_size = 100f;
		}
		
		return serving;
	}

	/**
	 * Adds the favorite when set is true and removes it when false. A non-empty serving_id narrows
	 * the favorite to that serving with one unit. The reply body is ignored, and failures arrive
	 * as ApiException.
	 */
	public final void setFavorite(String externalId, String serving_id, boolean set) throws ApiException {
		try {
			String action = set ? "food.add_favorite" : "food.delete_favorite";
			String url = host("https://platform.fatsecret.com") + "/rest/server.api?method=" + action
					+ "&format=json";
			url += "&food_id=" + externalId;
			if (serving_id != null && !serving_id.isEmpty()) {
				url += "&serving_id=" + serving_id;
				url += "&number_of_units=1";
			}
			try {
				URL requestUrl = new URL(url);
				ActionDialogHandler request = new ActionDialogHandler(1);
				OAuthSigner.sign(requestUrl, (String) oauthClient.arg, (String) oauthClient.owner, token, tokenSecret, request);
				ActionRunner.postJson((String) request.host,
						(String) request.text + "&oauth_signature=" + URLEncoder.encode((String) request.extra, "utf-8"));
			}
			catch (ApiException ex) {
				throw ex;
			}
			catch (Exception ex) {
				throw new ApiException("An unknown error occurred: 'please try again later'");
			}
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Each saved meal becomes a FoodDetails of type "meal". Its ingredients come from one items
	 * request per meal, and its single serving combines those ingredients.
	 */
	public final ArrayList<FoodDetails> getSavedMeals(Context context) {
		try {
			loadCredentials(context);

			JSONObject apiResult;
			try {
				URL requestUrl = new URL(host("https://platform.fatsecret.com") + "/rest/server.api?method=saved_meals.get&format=json");
				ActionDialogHandler request = new ActionDialogHandler(1);
				OAuthSigner.sign(requestUrl, (String) oauthClient.arg, (String) oauthClient.owner, token, tokenSecret, request);
				apiResult = ActionRunner.postJson((String) request.host,
						(String) request.text + "&oauth_signature=" + URLEncoder.encode((String) request.extra, "utf-8"));
			}
			catch (ApiException ex) {
				throw ex;
			}
			catch (Exception ex) {
				throw new ApiException("An unknown error occurred: 'please try again later'");
			}

			ArrayList<FoodDetails> savedMeals = new ArrayList<>();
			JSONObject mealObject;
			try {
				// No "saved_meals" object means the user has none, so the empty list is returned.
				mealObject = apiResult.getJSONObject("saved_meals");
			}
			catch (JSONException ex) {
				// no saved meals
				return savedMeals;
			}
			
			try {
				JSONArray mealArray = mealObject.optJSONArray("saved_meal");
				if (mealArray == null) {
					// A single meal arrives as an object rather than an array and is wrapped as a
					// list of one.
					mealArray = new JSONArray().put(mealObject.getJSONObject("saved_meal"));
				}
				int N = mealArray.length();
				for (int idx = 0; idx < N; idx++) {
					JSONObject meal = (JSONObject) mealArray.get(idx);
					String mealId = meal.get("saved_meal_id").toString();
					String mealName = meal.get("saved_meal_name").toString();

					FoodDetails foodDetails = new FoodDetails();

					Food food = new Food();
					foodDetails.food = food;
					food.food_type = "meal";
					food.name = mealName;
					food.external_source_code = 7;
					food.external_source_id = mealId;
					food.language = language;

					foodDetails.external_search = true;

					ArrayList<IngredientDetails> ingredients = new ArrayList<>();
					try {
						JSONObject itemsObject = oauthClient.getSavedMealItems(mealId, token, tokenSecret).getJSONObject("saved_meal_items");
						try {
							JSONArray itemArray = itemsObject.getJSONArray("saved_meal_item");
							for (int idy = 0, M = itemArray.length(); idy < M; idy++) {
								addIngredient((JSONObject) itemArray.get(idy), ingredients, foodDetails);
							}
						}
						catch (Exception ex) {
							JSONObject itemObject = itemsObject.getJSONObject("saved_meal_item");
							addIngredient(itemObject, ingredients, foodDetails);
						}
					}
					catch (Exception ex) {
						Log.getStackTraceString(ex);
						continue;
					}
					
					foodDetails.ingredients = ingredients;
					// Set after all ingredients are added, because each addIngredient call
					// overwrites foodDetails.servings with that ingredient's servings. Only this
					// combined serving remains afterwards.
					foodDetails.servings = new ArrayList<>();
					foodDetails.servings.add(FoodRepository.combineIngredients(context.getString(2131886718), 1f, ingredients));

					savedMeals.add(foodDetails);				
				}
			}
			catch (Exception ex) {
				Log.getStackTraceString(ex);
			}

			return savedMeals;
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Resolves one saved-meal item. It loads the item's food with only the item's serving id,
	 * through the meal's own foodDetails, and uses the first serving found. If none match, get(0)
	 * throws and the caller skips the whole meal.
	 */
	public final void addIngredient(JSONObject item, ArrayList<IngredientDetails> ingredients, FoodDetails foodDetails) 
			throws ApiException, JSONException {

		String jsonItem = item.toString();
		int existingSize = ingredients.size();
		String servingId = item.get("serving_id").toString();
		String servingUnits = item.get("number_of_units").toString();
		String foodId = item.get("food_id").toString();
		String foodName = item.get("saved_meal_item_name").toString();
		// number_of_units becomes the ingredient's component_quantity.
		float units = AppUtils.parseLocalizedFloat(servingUnits);

		Set<String> serving_ids = null;
		if (servingId != null) {
			serving_ids = new HashSet<>();
			serving_ids.add(servingId);
		}
		fillServings(foodDetails, serving_ids, foodId);

		IngredientDetails ingredientDetails = new IngredientDetails();
		Food food2 = new Food();
		ingredientDetails.food = food2;
		food2.external_source_id = foodId;
		food2.name = foodName;
		food2.language = "en";
		food2.food_type = "food";
		ingredientDetails.serving = foodDetails.servings.get(0);
		ingredientDetails.ingredient = new Ingredient();
		ingredientDetails.ingredient.component_quantity = units;
		ingredients.add(ingredientDetails);
	}

	/**
	 * The address of a FatSecret server (the REST platform or the OAuth site); the system property
	 * "fatsecret.url" points both at another server.
	 */
	public static String host(String address) {
		return System.getProperty("fatsecret.url", address);
	}

	/**
	 * Reads the user's token and token secret from a private preferences file. Both are null when
	 * absent, and language is always set to "en".
	 */
	public final void loadCredentials(Context context) {
		SharedPreferences pref = context.getSharedPreferences("com.garrotix.FatSecret", Context.MODE_PRIVATE);
		this.token = pref.getString("com.garrotix.FATSECRET_TOKEN", null);
		this.tokenSecret = pref.getString("com.garrotix.FATSECRET_SECRET", null);
		SharedPreferences appPrefs = PreferenceHelper.prefs;
		this.language = "en";
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable is thrown here as it is. The
		// RuntimeException return type only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}
