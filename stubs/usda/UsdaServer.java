package usda;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import localhttp.LocalHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the USDA FoodData Central API, listening on 127.0.0.1. It answers from a food data
 * file (stubs/usda/foods.json, each food with its nutrients and portions):
 * GET /fdc/v1/foods/search (query, pageSize, pageNumber; a food matches when its description,
 * brand or GTIN holds every word) and GET /fdc/v1/foods/ (fdcIds, comma-separated: the foods in
 * full). Each request must carry the API key it was given, else 403. Run by hand:
 * {@code java -cp target/classes usda.UsdaServer 8093 stubs/usda/foods.json KEY}, then start the
 * app with {@code -Dusda.url=http://127.0.0.1:8093}.
 */
public final class UsdaServer extends LocalHttpServer {

    private final String apiKey;
    private final List<JSONObject> foods = new ArrayList<>();

    public UsdaServer(Path data, String apiKey) throws Exception {
        this(data, apiKey, 0);
    }

    public UsdaServer(Path data, String apiKey, int port) throws Exception {
        super("usda-stand-in", port);
        this.apiKey = apiKey;
        JSONArray list = new JSONArray(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) foods.add(list.getJSONObject(i));
    }

    public static void main(String[] args) throws Exception {
        UsdaServer server = new UsdaServer(Paths.get(args[1]), args[2], Integer.parseInt(args[0]));
        System.out.println("USDA stand-in at " + server.url());
        Thread.currentThread().join();
    }

    @Override
    protected Answer answer(String path, Map<String, String> query, Map<String, String> headers) throws Exception {
        if (!apiKey.equals(query.get("api_key"))) {
            return new Answer(403, new JSONObject().put("error", new JSONObject().put("code", "API_KEY_INVALID")
                    .put("message", "An invalid api_key was supplied.")).toString());
        }
        if (path.equals("/fdc/v1/foods/search")) {
            String[] words = query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject food : foods) {
                String text = (food.getString("description") + " " + food.optString("brandOwner") + " " + food.optString("gtinUpc"))
                        .toLowerCase(Locale.ROOT);
                boolean all = !words[0].isEmpty();
                for (String word : words) all &= text.contains(word);
                if (all) found.add(food);
            }
            int size = Integer.parseInt(query.getOrDefault("pageSize", "50"));
            int page = Integer.parseInt(query.getOrDefault("pageNumber", "1"));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
                JSONObject food = found.get(i);
                JSONObject row = new JSONObject().put("fdcId", food.getInt("fdcId")).put("description", food.getString("description"))
                        .put("dataType", food.getString("dataType"));
                for (String name : new String[] {"brandOwner", "gtinUpc"}) {
                    if (food.has(name)) row.put(name, food.getString(name));
                }
                list.put(row);
            }
            return new Answer(200, new JSONObject().put("totalHits", found.size()).put("currentPage", page)
                    .put("totalPages", (found.size() + size - 1) / size).put("foods", list).toString());
        }
        if (path.equals("/fdc/v1/foods/")) {
            JSONArray list = new JSONArray();
            for (String id : query.getOrDefault("fdcIds", "").split(",")) {
                for (JSONObject food : foods) {
                    if (String.valueOf(food.getInt("fdcId")).equals(id.trim())) list.put(food);
                }
            }
            return new Answer(200, list.toString());
        }
        return new Answer(404, new JSONObject().put("error", new JSONObject().put("code", "NOT_FOUND")).toString());
    }
}
