/*
 * Holds a timestamped list of visible routers. Each router is written through RouterChannelData's
 * JSON form, and the list is rebuilt from it when read back.
 */
package com.lorvivel.ratatouille.channels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisibleAccessPointsChannelData implements IRatatouilleChannelData {

	public ArrayList<RouterChannelData> visibleAccessPoints = new ArrayList<>();

	public long timestamp;

	public VisibleAccessPointsChannelData(ArrayList<RouterChannelData> visibleAccessPoints, long timestamp) {
		this.visibleAccessPoints = visibleAccessPoints;
		this.timestamp = timestamp;
	}

	public ArrayList<RouterChannelData> getVisibleAccessPoints() {
		return visibleAccessPoints;
	}

	/**
	 * Entries keep list order; for example, two routers produce a two-element
	 * "visibleAccessPoints" array next to "timestamp".
	 */
	@Override
	public JSONObject toJson() {

		JSONObject jsonObject = new JSONObject();
		try {

			JSONArray jsonArray = new JSONArray();
			for (RouterChannelData routerChannelData : visibleAccessPoints) {
				jsonArray.put(routerChannelData.toJson());
			}
			jsonObject.put("visibleAccessPoints", jsonArray);

			jsonObject.put("timestamp", timestamp);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * The timestamp is required, but a missing list key gives an empty list. The field initializer
	 * is overwritten here.
	 */
	public VisibleAccessPointsChannelData(JSONObject jsonObject) throws JSONException {
		timestamp = jsonObject.getLong("timestamp");
		this.visibleAccessPoints = new ArrayList<RouterChannelData>();

		if (jsonObject.has("visibleAccessPoints")) {
			JSONArray jsonArray = jsonObject.getJSONArray("visibleAccessPoints");
			for (int i = 0; i < jsonArray.length(); i++) {
				RouterChannelData routerChannelData = new RouterChannelData(jsonArray.getJSONObject(i));
				visibleAccessPoints.add(routerChannelData);
			}
		}
	}
}
