package fitbit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localhttp.LocalHttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Fitbit Web API, listening on 127.0.0.1. It holds one user's profile, logged
 * activities and weight logs, and answers GET /1/user/-/profile.json,
 * /1/user/-/activities/list.json (afterDate, sort, limit) and
 * /1/user/-/body/log/weight/date/{start}/{end}.json, each only for the bearer token it issued;
 * otherwise 401.
 */
public final class FitbitServer extends LocalHttpServer {

    private final String token;
    private final String fullName;
    private final List<JSONObject> activities = new ArrayList<>();
    private final List<JSONObject> weights = new ArrayList<>();

    public FitbitServer(String token, String fullName) throws IOException {
        super("fitbit-stand-in");
        this.token = token;
        this.fullName = fullName;
    }

    /** Logs an activity, e.g. {"activityTypeId":90013,"originalStartTime":"...","activeDuration":...}. */
    public synchronized void addActivity(JSONObject activity) {
        activities.add(activity);
    }

    /** Logs a weight in kg on a day (yyyy-MM-dd) at a time (HH:mm:ss). */
    public synchronized void addWeight(String date, String time, double weight) throws Exception {
        weights.add(new JSONObject().put("date", date).put("time", time).put("weight", weight).put("logId", weights.size() + 1));
    }

    @Override
    protected Answer answer(String path, Map<String, String> query, Map<String, String> headers) throws Exception {
        if (!("Bearer " + token).equals(headers.get("authorization"))) {
            return new Answer(401, "{\"errors\":[{\"errorType\":\"invalid_token\"}],\"success\":false}");
        }
        if (path.equals("/1/user/-/profile.json")) {
            return new Answer(200, new JSONObject().put("user", new JSONObject()
                    .put("displayName", fullName.split(" ")[0]).put("fullName", fullName)).toString());
        }
        if (path.equals("/1/user/-/activities/list.json")) {
            String after = query.getOrDefault("afterDate", "");
            int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject activity : activities) {
                if (activity.getString("originalStartTime").substring(0, 10).compareTo(after) >= 0) found.add(activity);
            }
            boolean desc = "desc".equals(query.get("sort"));
            found.sort((a, b) -> (desc ? -1 : 1) * a.optString("originalStartTime").compareTo(b.optString("originalStartTime")));
            JSONArray list = new JSONArray();
            for (int i = 0; i < found.size() && i < limit; i++) list.put(found.get(i));
            return new Answer(200, new JSONObject().put("activities", list).toString());
        }
        String prefix = "/1/user/-/body/log/weight/date/";
        if (path.startsWith(prefix) && path.endsWith(".json")) {
            String[] range = path.substring(prefix.length(), path.length() - 5).split("/");
            JSONArray list = new JSONArray();
            for (JSONObject weight : weights) {
                String date = weight.getString("date");
                if (date.compareTo(range[0]) >= 0 && date.compareTo(range[1]) <= 0) list.put(weight);
            }
            return new Answer(200, new JSONObject().put("weight", list).toString());
        }
        return new Answer(404, "{\"success\":false}");
    }
}
