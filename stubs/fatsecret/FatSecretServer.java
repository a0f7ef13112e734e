package fatsecret;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import localhttp.LocalHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the FatSecret Platform API and its OAuth 1.0 site, listening on 127.0.0.1. It
 * answers from a food data file (stubs/fatsecret/foods.json: foods with their servings, and saved
 * meals): POST /rest/server.api with the methods foods.search, food.get.v2,
 * food.find_id_for_barcode, foods.get_favorites, food.add_favorite, food.delete_favorite,
 * saved_meals.get and saved_meal_items.get, and the three-legged sign-in /oauth/request_token,
 * /oauth/authorize (the page the browser opens, which shows the verifier) and /oauth/access_token.
 * Every other request must
 * carry the OAuth 1.0 parameters (consumer key, HMAC-SHA1 signature in its Base64 form, nonce,
 * timestamp, version), else 400; a token it did not issue is refused with 401. The consumer secret
 * is not known here, so the signature is checked for presence and form only. Favourites are kept
 * per access token. Run by hand: {@code java -cp target/classes fatsecret.FatSecretServer 8092
 * stubs/fatsecret/foods.json}, then start the app with {@code -Dfatsecret.url=http://127.0.0.1:8092}.
 */
public final class FatSecretServer extends LocalHttpServer {

    private final List<JSONObject> foods = new ArrayList<>();
    private final List<JSONObject> savedMeals = new ArrayList<>();
    /** Request tokens and their secrets; a verifier once the user allowed access. */
    private final Map<String, String> requestTokens = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    /** Access tokens and their secrets. */
    public final Map<String, String> accessTokens = new HashMap<>();
    /** Each access token's favourites as "food_id|serving_id" (serving id empty for the food). */
    public final Map<String, Set<String>> favorites = new HashMap<>();

    public FatSecretServer(Path data) throws Exception {
        this(data, 0);
    }

    public FatSecretServer(Path data, int port) throws Exception {
        super("fatsecret-stand-in", port);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        JSONArray list = json.getJSONArray("foods");
        for (int i = 0; i < list.length(); i++) foods.add(list.getJSONObject(i));
        list = json.getJSONArray("saved_meals");
        for (int i = 0; i < list.length(); i++) savedMeals.add(list.getJSONObject(i));
    }

    public static void main(String[] args) throws Exception {
        FatSecretServer server = new FatSecretServer(Paths.get(args[1]), Integer.parseInt(args[0]));
        System.out.println("FatSecret stand-in at " + server.url());
        Thread.currentThread().join();
    }

    @Override
    protected Answer answer(String path, Map<String, String> query, Map<String, String> headers) throws Exception {
        String token = query.get("oauth_token");
        // The page the user's browser opens to allow access: it shows the verifier to type in.
        if (path.equals("/oauth/authorize")) {
            if (!requestTokens.containsKey(token)) return new Answer(401, "<html><body>Invalid request token</body></html>");
            verifiers.put(token, String.valueOf(100000 + Math.abs(token.hashCode() % 900000)));
            return new Answer(200, "<html><body><p>Access allowed. Your verifier: <b id=\"verifier\">" + verifiers.get(token) + "</b></p></body></html>");
        }
        for (String name : new String[] {"oauth_consumer_key", "oauth_nonce", "oauth_timestamp", "oauth_signature"}) {
            if (query.getOrDefault(name, "").isEmpty()) return error(400, 2, "Missing required oauth parameter: " + name);
        }
        if (!"HMAC-SHA1".equals(query.get("oauth_signature_method")) || !"1.0".equals(query.get("oauth_version"))
                || !query.get("oauth_timestamp").matches("\\d+") || !query.get("oauth_signature").matches("[A-Za-z0-9+/]{27}=")) {
            return error(400, 3, "Unsupported oauth parameter");
        }
        if (path.equals("/oauth/request_token")) {
            String issued = UUID.randomUUID().toString().replace("-", "");
            requestTokens.put(issued, UUID.randomUUID().toString().replace("-", ""));
            return new Answer(200, "oauth_token=" + issued + "&oauth_token_secret=" + requestTokens.get(issued) + "&oauth_callback_confirmed=true");
        }
        if (path.equals("/oauth/access_token")) {
            if (!requestTokens.containsKey(token) || !query.getOrDefault("oauth_verifier", "").equals(verifiers.get(token))) {
                return error(401, 9, "Invalid request token or verifier");
            }
            requestTokens.remove(token);
            String issued = UUID.randomUUID().toString().replace("-", "");
            accessTokens.put(issued, UUID.randomUUID().toString().replace("-", ""));
            favorites.put(issued, new HashSet<>());
            return new Answer(200, "oauth_token=" + issued + "&oauth_token_secret=" + accessTokens.get(issued));
        }
        if (!path.equals("/rest/server.api")) return error(404, 0, "Unknown path");
        if (token != null && !accessTokens.containsKey(token)) return error(401, 9, "Invalid access token: " + token);
        String method = query.getOrDefault("method", "");
        switch (method) {
            case "foods.search":
                return search(query.getOrDefault("search_expression", ""), Integer.parseInt(query.getOrDefault("page_number", "0")),
                        Integer.parseInt(query.getOrDefault("max_results", "20")));
            case "food.get.v2": {
                JSONObject food = food(query.get("food_id"));
                if (food == null) return error(200, 106, "Invalid ID: food_id");
                JSONObject copy = new JSONObject(food.toString());
                copy.remove("barcode");
                copy.put("servings", new JSONObject().put("serving", food.getJSONArray("servings")));
                return new Answer(200, new JSONObject().put("food", copy).toString());
            }
            case "food.find_id_for_barcode": {
                String id = "0";
                for (JSONObject food : foods) {
                    if (food.optString("barcode").equals(query.get("barcode"))) id = food.getString("food_id");
                }
                return new Answer(200, new JSONObject().put("food_id", new JSONObject().put("value", id)).toString());
            }
            default:
                break;
        }
        if (token == null) return error(200, 13, "User token required for method " + method);
        Set<String> userFavorites = favorites.get(token);
        switch (method) {
            case "foods.get_favorites": {
                JSONArray list = new JSONArray();
                for (String favorite : userFavorites) {
                    String[] ids = favorite.split("\\|", -1);
                    JSONObject row = summary(food(ids[0]));
                    if (!ids[1].isEmpty()) row.put("serving_id", ids[1]);
                    list.put(row);
                }
                return new Answer(200, new JSONObject().put("foods", new JSONObject().put("food", list)).toString());
            }
            case "food.add_favorite":
            case "food.delete_favorite": {
                String foodId = query.get("food_id");
                if (food(foodId) == null) return error(200, 106, "Invalid ID: food_id");
                String key = foodId + "|" + query.getOrDefault("serving_id", "");
                if (method.equals("food.add_favorite")) userFavorites.add(key);
                else userFavorites.remove(key);
                return new Answer(200, new JSONObject().put("success", new JSONObject().put("value", 1)).toString());
            }
            case "saved_meals.get": {
                JSONArray list = new JSONArray();
                for (JSONObject meal : savedMeals) {
                    list.put(new JSONObject().put("saved_meal_id", meal.getString("saved_meal_id"))
                            .put("saved_meal_name", meal.getString("saved_meal_name")));
                }
                return new Answer(200, new JSONObject().put("saved_meals", new JSONObject().put("saved_meal", list)).toString());
            }
            case "saved_meal_items.get": {
                for (JSONObject meal : savedMeals) {
                    if (!meal.getString("saved_meal_id").equals(query.get("saved_meal_id"))) continue;
                    JSONArray items = new JSONArray();
                    JSONArray stored = meal.getJSONArray("items");
                    for (int i = 0; i < stored.length(); i++) {
                        JSONObject item = new JSONObject(stored.getJSONObject(i).toString());
                        item.put("saved_meal_item_id", String.valueOf(i + 1));
                        item.put("saved_meal_item_name", food(item.getString("food_id")).getString("food_name"));
                        items.put(item);
                    }
                    return new Answer(200, new JSONObject().put("saved_meal_items", new JSONObject()
                            .put("saved_meal_id", meal.getString("saved_meal_id")).put("saved_meal_item", items)).toString());
                }
                return error(200, 106, "Invalid ID: saved_meal_id");
            }
            default:
                return error(200, 5, "Unknown method: " + method);
        }
    }

    /** The foods whose name or brand holds every word of the expression, one page of them. */
    private Answer search(String expression, int page, int maxResults) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject food : foods) {
            String text = (food.getString("food_name") + " " + food.optString("brand_name")).toLowerCase(Locale.ROOT);
            boolean all = !expression.trim().isEmpty();
            for (String word : expression.toLowerCase(Locale.ROOT).trim().split("\\s+")) all &= text.contains(word);
            if (all) found.add(food);
        }
        JSONObject result = new JSONObject().put("max_results", maxResults).put("page_number", page).put("total_results", found.size());
        JSONArray list = new JSONArray();
        for (int i = page * maxResults; i < found.size() && i < (page + 1) * maxResults; i++) list.put(summary(found.get(i)));
        if (list.length() > 0) result.put("food", list);
        return new Answer(200, new JSONObject().put("foods", result).toString());
    }

    /** A food as a list shows it: ids, names and the nutrients of its first serving as a description. */
    private static JSONObject summary(JSONObject food) throws Exception {
        JSONObject serving = food.getJSONArray("servings").getJSONObject(0);
        String size = serving.getString("serving_description").replace(" ", "");
        String description = "Per " + (size.matches("[\\d.]+(g|ml)") ? size : serving.getString("serving_description"))
                + " - Calories: " + serving.getString("calories") + "kcal | Fat: " + serving.getString("fat")
                + "g | Carbs: " + serving.getString("carbohydrate") + "g | Protein: " + serving.getString("protein") + "g";
        JSONObject row = new JSONObject().put("food_id", food.getString("food_id")).put("food_name", food.getString("food_name"))
                .put("food_type", food.getString("food_type")).put("food_description", description);
        if (!food.optString("brand_name").isEmpty()) row.put("brand_name", food.getString("brand_name"));
        return row;
    }

    private JSONObject food(String id) {
        for (JSONObject food : foods) {
            if (food.optString("food_id").equals(id)) return food;
        }
        return null;
    }

    private static Answer error(int status, int code, String message) throws Exception {
        return new Answer(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString());
    }
}
