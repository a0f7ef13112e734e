/*
 * Holds one activity with a confidence, a timestamp and optional nested sub-activities. It
 * converts to and from a JSON object and recurses through the nesting.
 */
package com.lorvivel.ratatouille.channels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecognitionData implements IRatatouilleChannelData{
	public String activityMinuteName;
	public double confidence;
	public long timestamp;
	public ArrayList<ActivityRecognitionData> subActivities;


	public ActivityRecognitionData(String activityMinuteName, double confidence,
								   long timestamp, ArrayList<ActivityRecognitionData> subActivities) {
		this.activityMinuteName = activityMinuteName;
		this.confidence = confidence;
		this.timestamp = timestamp;
		this.subActivities = subActivities;
	}

	/**
	 * Sub-activities are written recursively and the key is left out when the list is null or
	 * empty. A JSONException is printed, and the partly filled object is still returned.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("activityMinuteName", activityMinuteName);
			jsonObject.put("confidence", confidence);
			jsonObject.put("timestamp", timestamp);
			if(subActivities != null && subActivities.size() >0) {
				JSONArray jsonArray = new JSONArray();
				for (ActivityRecognitionData activityRecognitionData : subActivities) {
					jsonArray.put(activityRecognitionData.toJson());
				}
				jsonObject.put("subActivities", jsonArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	/**
	 * Name, confidence and timestamp must be present, or JSONException is thrown. subActivities is
	 * always non-null afterwards, so a round trip turns a null list into an empty one.
	 */
	public ActivityRecognitionData(JSONObject jsonObject) throws JSONException {
		this.activityMinuteName = jsonObject.getString("activityMinuteName");
		this.confidence = jsonObject.getDouble("confidence");
		this.timestamp = jsonObject.getLong("timestamp");
		this.subActivities = new ArrayList<ActivityRecognitionData>();

		if (jsonObject.has("subActivities")){
			JSONArray jsonArray = jsonObject.getJSONArray("subActivities");
			// Each entry is parsed by this same constructor, so nesting is rebuilt to any depth.
			for (int i = 0; i < jsonArray.length(); i++) {
				ActivityRecognitionData activityRecognitionData = new ActivityRecognitionData(jsonArray.getJSONObject(i));
				this.subActivities.add(activityRecognitionData);
			}
		}
	}
}
