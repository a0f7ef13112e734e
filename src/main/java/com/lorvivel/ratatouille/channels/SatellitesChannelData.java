/*
 * Holds a satellite count and its timestamp as a channel payload, convertible to and from flat
 * JSON.
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

public class SatellitesChannelData implements IRatatouilleChannelData {

	public int numOfSatellites;

	public long timestamp;

	public SatellitesChannelData(int numOfSatellites, long timestamp) {
		this.numOfSatellites = numOfSatellites;
		this.timestamp = timestamp;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("numOfSatellites", numOfSatellites);
			jsonObject.put("timestamp", timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	/**
	 * Both keys are required; a missing one throws JSONException.
	 */
	public SatellitesChannelData(JSONObject jsonObject) throws JSONException {
		numOfSatellites = jsonObject.getInt("numOfSatellites");
		timestamp = jsonObject.getLong("timestamp");
	}
}
