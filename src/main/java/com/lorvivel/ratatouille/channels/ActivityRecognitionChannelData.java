/*
 * Holds a list of activity records as one channel payload. It writes the list under "activities"
 * and can rebuild it from that JSON.
 */
package com.lorvivel.ratatouille.channels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecognitionChannelData implements IRatatouilleChannelData{
	/**
	 * Only the single-item constructor relies on this initial list. The other two constructors
	 * replace it.
	 */
	public ArrayList<ActivityRecognitionData> activities = new ArrayList<>();

	public ActivityRecognitionChannelData(ArrayList<ActivityRecognitionData> activities) {
		this.activities = activities;
	}
	public ActivityRecognitionChannelData(ActivityRecognitionData activityRecognitionData){
		activities.add(activityRecognitionData);
	}

	public ArrayList<ActivityRecognitionData> getActivities() {
		return activities;
	}

	/**
	 * Each element's own toJson output becomes one array entry, so nested sub-activities are kept.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {

			JSONArray jsonArray = new JSONArray();
			for (ActivityRecognitionData activityRecognitionData : activities) {
				jsonArray.put(activityRecognitionData.toJson());
			}
			jsonObject.put("activities",jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * A missing "activities" key gives an empty list. A malformed element throws JSONException.
	 */
	public ActivityRecognitionChannelData(JSONObject jsonObject) throws JSONException {
		this.activities = new ArrayList<>();

		if (jsonObject.has("activities")) {
			JSONArray jsonArray = jsonObject.getJSONArray("activities");
			for (int i = 0; i < jsonArray.length(); i++) {
				ActivityRecognitionData routerChannelData = new ActivityRecognitionData(jsonArray.getJSONObject(i));
				this.activities.add(routerChannelData);
			}
		}
	}
}
